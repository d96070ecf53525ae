/*
 * Holds state flags and two monitors for signalling waiting threads. notifySlide wakes anything
 * waiting on adLock. notifyTimeThread wakes anything waiting on timeLock, but only while
 * timeRunning is true. stopAll first sets forceNext and wakes the timer, then clears timeRunning,
 * and only then marks the slide stopped and wakes its waiters.
 */
package com.zalrilia.info.slide;

import android.util.Log;

import com.zalrilia.info.AdConfig;

public class AdSlideController {

	/**
	 * Only releaseInstance touches this reference here, and it only clears it.
	 */
	private static AdSlideController instance = null;

	private boolean slideRunning = false;
	private boolean slideWaiting = false;
	private boolean slideStopped = false;
	private boolean timeRunning = false;
	private boolean timeWaiting = false;
	private boolean forceNext = false;

	private Object adLock = new Object();
	private Object timeLock = new Object();

	private void forceNextSlide() {

		if(!timeRunning) {
			if(AdConfig.debug) Log.i("ZalriLia", "startTimeThread 시간 Thread가 동작하고 있지 않습니다.");
			return;
		}

		// Set before notifying, so a thread woken on timeLock already sees the request to skip
		// ahead.
		forceNext = true;
		if(AdConfig.debug) Log.i("ZalriLia", "forceNextSlide timeThreadForBreaker = " + forceNext);

		notifyTimeThread();

		if(AdConfig.debug)	Log.i("ZalriLia", "forceNextSlide 강제로 시간 쓰레드 for문 종료 후 다음 광고 요청.");
	}

	public void stopSlide() {

		slideStopped = true;
		slideRunning = false;

		notifySlide();

		if(AdConfig.debug) Log.i("ZalriLia", "stopSlide 광고 Thread 끝내기 요청!");
	}

	public void notifySlide() {

		// Cleared before the notify, so a woken thread does not find the flag still telling it to
		// wait.
		slideWaiting = false;

		synchronized(adLock) {
			try {
				adLock.notifyAll();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if(AdConfig.debug) Log.i("ZalriLia", "adSlideNotify 광고 Thread 깨우기.");
	}

	public void notifyTimeThread() {

		if(!timeRunning) {
			if(AdConfig.debug) Log.i("ZalriLia", "startTimeThread 시간 Thread가 동작하고 있지 않습니다.");
			return;
		}

		timeWaiting = false;

		synchronized(timeLock) {
			try {
				timeLock.notifyAll();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if(AdConfig.debug) Log.i("ZalriLia", "notifyTimeThread 시간 Thread 깨우기 요청.");

	}

	public void stopTimeThread() {

		// forceNextSlide wakes the time thread only while timeRunning is still true.
		forceNextSlide();

		// Once this is false, both forceNextSlide and notifyTimeThread return early, so later wake
		// requests for the time thread do nothing.
		timeRunning = false;

		if(AdConfig.debug) Log.i("ZalriLia", "stopTimeThread 시간 Thread stop 요청");
	}

	public void stopAll() {
		// The timer is stopped first, while timeRunning still lets it be woken; then the slide
		// thread is released.
		stopTimeThread();
		stopSlide();
	}

	public void releaseInstance() {
		
		if(instance != null) {

			try {
				// This only clears the static reference; the flags of the old object stay as they
				// were.
				instance = null;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
