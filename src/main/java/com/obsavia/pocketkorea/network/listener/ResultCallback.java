/*
 * Generic callback that receives the start, finish, error and result of a service request.
 */
package com.obsavia.pocketkorea.network.listener;

public interface ResultCallback<T> {
	public void onStart(String pending);
	public void onFinish(String pending);
	public void onError(String errorMessage);
	public void onResult(T result);
}
