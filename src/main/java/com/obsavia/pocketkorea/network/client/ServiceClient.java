/*
 * Sends JSON service requests over HTTPS and reports results through a ResultCallback.
 * requestServerTime() notifies onStart, builds the request body into requestBody, then queues
 * sendRequest() on the shared single-thread pool. The worker posts the body as a form field,
 * checks the returned err_cd and calls onResult or onError, then onFinish. All callbacks after
 * onStart run on the pool thread.
 */
package com.obsavia.pocketkorea.network.client;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obsavia.pocketkorea.network.listener.ResultCallback;
import com.obsavia.pocketkorea.network.state.AppState;
import com.obsavia.pocketkorea.network.util.DeviceInfo;
import com.obsavia.pocketkorea.network.util.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceClient {
	
	static String TAG = "IVNetwork";
	private static String SERVICE_GET_SERVER_DATE = "getServerDate";
	private static String SERVICE_REG_ID = "regIDorEmail";
	
	/**
	 * Shared between the caller thread, which builds the body, and the worker, which sends it. The
	 * worker reads it when the task runs, not when it is queued.
	 */
	private String requestBody = "";
	private String responseBody = "";
	
	private ResultCallback callback;
	private Context context;
	/**
	 * Set to the service name by requestServerTime and cleared to "" after onFinish. It is set
	 * only when a callback exists.
	 */
	private String pendingService;
	
	public ServiceClient(Context c) {
		this.context = c;
	}
	
	/**
	 * Builds
	 * {"iv_req":{"service_log":{sNumber,sIDorEmail},"service_name":...,"service_comm":{package,device_id,app_version,store_type}}}.
	 * A null package or store type becomes "none". On a JSONException, requestBody keeps its
	 * previous value.
	 */
	private void buildCommonMessage(String serviceName, String storeType, int sNumber, String sIDorEmail) {
	
		try {
			JSONObject serviceName_json = new JSONObject();
			
			String appPackage = context.getPackageName();
	
			serviceName_json.put("package", (appPackage == null) ? "none" : appPackage);
            serviceName_json.put("device_id", DeviceInfo.getDeviceId(this.context));
            serviceName_json.put("app_version", DeviceInfo.getAppVersion(this.context));
			serviceName_json.put("store_type", (storeType == null) ? "none" : storeType);
	
			JSONObject serviceLog_json = new JSONObject();
	
			serviceLog_json.put("sNumber", sNumber);
			serviceLog_json.put("sIDorEmail", sIDorEmail);
	
			JSONObject serviceComm_json = new JSONObject();
	
			serviceComm_json.put("service_log", serviceLog_json);
	
			serviceComm_json.put("service_name", serviceName);
			serviceComm_json.put("service_comm", serviceName_json);
			
			JSONObject iv_req_json = new JSONObject();
	
			iv_req_json.put("iv_req", serviceComm_json);
	
			this.requestBody = iv_req_json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "setCommonMessage is Error = " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null if opening fails. The cast means the URL must use https. Both timeouts are 25
	 * seconds.
	 */
	private HttpsURLConnection openConnection(String connectUrl) {
		HttpsURLConnection conn = null;
		try {
			URL url = new URL(connectUrl);
	
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			conn.setConnectTimeout(25000);
			conn.setReadTimeout(25000);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return conn;
	}
	
	private void sendRequest() {
		Thread runThead = new Thread(new Runnable() {
	
			@Override
			public void run() {
				// The whole JSON body travels as a single URL-encoded requestData form field.
				Uri.Builder uriBuilder = new Uri.Builder().appendQueryParameter("requestData", requestBody);
				String params = uriBuilder.build().getEncodedQuery();
				String domain;
				
				if (AppState.useTestServer) {
					domain = "https://apitest.example/AppApi/bon/Service.aspx";
				} else {
					domain = "https://api.example/bon/Service.aspx";
				}
				
				HttpsURLConnection conn = openConnection(domain);
				Log.i(TAG, "domain = " + domain);
				
				try {
					OutputStream os = conn.getOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
					writer.write(params);
					writer.flush();
					writer.close();
	
					// Any status other than 200 reads the error stream for logging, then throws,
					// so the caller gets onError.
					if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
						StringBuilder builder = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
						String line;
	
						while ((line = reader.readLine()) != null) {
							builder.append(line + "\n");
						}
	
						reader.close();
	
						responseBody = builder.toString();
					} else {
						StringBuilder builder = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
						String line;
	
						while ((line = reader.readLine()) != null) {
							builder.append(line + "\n");
						}
	
						reader.close();
	
						String statusLine = builder.toString();
						Log.e(TAG, "statusLine not ok = " + statusLine);
	
						throw new Exception();
					}
	
					// A response succeeds only when err_cd is "0000". The service_name then
					// chooses the payload: serverDate for getServerDate, or a fixed "ok" for
					// regIDorEmail.
					try {
						JSONObject obj = new JSONObject(responseBody);
						JSONObject iv_res = obj.getJSONObject("iv_res");
						String errorCode = iv_res.getString("err_cd");
						String errorMessage = "";
						
						// err_msg is optional; when it is missing the message stays "".
						try {
							errorMessage = iv_res.getString("err_msg");
						} catch (Exception e2) {
							e2.getStackTrace();
						}
						
						if (errorCode.equals("0000")) {
							String serviceName = iv_res.getString("service_name");
							if (serviceName.equals(SERVICE_GET_SERVER_DATE)) {
								JSONObject jsonObject = iv_res.getJSONObject("service_data");
								
								String serverDate = jsonObject.getString("serverDate");
								
								if (callback != null) {
									callback.onResult(serverDate);
								}
								
								Log.d(TAG, "jsonObject = " + jsonObject.toString());
							} else if (serviceName.equals(SERVICE_REG_ID)) {
								JSONObject jsonObject = iv_res.getJSONObject("service_data");
								
								if (callback != null) {
									callback.onResult("ok");
								}
								
								Log.d(TAG, "jsonObject = " + jsonObject.toString());
							}
						} else {
							throw new Exception("Error code = " + errorCode + " message = " + errorMessage);
						}
					} catch (Exception e) {
						Log.e(TAG, "parse error = " + e.getMessage());
						e.printStackTrace();
	
						// Rethrown so that the outer catch reports it through onError exactly
						// once.
						throw e;
					}
				} catch (Exception e) {
					Log.e(TAG, "runMSG error e = " + e.getMessage());
					e.printStackTrace();
	
					if (callback != null) {
						callback.onError(e.getMessage());
					}
				} finally {
					// onFinish always follows either onResult or onError, and receives the pending
					// service name before it is cleared.
					if (callback != null) {
						callback.onFinish(pendingService);
						pendingService = "";
					}
				}
			}
		});
	
		// The Thread object is only used as a Runnable: the pool thread calls its run(), and
		// start() is never invoked.
		ThreadPoolManager.getInstance(context).execute(runThead);
	}
	
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Order matters: onStart runs on the caller's thread before the body is built and the work is
	 * queued. sNumber is 0 and the ID is empty for this service.
	 */
	public void requestServerTime(String storeType) {
		Log.d(TAG, "req getServerTime");
		if (callback != null) {
			pendingService = SERVICE_GET_SERVER_DATE;
			callback.onStart(pendingService);
		}
		
		buildCommonMessage(SERVICE_GET_SERVER_DATE, storeType, 0, "");
		
		sendRequest();
	}
	
	
}
