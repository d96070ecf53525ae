/*
 * Global mutable state: the certificate code, verification flag, server choice and a three-slot
 * birth date.
 */
package com.obsavia.pocketkorea.network.state;

public class AppState {
	public static String certCode = "";
	public static boolean identityVerified = false; 
	public static boolean useTestServer = false;
    
    public static String[] birthDate = new String[3];
}
