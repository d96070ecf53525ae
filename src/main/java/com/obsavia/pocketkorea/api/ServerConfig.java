/*
 * Holds process-wide server settings as public static fields and turns them into an Endpoint.
 * isLiveMode picks between the configurable live hosts and a fixed test host, and ApiRequest reads
 * it through isLive() to set dev_mode.
 */
package com.obsavia.pocketkorea.api;

public class ServerConfig {
    public static boolean isLiveMode = true;
    public static String primaryHost = "api.server.example";
    public static String secondaryHost = "api.server.example";
    public static String liveParam = "";
    public static String testParam = "";
    public static String liveScheme = "https";
    public static String testScheme = "https";

    public static String appName = "PlayEduPops";
    public static String apiKey = null;
    public static String apiSecret = null;

    /**
     * Endpoint is a non-static inner class, so it can only be created through a ServerConfig
     * instance, which is why buildEndpoint is not static.
     */
    public class Endpoint {
        public String scheme;
        public String host;
        public String path;
        public String param;
        public String protocol;
    }

    public static boolean isLive() {
        return isLiveMode;
    }

    public Endpoint buildEndpoint (int option) {
        Endpoint endpoint = new Endpoint();
        if (isLiveMode) {
            // real server
            endpoint.host      = 1 == option? secondaryHost : primaryHost;
            endpoint.protocol  = "https";
            endpoint.path      = "/PKH/PKH.aspx";
            endpoint.param     = liveParam;
            endpoint.scheme    = liveScheme;
        }
        else {
            // test server
            endpoint.host      = "test.server.example";
            endpoint.protocol  = "https";
            endpoint.path      = "/AppAPI/PKH/PKH.aspx";
            endpoint.param     = testParam;
            endpoint.scheme    = testScheme;
        }
        return endpoint;
    }
}
