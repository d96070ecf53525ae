/*
 * Defines the two license kinds and the default license, which is taken from
 * AppConstants.liteEdition.
 */
package com.obsavia.pocketkorea.config;

import com.obsavia.pocketkorea.AppConstants;

public class LicenseConfig {
	
	public static enum LicenseType {
		payed,
		lite
	}
	
	public static LicenseType defaultLicense = AppConstants.liteEdition;
	
}
