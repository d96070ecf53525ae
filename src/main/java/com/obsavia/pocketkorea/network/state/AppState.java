package com.obsavia.pocketkorea.network.state;

public class AppState {
	public static String sessionToken = "";
	public static boolean isRegistered = false; 
	public static boolean useTestServer = false;
    
    public static String[] savedCredentials = new String[3];
}
