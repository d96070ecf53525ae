/*
 * Fixes the edition and store choices for the whole build as compile-time constants: the lite
 * license type and the Google store type.
 */
package com.obsavia.pocketkorea;

import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.config.StoreConfig;

public final class AppConstants {

	public final static LicenseConfig.LicenseType liteEdition = LicenseConfig.LicenseType.lite;

	public final static StoreConfig.StoreType store = StoreConfig.StoreType.Google;
}
