/*
 * Lists the supported app stores and takes the default store from AppConstants.store when the
 * class loads.
 */
package com.obsavia.pocketkorea.config;

import com.obsavia.pocketkorea.AppConstants;

public class StoreConfig {
    
	public static enum StoreType {
    	Samsung,
    	Naver,
    	Google,
    	TStore
    }
    
    public static StoreType defaultStore = AppConstants.store;
    
}
