package com.zalrilia.model;

/**
 * Holds a package name and the package that reported it. Both are fixed at construction.
 */
public class AdItem {
	
	private String packageName;
	private boolean PACKAGE_ADDED;
	private String myPack;
	
	public AdItem (String packageName, boolean PACKAGE_ADDED, String myPack) {
		this.packageName = packageName;
		this.PACKAGE_ADDED = PACKAGE_ADDED;
		this.myPack = myPack;
	}

	public String getSourcePackage() {
		return myPack;
	}

	public String getPackageName() {
		return packageName;
	}

}
