/*
 * Provides a lazily created, process-wide executor on which ServiceClient runs its network work.
 */
package com.obsavia.pocketkorea.network.util;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
	
	private static ThreadPoolManager instance = null;
	private ThreadPoolExecutor executor;
	private BlockingQueue<Runnable> workQueue;
	private Context context;
	private int corePoolSize = 1;
	private int maxPoolSize = 1;
	private int keepAliveSeconds = 120;
	private TimeUnit timeUnit = TimeUnit.SECONDS;
	private int queueCapacity = 300;
	private int cpuCount;
	
	/**
	 * Not synchronized. The first caller's context is kept and later contexts are ignored.
	 */
	public static ThreadPoolManager getInstance(Context context) {
		if (instance == null) {
			instance = new ThreadPoolManager(context);
		}
		
		return instance;
	}
	
	private ThreadPoolManager(Context context) {
		this.context = context;
		
		this.cpuCount = Runtime.getRuntime().availableProcessors();
		
		createExecutor();
	}
	
	/**
	 * With maxPoolSize 1, the check 1 - 2 > 0 fails, so core and max stay 1. Together with the
	 * unbounded LinkedBlockingQueue, this means tasks run one at a time in submission order.
	 */
	public void createExecutor() {
		workQueue = new LinkedBlockingQueue<Runnable>();
		
		if (((maxPoolSize - 2) > 0)) {
			maxPoolSize = maxPoolSize - 2;
			corePoolSize = maxPoolSize;
		}
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, timeUnit, workQueue);
	}
	
	/**
	 * Never rejects a task for capacity, because the queue has no bound; extra tasks simply wait.
	 */
	public void execute(Runnable command) {
		executor.execute(command);
	}
	
}
