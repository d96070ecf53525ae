/*
 * Holds one package change event: the changed package's name, whether the event was an install,
 * and the source package read when the event arrived.
 */
package com.zalrilia.model;

public class AdItem {
	
	private String packageName;
	private boolean packageAdded;
	private String sourcePackage;
	
	public AdItem (String packageName, boolean packageAdded, String sourcePackage) {
		this.packageName = packageName;
		this.packageAdded = packageAdded;
		this.sourcePackage = sourcePackage;
	}

	public String getSourcePackage() {
		return sourcePackage;
	}

	public String getPackageName() {
		return packageName;
	}

}
