/*
 * Callback interface mirroring the start, stop, pause and resume lifecycle events.
 */
package com.obsavia.pocketkorea.lifecycle;

public interface LifecycleListener {
	public abstract void onStart();

	public abstract void onStop();

	public abstract void onPause();

	public abstract void onResume();
}
