/*
 * Stand-in for the store licensing library's checker (obfuscated name
 * com.google.android.vending.licensing.c). InitActivity only calls a() on it, on a field nothing
 * assigns; it checks nothing and grants nothing.
 */
package com.google.android.vending.licensing;

public class c {

	/** Releases the checker. */
	public void a() {
	}
}
