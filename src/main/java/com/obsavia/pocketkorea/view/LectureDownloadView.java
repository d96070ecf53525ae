/*
 * Overlay that downloads lecture videos: showEntry or playEntry builds the file URL and starts a
 * DownloadClient aimed at a file in the external lecture folder, and this view receives the
 * client's progress, status, failure and completion callbacks. Progress and free space are checked
 * on each received chunk, and failures show an alert whose OK hides the overlay. On completion the
 * file name is stored as true through AppUtils.putBoolean, the next queued entry starts if any
 * remain, and otherwise the listener fires and the overlay hides. The cancel button and
 * confirmCancel both end in cancelDownload.
 */
package com.obsavia.pocketkorea.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.download.DownloadClient;
import com.obsavia.pocketkorea.model.TreeNode;
import com.obsavia.pocketkorealite.R;

import java.io.File;

import org.apache.http.HttpResponse;

public class LectureDownloadView extends RelativeLayout implements
		DownloadClient.DownloadListener, DownloadClient.ResponseListener {
	private Context context;
	private DownloadClient downloader;

	private TextView titleView;
	private TextView percentView;
	private ProgressBar progressBar;
	private String externalPath;

	/**
	 * Queue for batch downloads; index points at the entry now downloading and is only advanced in
	 * onComplete.
	 */
	private TreeNode[] entries;
	private int index = 0;

	private DownloadCompleteListener completeListener = null;

	public LectureDownloadView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.lecture_download_layout, this);

		externalPath = AppUtils.getString(context, "externalPath");

		// Consuming every touch keeps taps from reaching the views under the overlay while it is
		// shown.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		this.context = context;
		progressBar = (ProgressBar) findViewById(R.id.down_Progress);
		titleView = (TextView) findViewById(R.id.mvDownloadTitle);
		percentView = (TextView) findViewById(R.id.downloadPercent);
		Button cancelButton = (Button) findViewById(R.id.downloadCancelBtn);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDownload();
			}
		});
	}

	private void startDownload(String filename, int downloadType, int quality) {
		String url;

		// Type 2 chooses a quality folder: 0 gives high, 1 gives mid, and anything else gives low,
		// so quality 7 gets /low/. Other types append the name straight to baseUrl.
		if (downloadType == 2) {
			Log.d("definition", "" + quality);
			if (quality == 0)
				url = ContentConfig.v2BaseUrl + "/high/" + filename;
			else if (quality == 1)
				url = ContentConfig.v2BaseUrl + "/mid/" + filename;
			else
				url = ContentConfig.v2BaseUrl + "/low/" + filename;
		} else {
			url = ContentConfig.baseUrl + filename;
		}
		// The local path ignores quality, so a high and a low copy of the same file share one
		// name.
		File file = new File(externalPath + "/pocketkorea/avi/" + filename);

		downloader = new DownloadClient(this);
		downloader.setUsePost(false);
		downloader.download(url, null, file, this);
		// The lecture list reload flag is raised as soon as the download starts, not when it
		// finishes.
		ContentConfig.reloadLectureList = true;
	}

	/**
	 * Clearing downloader makes a second call only hide the view.
	 */
	private void cancelDownload() {
		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}

		setVisibility(INVISIBLE);
	}

	public void playEntry(TreeNode entry) {
		showEntry(entry, 1, 0);
	}

	/**
	 * nodeId is zero-based, so node 0 shows as lecture 1; with index 1 of three entries the
	 * counter reads 2/3.
	 */
	public void showEntry(TreeNode entry, int downloadType, int quality) {
		progressBar.setProgress(0);
		if (downloadType == 1) {
			titleView.setText("포켓한국사 홍길동 " + (entry.nodeId + 1) + "강");
		} else {
			titleView.setText("포켓한국사 김철수 " + (entry.nodeId + 1) + "강");
		}
		if (entries != null) {
			String text = (index + 1) + "/" + entries.length;
			percentView.setText(text);
		}

		startDownload(entry.label, downloadType, quality);
	}

	@Override
	public void onComplete(String fname) {
		// The file name becomes a boolean key set to true, marking this file as downloaded.
		AppUtils.putBoolean(context, fname, true);

		// download complete event 처리
		if (entries != null && ++index < entries.length) {
			// Follow-up entries go through playEntry, so they always use type 1 and quality 0,
			// whatever the first call used.
			playEntry(entries[index]);
		} else {
			if (completeListener != null) {
				completeListener.onDownloadFinished();
			}
			cancelDownload();

		}
	}

	public interface DownloadCompleteListener {

		public void onDownloadFinished();
	}

	@Override
	public void onSuccess(HttpResponse response) {
		// Only a non-200 status leads to the alert; its OK just hides the overlay and leaves
		// downloader in place. post runs the dialog on the view's UI thread.
		if (response.getStatusLine().getStatusCode() != 200) {
			post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle(R.string.alert_title_msg);
					builder.setMessage(R.string.alert_download_failure_msg);
					builder.setPositiveButton(R.string.ok_msg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setVisibility(INVISIBLE);
								}
							});
					builder.show();
				}
			});

		}
	}

	@Override
	public void onDataReceived(byte[] data, int offset, int length) {
		// The maximum is reset to length on every chunk, and the progress grows by offset on each
		// call.
		progressBar.setMax(length);
		int current = progressBar.getProgress();
		progressBar.setProgress(current + offset);

		// 남은 용량이 전체 크기의 두 배보다 작으면 경고 후 다운로드를 중지한다.
		if (AppUtils.getFreeSpace(externalPath) < length * 2L) {
			// Stopping here also drops the chunks still queued, so the alert shows once.
			downloader.cancel();
			// The 2L factor widens the product to long, so a length above 2^30 cannot overflow
			// int; for example, a length of 500,000,000 needs 1,000,000,000 bytes free. The
			// alert's OK then runs cancelDownload to drop the client and hide the overlay.
			post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setTitle(R.string.alert_title_msg)
							.setMessage(R.string.alert_mem_full_msg)
							.setPositiveButton(R.string.ok_msg,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											cancelDownload();
										}
									}).show();
				}
			});
		}
	}

	/**
	 * Returns at once without waiting for the answer: true means the overlay was visible and a
	 * confirmation is now on screen, so the caller should hold off; false means the overlay is
	 * hidden.
	 */
	public boolean confirmCancel() {
		if (this.getVisibility() == View.VISIBLE) {
			// 다운로드 중이면 확인을 거쳐야 한다.
			new AlertDialog.Builder(context)
					.setTitle(R.string.alert_title_msg)
					.setMessage(R.string.alert_downloading_mv_cancel_msg)
					.setNegativeButton(R.string.cancel_msg, null)
					.setPositiveButton(R.string.ok_msg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									cancelDownload();
								}
							}).show();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onFailure(HttpResponse response) {
		// Any failure shows the same alert as a non-200 status, whatever the response holds.
		post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.alert_title_msg);
				builder.setMessage(R.string.alert_download_failure_msg);
				builder.setPositiveButton(R.string.ok_msg,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setVisibility(INVISIBLE);
							}
						});
				builder.show();
			}
		});
	}

	/**
	 * Only one listener is kept; a later call replaces it.
	 */
	public void setDownloadCompleteListener(DownloadCompleteListener listener) {
		this.completeListener = listener;
	}

}
