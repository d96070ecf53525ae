/*
 * Stand-in for the Samsung licence checker's listener (obfuscated name com.samsung.zirconia.b).
 */
package com.samsung.zirconia;

public interface b {

	/** The licence is valid. */
	void a();

	/** The licence is invalid. */
	void b();
}
