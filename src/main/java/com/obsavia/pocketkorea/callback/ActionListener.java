/*
 * Callback pair that reports whether an action completed or was cancelled.
 */
package com.obsavia.pocketkorea.callback;

public interface ActionListener {
	
	public abstract void onComplete();
	public abstract void onCancel();

}
