/*
 * Downloads a URL to a file on a background thread and reports progress through a Handler.
 * download() records the listener and starts a DownloadThread. That thread builds a POST or GET
 * request, executes it and posts the raw response. For a 200 response it then streams the body to
 * the target file in 8 KB chunks, posting each chunk and finally the file name. cancel() aborts
 * the shared current request and raises the aborted flag that the copy loop polls. The Handler
 * routes message codes 1 to 4 to the two listeners on the thread whose Looper created it.
 */
package com.obsavia.pocketkorea.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadClient {

	/**
	 * Written by the worker thread once it builds its request, so cancel() only reaches a request
	 * the worker has already created.
	 */
	private HttpRequestBase currentRequest = null;

	private boolean usePost = true;

	private ResponseListener responseListener = null;

	private DownloadListener downloadListener = null;

	/**
	 * Volatile because the UI side sets it in cancel() while the worker thread reads it in its
	 * copy loop.
	 */
	private volatile boolean aborted = false;

	// Handler
	private Handler handler = null;

	/**
	 * Constructor
	 * 
	 * @param listener
	 */
	public DownloadClient(ResponseListener listener) {
		this.responseListener = listener;
		// The no-argument Handler binds to the constructing thread's Looper, so a DownloadClient
		// must be created on a thread that has one, such as the main thread.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Code 1 is sent whenever execute() returns, whatever the HTTP status. Code 2
					// carries a null response, both for transport errors and for file-write
					// failures.
					responseListener.onSuccess((HttpResponse) msg.obj);
				} else if (msg.what == 2) {
					responseListener.onFailure((HttpResponse) msg.obj);
				} else if (msg.what == 3) {
					// Chunks still queued when cancel() runs are dropped here rather than
					// delivered.
					if (downloadListener != null && !aborted) {
						downloadListener.onDataReceived((byte[]) msg.obj, msg.arg1, msg.arg2);
					}
				} else if (msg.what == 4) {
					if (downloadListener != null) {
						downloadListener.onComplete((String) msg.obj);
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Joins the pairs as name=value with URI-encoded values and removes the trailing separator.
	 * For example, a=1 and b="x y" produce "?a=1&b=x%20y". An empty list deletes the lone "?" and
	 * yields "".
	 */
	protected String buildQueryString(ArrayList<NameValuePair> params) {

		StringBuffer sb = new StringBuffer("?");
		Iterator<NameValuePair> iter = params.iterator();

		while (iter.hasNext()) {
			NameValuePair nvp = (NameValuePair) iter.next();
			sb.append(nvp.getName());
			sb.append("=");
			sb.append(Uri.encode(nvp.getValue()));
			sb.append("&");
		}

		sb.delete(sb.length() - 1, sb.length());

		return sb.toString();
	}

	/**
	 * Aborting unblocks a worker waiting in execute() or read(). The flag also stops the copy loop
	 * and triggers deletion of the partial file.
	 */
	public void cancel() {
		if (this.currentRequest != null) {
			this.currentRequest.abort();
		}
		this.currentRequest = null;
		this.aborted = true;
	}

	/**
	 * Each call starts a new thread and clears aborted. The listener and currentRequest are shared
	 * fields, so only the latest download is tracked.
	 */
	public void download(String url, ArrayList<NameValuePair> params, File targetFile, DownloadListener listener) {
		this.aborted = false;
		this.downloadListener = listener;
		DownloadThread thread = new DownloadThread(url, params);
		thread.isPost = this.usePost;
		thread.downloadFile = true;
		thread.targetFile = targetFile;
		thread.start();
	}

	public void setUsePost(boolean use) {
		this.usePost = use;
	}

	/**
	 * Work thread class
	 */
	protected class DownloadThread extends Thread {

		String encoding = "UTF-8";
		int timeoutMillis = 30000;

		String url = null;
		ArrayList<NameValuePair> params = null;

		boolean isPost = true;
		boolean downloadFile = false;
		File targetFile = null;

		public DownloadThread(String url, ArrayList<NameValuePair> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		public void run() {
			HttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

			HttpResponse response = null;
			HttpRequestBase request;

			// 프로토콜 scope 생성하여 request parameter 설정
			if (this.isPost) {
				HttpPost postRequest = new HttpPost(this.url);
				if (params != null) {
					try {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, this.encoding);
						postRequest.setEntity(entity);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Publishes the request so that cancel() can abort it.
				currentRequest = request = postRequest;
			} else {
				// GET 요청에 대한 처리 (파라미터를 자동으로 조합해서 보내줌)
				String targetUrl = this.url;
				if (params != null) {
					// For GET requests the pairs are appended as a query string; for POST they go
					// into a form body.
					targetUrl += DownloadClient.this.buildQueryString(params);
				}

				HttpGet getRequest = new HttpGet(targetUrl);
				currentRequest = request = getRequest;
			}

			// 요청결과를 받는 response 객체
			int messageWhat = 0;
			try {
				response = client.execute(request);
				messageWhat = 1;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				messageWhat = 2;
			} catch (IOException e) {
				e.printStackTrace();
				messageWhat = 2;
			}

			// 레스폰스를 핸들러로 전달
			Message message = DownloadClient.this.handler.obtainMessage();
			message.what = messageWhat;
			message.obj = response;
			// The response notification is sent before the body is copied, so onSuccess can arrive
			// while the file is still being written.
			DownloadClient.this.handler.sendMessage(message);

			if (this.downloadFile && messageWhat == 1) {
				if (response.getStatusLine().getStatusCode() == 200) {
					int total, count;
					FileOutputStream fos = null;
					InputStream is = null;
					try {
						// The body of the response above, fetched with its parameters, is the file.
						if (response.getEntity() != null) {
							// getContentLength() returns -1 when the length is unknown. The cast
							// to int also limits the reported total to int range.
							total = (int) response.getEntity().getContentLength();

							fos = new FileOutputStream(this.targetFile, false);
							is = new BufferedInputStream(response.getEntity().getContent());

							byte buf[] = new byte[8192];
							// read() runs before the abort check, so one chunk may be read after
							// cancel() but is never written.
							while ((count = is.read(buf)) != -1 && !DownloadClient.this.aborted) {
								fos.write(buf, 0, count);
								// Send propress info to handler
								message = DownloadClient.this.handler.obtainMessage();
								message.what = 3;
								// Copied because buf is reused on the next read, while the Handler
								// consumes the message later on another thread.
								message.obj = Arrays.copyOf(buf, count);
								message.arg1 = count;
								message.arg2 = total;
								DownloadClient.this.handler.sendMessage(message);
							}

							// 중간에 Abort를 시켜 불완전한 파일이 생긴 경우에 지웁니다. 길이를 모르면 불완전한 것으로 봅니다.
							if (DownloadClient.this.aborted && (total <= 0 || this.targetFile.length() < total)) {
								this.targetFile.delete();
								Log.d("IGHttpClient", "Download abort - " + this.targetFile);
							} else {
								// 다운 성공
								message = DownloadClient.this.handler.obtainMessage();
								message.what = 4;
								message.obj = this.targetFile.getName();
								DownloadClient.this.handler.sendMessage(message);
							}
						} else {
							// Sent to the catch below, which deletes the file and posts failure
							// code 2.
							throw new Exception("Invalid response: no body");
						}
					} catch (Exception e) {
						Log.e("IGHttpClient", "Download exception - see System.err");

						e.printStackTrace();

						// 다운로드 실패시 다운로드 받은 파일 삭제
						this.targetFile.delete();

						// 실패시 핸들러로 전달
						message = DownloadClient.this.handler.obtainMessage();
						message.what = 2;
						DownloadClient.this.handler.sendMessage(message);
					} finally {
						if (fos != null) {
							try {
								fos.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// Runs on every path, including non-200 and failed requests, releasing this run's
			// client connections.
			client.getConnectionManager().shutdown();
		}
	}

	/********
	 * Listeners
	 *******************/
	public interface ResponseListener {

		public void onSuccess(HttpResponse response);

		public void onFailure(HttpResponse response);

	}

	public interface DownloadListener {

		public void onDataReceived(byte[] data, int len, int total);

		public void onComplete(String fileName);

	}

}
