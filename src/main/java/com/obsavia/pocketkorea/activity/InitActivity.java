/*
 * Drives the app's start screen. On launch it checks the phone-state and storage permissions, then
 * runs a license step that depends on the store and edition and ends in checkStoragePrepared and
 * setupMenuButtons. checkStoragePrepared creates the content folders, seeds first-run settings and
 * compares the database's image counts with the files on disk. Missing files are fetched one after
 * another through DownloadClient: downloadCallback advances currentIndex through pendingFiles, and
 * httpCallback turns HTTP failures into an exit dialog. Permission request code 22 and settings
 * request code 23 both lead back to initPaths and startLicenseCheck, and a stored login key is
 * checked on a background thread that updates the static LoginSession.
 */
package com.obsavia.pocketkorea.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.c;
import com.obsavia.pocketkorea.AppConstants;
import com.obsavia.pocketkorea.callback.ActionListener;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.config.StoreConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.download.DownloadClient;
import com.obsavia.pocketkorea.model.GroupNode;
import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorealite.R;
import com.zalrilia.info.AdView;
import com.zalrilia.info.MarketStore;
import com.zalrilia.model.AdInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InitActivity extends Activity
{
	/**
	 * Set in initPaths and used to inflate the download overlay, so initPaths must run before
	 * checkStoragePrepared, as both onCreate and onRequestPermissionsResult arrange.
	 */
	private LayoutInflater inflater;
	/**
	 * Position in pendingFiles of the file now downloading; startDownloads resets it to 0 and only
	 * downloadCallback.onComplete advances it.
	 */
	private int currentIndex = 0;
	/**
	 * Full-window download overlay attached to the decor view in checkStoragePrepared;
	 * setProgressVisible and cancelDownload need it to exist.
	 */
	private RelativeLayout progressLayout;
	/**
	 * Files still to fetch, in the order collectMissingFiles produced them; startDownloads assigns
	 * it before the first download begins.
	 */
	private List<String> pendingFiles;

	/**
	 * Client for the file currently downloading; it is replaced for every file and set to null by
	 * cancelDownload, so null means no transfer is active.
	 */
	private DownloadClient downloader;

	private c licenseChecker;
	private ActionListener licenseListener;

	/**
	 * Root folder holding pocketkorea/ and pocketkorea/avi/; initPaths reads it from the
	 * externalPath preference.
	 */
	private String storageRoot;
	private AdView adView;
	/**
	 * Stays true for 1500 ms after a first Back press; a second press inside that window finishes
	 * the activity.
	 */
	private boolean exitPending;

	/**
	 * Tag that removeLicenseLayout looks for on the decor view's direct children.
	 */
	private final String licenseLayoutTag = "licenseCheckingLayout";


	/**
	 * Requested together with code 22; onRequestPermissionsResult maps READ_PHONE_STATE to
	 * ContentConfig.paidMode and WRITE_EXTERNAL_STORAGE to ContentConfig.storageGranted.
	 */
	public final String[] requiredPermissions = new String[] {
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	public final String[] storagePermissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * The array passed to both permission requests; onCreate points it at requiredPermissions
	 * before any request can be made.
	 */
	private String[] permissionsToRequest = null;

	com.b.a.a.a defaultCallback = new com.b.a.a.a() {};

	/**
	 * Fetches one file with a GET request. For v2_3_1.png the URL is ContentConfig.v2ImageBaseUrl
	 * plus that name, and the target is storageRoot/pocketkorea/v2_3_1.png. Each file gets a new
	 * DownloadClient, kept in downloader so the cancel paths can stop it.
	 */
	private void startDownload(String filename)
	{
		String url = ContentConfig.v2ImageBaseUrl + filename;
		File path = new File(storageRoot + "/pocketkorea/" + filename);

		downloader = new DownloadClient(httpCallback);
		downloader.setUsePost(false);
		downloader.download(url, null, path, downloadCallback);
	}

	/**
	 * Chains the downloads so that each completion starts the next file, and only one transfer
	 * runs at a time.
	 */
	private DownloadClient.DownloadListener downloadCallback = new DownloadClient.DownloadListener() {
		@Override
		public void onComplete(String url)
		{
			// Records the finished URL as a true boolean preference keyed by the URL itself.
			AppUtils.putBoolean(getApplicationContext(), url, true);

			// With three pending files, the first completion makes currentIndex 1, the counter
			// shows 2/3 and file index 1 starts. After the third completion currentIndex is 3, the
			// chain ends and cancelDownload hides the overlay.
			if (++currentIndex < pendingFiles.size())
			{
				// 현재 다운로드 번호 표시
				TextView downloadCount = (TextView) findViewById(R.id.initialNumberPTotal);
				downloadCount.setText((currentIndex + 1) + "/" + pendingFiles.size());

				startDownload(pendingFiles.get(currentIndex));
			}
			else
				cancelDownload();
		}

		@Override
		public void onDataReceived(byte[] buffer, int offset, int length)
		{
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.initial_Progress);
			if (progressBar != null)
			{
				progressBar.setMax(length);
				progressBar.setProgress(progressBar.getProgress() + offset);
			}

			// Stops the transfer when free space under storageRoot is below twice the reported
			// length; for example, length 500000 needs at least 1000000 bytes free. The dialog's
			// OK button then removes the overlay through cancelDownload.
			if (AppUtils.getFreeSpace(storageRoot) < length * 2L)
			{
				downloader.cancel();
				new AlertDialog.Builder(InitActivity.this).setTitle(
						R.string.alert_title_msg)
						.setMessage(R.string.alert_mem_full_msg)
						.setPositiveButton(R.string.ok_msg,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1)
									{
										cancelDownload();
										arg0.dismiss();
									}
								}).show();
			}

		}
	};

	/**
	 * Receives the HTTP response for each download. Any status other than 200 is passed to
	 * onFailure, so both failure routes end in the same dialog.
	 */
	private DownloadClient.ResponseListener httpCallback = new DownloadClient.ResponseListener() {
		@Override
		public void onSuccess(HttpResponse response)
		{
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				onFailure(response);
		}

		@Override
		public void onFailure(HttpResponse response)
		{
			// UI thread를 통해서 popup 메시지 처리
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// No dialog is built once the activity is finishing; otherwise OK cancels the
					// transfer and closes the activity.
					if (!isFinishing())
						new AlertDialog.Builder(InitActivity.this)
								.setTitle(R.string.alert_title_msg)
								.setMessage(R.string.alert_download_failure_msg)
								.setPositiveButton(R.string.ok_msg,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1)
											{
												cancelDownload();
												finish();
											}
										}).show();
				}
			});
		}
	};

	/**
	 * Chooses how to start the batch from AppUtils.getNetworkType. A negative value shows the
	 * nonet message, whose only button closes the activity; 1 starts at once; any other
	 * non-negative value asks first. Both dialogs are non-cancelable, so the user must pick a
	 * button, and an empty list returns without any dialog.
	 */
	private void showDownloadConfirm(final List<String> files)
	{
		if (files.size() == 0)
			return;
		final int networkType = AppUtils.getNetworkType(this);
		AlertDialog.Builder builder;
		if (networkType >= 0)
		{
			// 네트워크 유형이 1인 경우에는 바로 다운로드 화면을 띄움
			if (networkType == 1)
			{
				startDownloads(files);
				return;
			}
			// 그 외의 네트워크 사용상태에서는 별도의 다운로드 경고창을 보여줌
			builder = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.alert_download_title)
					.setMessage(R.string.alert_download_3g_msg)
					.setNegativeButton(R.string.cancel_msg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									cancelDownload();
									finish();
								}
							})
					.setPositiveButton(R.string.ok_msg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									startDownloads(files);
								}
							});
		}
		else
			builder = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.alert_download_title)
					.setMessage(R.string.alert_download_init_nonet_msg)
					.setPositiveButton(R.string.ok_msg,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									cancelDownload();
									finish();
								}
							});
		builder.show();
	}

	/**
	 * pendingFiles must be assigned before showDownloadStartPopup, which reads its size to show
	 * 1/N. files must not be empty, because index 0 is fetched straight away.
	 */
	private void startDownloads(List<String> files)
	{
		pendingFiles = files;
		showDownloadStartPopup();
		currentIndex = 0;
		startDownload(files.get(currentIndex));
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the overlay stays attached and keeps its layout between
	 * batches.
	 */
	private void setProgressVisible(boolean visible)
	{
		progressLayout.setVisibility(visible ? RelativeLayout.VISIBLE
				: RelativeLayout.INVISIBLE);
	}

	/**
	 * Both existence helpers build their paths from storageRoot, so they depend on initPaths
	 * having run.
	 */
	private boolean fileExists(String filename)
	{
		File file = new File(storageRoot + "/pocketkorea/" + filename);
		return file.exists();
	}

	private boolean aviFileExists(String filename)
	{
		File file = new File(storageRoot + "/pocketkorea/avi/" + filename);
		return file.exists();
	}

	/**
	 * Sends the login-key request and waits on RequestTask.get() for the response string; the
	 * callback's onSuccess only logs. A null or empty response, or any exception while waiting,
	 * ends the method without touching LoginSession.
	 */
	private void loginWithKey(
			final String requestData) {
		String responseData = null;

		RequestTask requestTask = new RequestTask(this, new RequestTask.Callback() {
			@Override
			public void onCancel() {}

			@Override
			public void onError(int statusCode) {}

			@Override
			public void onStart() {}

			@Override
			public void onSuccess(String data)
			{
				Log.d("TEST_GET_INFO", "response received");
			}
		});
		requestTask.setRequestData(requestData);

		try {
			responseData = requestTask.execute().get();

			if (responseData == null || "".equals(responseData)) {
				Log.d("Alert", "Fail to get result of dataAsyncTask");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Alert", "Async Exception");
			return;
		}

		try {
			// Service_data 아래에 있는 데이터 정보만을 파싱하기 위한 과정
			JSONTokener jtk = new JSONTokener(responseData);
			// Expects a JSON object whose pkh_msg_res.service_data holds resultcode, id, email,
			// permission and loginkey. A missing key throws JSONException, which is only logged
			// and leaves the session as it was.
			JSONObject jsonData = (JSONObject) jtk.nextValue();

			JSONObject jsonDataPkm = jsonData.getJSONObject("pkh_msg_res");
			JSONObject serviceData = jsonDataPkm.getJSONObject("service_data");

			// ResultCode 0 : 성공, 그 외 : 실패
			int resultcode = serviceData.getInt("resultcode");

			if (resultcode == 0) {
				// Login 성공 시 회원 데이터 처리
				String loginId = serviceData.getString("id");
				String loginEmail = serviceData.getString("email");
				String permission = serviceData.getString("permission");
				String loginkey = serviceData.getString("loginkey");

				// The session is saved only when id, email and permission are all non-empty;
				// loginkey is not checked. The boolean passed to saveLogin is true only when
				// permission is the string 1.
				if (loginId != null && loginEmail != null && permission != null
						&& !"".equals(loginId) && !"".equals(loginEmail) && !"".equals(permission)) {
					Log.d("Alert", "Login Successfully");
					LoginSession.isLoggedIn = true;
					LoginSession.saveLogin(loginId, loginEmail, loginkey,
							("1".equals(permission)));
				}
				Log.d("Alert", "Login process is done");
			} else {
				// Any non-zero result removes the LoginKey preference and clears the in-memory
				// session, so autoLogin no longer finds that key in preferences.
				AppUtils.removeKey(this, "LoginKey");
				LoginSession.clearLogin();
			}
		} catch (JSONException e) {
			e.getStackTrace();
			Log.d("Alert", "JSON Exception");
		}
	}

	/**
	 * Setup used when the license step finishes here directly: storage and downloads, then the
	 * menu buttons, then ads. The licenseListener route runs the first two steps without setupAd.
	 */
	private void initFlow()
	{
		checkStoragePrepared();
		setupMenuButtons();

		setupAd();
	}

	private void setupAd()
	{
		// Ads apply only when AppConstants.liteEdition is the lite type. The AdView is built once
		// and reused on later calls, and its listener forces the ad to show as soon as the ad list
		// loads, with failures only logged.
		if (AppConstants.liteEdition == LicenseConfig.LicenseType.lite)
		{
			// 광고 추가
			if (adView == null)
			{
				adView = new AdView(this);
				adView.setDebugMode(false);
				adView.setLogAllowed(false);
				adView.setCustomCloseButton(R.drawable.ad_btn_close);
				adView.setNotTodayStyle(R.drawable.ad_check,
						R.drawable.ad_check_on, 0, 0, null);
				adView.setAdListener(new AdView.AdListener() {
					@Override
					public void onClose() {}

					@Override
					public void onError(String arg0) {}

					@Override
					public void onNoAd() {}

					@Override
					public void onAdShown(AdInfo arg0) {}

					@Override
					public void onAdClosed(String arg0, int arg1, boolean arg2)
					{
					}

					@Override
					public void onAdFinished(String arg0, boolean arg1) {}

					@Override
					public void onAdClick(AdInfo arg0) {}

					@Override
					public void onPackageCheck(boolean arg0, String arg1) {}

					@Override
					public void onClickError(String arg0) {}

					@Override
					public void onAdTouch(AdInfo arg0) {}

					@Override
					public void onRetry() {}

					@Override
					public void onCancel() {}

					@Override
					public void onAdListLoaded(int loadType)
					{
						try
						{
							adView.forceShowAd();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onImageFailed() {}
				});
			}
			// Defaults to the Google entry and maps the other three StoreConfig store types to
			// their MarketStore counterparts before requesting the section for this package.
			MarketStore.Store marketStore = MarketStore.Store.Google;

			if (StoreConfig.defaultStore == StoreConfig.StoreType.Naver)
			{
				marketStore = MarketStore.Store.Naver;
			}
			else if (StoreConfig.defaultStore == StoreConfig.StoreType.TStore)
			{
				marketStore = MarketStore.Store.Tstore;
			}
			else if (StoreConfig.defaultStore == StoreConfig.StoreType.Samsung)
			{
				marketStore = MarketStore.Store.Samsung;
			}
			String packageName = getPackageName();
			adView.showSection(packageName, marketStore, true,
					AdView.SectionType.A_RAN_SEC);
		}
	}

	/**
	 * The storage root is chosen once and saved under externalPath, so later launches keep the
	 * same folder even if the default path changes.
	 */
	private void initPaths()
	{
		inflater = getLayoutInflater();
		if (inflater == null)
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// 저장된 외부메모리 경로가 없으면 기본 경로를 구해서 저장
		storageRoot = AppUtils.getString(this, "externalPath");
		if (storageRoot == null)
		{
			storageRoot = AppUtils.getDefaultStoragePath(this);
			AppUtils.putString(this, "externalPath", storageRoot);
		}
	}

	/**
	 * Walks the decor view's direct children and removes each one tagged with licenseLayoutTag,
	 * doing the removal on the UI thread through runOnUiThread.
	 */
	private void removeLicenseLayout()
	{
		final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		if (decorView != null)
		{
			int count = decorView.getChildCount();
			for (int index = 0; index < count; index++)
			{
				View view = decorView.getChildAt(index);
				if (view != null)
				{
					Object object = view.getTag();
					if (object != null && object == licenseLayoutTag)
					{
						final View target = view;
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								decorView.removeView(target);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Changes static ContentConfig URL fields for one store type; startLicenseCheck calls it just
	 * before initFlow, so downloads use the changed values.
	 */
	private void applyNaverConfig()
	{
		if (StoreConfig.defaultStore == StoreConfig.StoreType.Naver)
		{
			ContentConfig.imageBaseUrl = ContentConfig.documentBaseUrl;
			ContentConfig.baseUrl = ContentConfig.documentUrl;
		}
	}

	/**
	 * Shown when the license step reports failure; its only button closes the activity.
	 */
	private void showLicenseFailure()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getString(R.string.initActivityLicenseCheck_faild1));
		alertBuilder.setPositiveButton(getString(R.string.common_confirm_kor),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				});
		alertBuilder.create().show();
	}

	/**
	 * Without storage permission this only shows a non-cancelable dialog. One button finishes the
	 * activity; the other opens this app's system settings with request code 23, whose result
	 * leads to a new permission request. Nothing below runs in that case.
	 */
	private void checkStoragePrepared()
	{
		if (ContentConfig.storageGranted == false)
		{
			new AlertDialog.Builder(InitActivity.this)
					.setMessage(
							"저장 권한이 없으면 콘텐츠 이용이 제한됩니다. 휴대전화의 설정->애플리케이션->권한에서 저장 권한을 허용해주셔야합니다.")
					.setNegativeButton("종료", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							InitActivity.this.finish();
						}
					})
					.setPositiveButton("설정 가기", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent();
							intent.setAction(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							startActivityForResult(intent, 23);
						}
					})
					.setCancelable(false)
					.create()
					.show();
			return;
		}

		initSettingsData();

		// mkdir creates one level only, so pocketkorea/ must exist before pocketkorea/avi/ is
		// created, and these two blocks must stay in this order.
		File path = new File(storageRoot + "/pocketkorea/");
		if (!path.exists())
			path.mkdir();

		path = new File(storageRoot + "/pocketkorea/avi/");
		if (!path.exists())
			path.mkdir();

		// 다운로드 사용자 정보를 표시해주는 화면 resource의 초기화
		progressLayout = (RelativeLayout) inflater.inflate(
				R.layout.download_progress_layout, null, false);
		setProgressVisible(false);
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 터치 이벤트를 가로채서 무시
				return true;
			}
		});
		((ViewGroup) getWindow().getDecorView()).addView(progressLayout);
		// Static flag that onCreate reads to decide whether autoLogin may run; autoLogin clears it
		// again.
		LoginSession.isActive = true;

		// This local list goes to showDownloadConfirm, and the field pendingFiles is set only when
		// downloads actually start.
		ArrayList<String> pendingFiles = collectMissingFiles();
		if (!pendingFiles.isEmpty())
			showDownloadConfirm(pendingFiles);

	}

	// 다운로드 관련 함수
	private void cancelDownload()
	{
		if (downloader != null)
		{
			downloader.cancel();
			downloader = null;
		}
		setProgressVisible(false);
	}

	/**
	 * The popup's OK button has no action. The overlay is shown underneath at the same time, and
	 * the counter starts at 1 out of the list size.
	 */
	private void showDownloadStartPopup()
	{
		new AlertDialog.Builder(InitActivity.this)
				.setTitle(R.string.alert_title_msg)
				.setMessage(R.string.alert_download_init_popup_msg)
				.setPositiveButton(R.string.ok_msg, null)
				.show();

		setProgressVisible(true);
		TextView downloadCount = (TextView) findViewById(R.id.initialNumberPTotal);
		downloadCount.setText("1/" + pendingFiles.size());
	}

	// 준비상태를 확인하여 파일이 없는 경우 파일 리스트 작성
	private ArrayList<String> collectMissingFiles()
	{
		ArrayList<String> downloadList = new ArrayList<String>();

		HistoryDatabase historyDatabase = new HistoryDatabase(this);
		historyDatabase.open();
		List<GroupNode> groups = historyDatabase.getImageCounts();
		int lectureCount = groups.size();
		historyDatabase.close();

		for (GroupNode group : groups)
		{
			int count = group.count;
			for (int index = 0; index < count; index++)
			{
				String groupId = String.valueOf(group.groupId);
				String index2 = String.valueOf(index + 1);
				String filename = "v2_" + groupId + "_" + index2 + ".png";
				if (!fileExists(filename))
					downloadList.add(filename);
			}
		}

		for (int index = 1; index <= lectureCount; index++)
		{
			// %02d pads to two digits, so index 7 gives lecture07.html and index 12 gives
			// lecture12.html.
			String indexFormat = String.format("lecture%02d.html", index);
			String filename = "v2_" + indexFormat;
			if (!fileExists(filename))
				downloadList.add(filename);
		}

		// pocketkorea.js 파일의 준비 상태
		if (!fileExists("pocketkorea.js"))
			downloadList.add("pocketkorea.js");

		// pocketkorea.css 파일의 준비 상태
		if (!fileExists("pocketkorea.css"))
			downloadList.add("pocketkorea.css");

		// 구 이름의 영상 파일 존재 여부 확인
		if (!AppUtils.hasKey(this, "S1_NO_OLD_NAME"))
		{
			boolean noOldVideoFile = true;
			for (int index = 1; index <= lectureCount; index++)
			{
				String indexFormat = String.format("koreaHistory%02d.mp4",
						index);
				if (aviFileExists(indexFormat))
				{
					noOldVideoFile = false;
					break;
				}
			}
			AppUtils.putBoolean(this, "S1_NO_OLD_NAME",
					noOldVideoFile);
			Log.d("NO_OLD_NAME_S1", String.valueOf(noOldVideoFile));
		}

		// 구 이름의 영상 파일 존재 여부 확인2
		if (!AppUtils.hasKey(this, "S2_NO_OLD_NAME"))
		{
			// Same one-time scan for the koreaHistory_v2_NN.mp4 names, stored under
			// S2_NO_OLD_NAME.
			boolean noOldVideoFile = true;
			for (int index = 1; index <= lectureCount; index++)
			{
				String indexFormat = String.format("koreaHistory_v2_%02d.mp4",
						index);

				if (aviFileExists(indexFormat))
				{
					noOldVideoFile = false;
					break;
				}
			}
			AppUtils.putBoolean(this, "S2_NO_OLD_NAME",
					noOldVideoFile);
			Log.d("NO_OLD_NAME_S2", String.valueOf(noOldVideoFile));
		}

		return downloadList;
	}

	/**
	 * Wires the four start-screen buttons to their activities with the same slide animation. Only
	 * the special lecture button checks the network first, and it shows a dialog instead of
	 * navigating when getNetworkType is negative. The views are looked up by id, so activity_init
	 * must already be the content view.
	 */
	private void setupMenuButtons()
	{
		// 학습하기 버튼 항목
		((RelativeLayout) findViewById(R.id.goStudyButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(InitActivity.this,
								LectureListV2Activity.class);
						startActivity(intent);
						overridePendingTransition(
								R.anim.anim_custom_righttocenter_100_0,
								R.anim.anim_custom_centertoleft_0_m100);
					}
				});

		// 히스토리 버튼 항목
		((RelativeLayout) findViewById(R.id.goHistoryMapButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(InitActivity.this,
								HistoryMapActivity.class);
						startActivity(intent);
						overridePendingTransition(
								R.anim.anim_custom_righttocenter_100_0,
								R.anim.anim_custom_centertoleft_0_m100);
					}
				});

		// 특별강의 버튼 항목
		((RelativeLayout) findViewById(R.id.goSpecialLectureButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (AppUtils
								.getNetworkType(InitActivity.this) < 0)
						{
							new AlertDialog.Builder(InitActivity.this)
									.setTitle(R.string.alert_title_msg)
									.setMessage(R.string.alert_download_nonet_msg)
									.setNegativeButton(R.string.ok_msg, null)
									.show();
						}
						else
						{
							Intent intent = new Intent(InitActivity.this,
									SpecialLectureActivity.class);
							startActivity(intent);
							overridePendingTransition(
									R.anim.anim_custom_righttocenter_100_0,
									R.anim.anim_custom_centertoleft_0_m100);
						}
					}
				});
		
		// 설정 버튼 항목
		((LinearLayout) findViewById(R.id.goSettingButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(InitActivity.this,
								SettingActivity.class);
						startActivity(intent);
						overridePendingTransition(
								R.anim.anim_custom_righttocenter_100_0,
								R.anim.anim_custom_centertoleft_0_m100);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Code 23 is the settings screen opened from checkStoragePrepared. On return the
		// permissions are requested again with code 22 whatever resultCode is, so the flow
		// continues in onRequestPermissionsResult.
		if (requestCode == 23) {
			ActivityCompat.requestPermissions(this,
					permissionsToRequest, 22);
		}
	}

	/**
	 * Takes the login key from the live session, or else from the LoginKey preference, and returns
	 * with no request when the key is missing or empty. Because isActive is cleared first, the
	 * check in onCreate will not start another attempt until checkStoragePrepared sets it again.
	 * The request body is built on the calling thread before the worker starts.
	 */
	private void autoLogin()
	{
		// 자동 로그인 처리
		LoginSession.isActive = false;

		String loginKey = null;

		// Make Request for Login
		if (LoginSession.isLoggedIn)
			loginKey = LoginSession.loginKey;
		else
		{
			loginKey = AppUtils.getString(this, "LoginKey");
			if (loginKey == null)
				return;

			// Auto Login require a login_key that is available
			if (loginKey.length() <= 0)
				return;
		}
		// Set JSON Data For Checking User Information
		final String data = new ApiRequest(this).userInfoLoginKeyRequest(loginKey);
		// loginWithKey waits for the answer, so it runs off the UI thread
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				loginWithKey(data);
			}
		}).start();
	}

	/**
	 * Decides how setup continues. For the payed license type, one store type registers a
	 * LicenseCallback, whose methods later report the outcome, and every other store goes straight
	 * to licenseListener.onComplete. Any other license type skips checking, adjusts URLs for one
	 * store and runs initFlow, which also sets up ads.
	 */
	public void startLicenseCheck()
	{
		if (LicenseConfig.defaultLicense == LicenseConfig.LicenseType.payed)
		{
			if (StoreConfig.defaultStore == StoreConfig.StoreType.Samsung)
			{
				// Samsung zirconia
				com.samsung.zirconia.d zr = new com.samsung.zirconia.d(this);
				zr.a(new LicenseCallback());
				zr.a(false, false);
			}
			else
			{
				if (licenseListener != null)
				{
					licenseListener.onComplete();
				}
			}
		}
		else
		{
			if (StoreConfig.defaultStore == StoreConfig.StoreType.Naver)
			{
				applyNaverConfig();
			}
			initFlow();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The layout is set first because setupMenuButtons and the download counter look views up
		// by id.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);

		permissionsToRequest = requiredPermissions;
		// Routes both outcomes of the license step onto the UI thread: completion runs storage
		// setup and the menus, and cancellation shows showLicenseFailure.
		licenseListener = new ActionListener() {
			@Override
			public void onComplete()
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						checkStoragePrepared();
						setupMenuButtons();
					}
				});
			}

			@Override
			public void onCancel()
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						showLicenseFailure();
					}
				});
			}
		};

		// Below API 23 permissions are granted at install time, so hasPermission stays true and
		// setup runs at once. On newer systems a missing permission shows an explanation whose OK
		// button requests both permissions with code 22, and setup waits for
		// onRequestPermissionsResult.
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean phoneState = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE)
					== PackageManager.PERMISSION_GRANTED;
			boolean writeState = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
			if (!phoneState || !writeState) {
				hasPermission = false;
				// The message starts with the intro line and adds one line per missing permission;
				// if only storage is missing, the intro is followed by the storage line alone.
				String result = "포켓한국사를 이용하기 위해 다음과 같은 권한이 필요합니다.";
				if (!phoneState) {
					result = result == null ? "- 전화: 구매 인증(필수)" : result + "\n- 전화: 구매 인증(필수)";

				}
				if (!writeState) {
					result = result == null ? "- 저장: 콘텐츠 다운로드(필수)" : result + "\n- 저장: 콘텐츠 다운로드(필수)";
				}
				new AlertDialog.Builder(this)
						.setMessage(result)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(InitActivity.this, permissionsToRequest, 22);
							}
						}).setCancelable(false)
						.create()
						.show();
			}
		}
		if (hasPermission) {
			// With both permissions already granted, the flags that onRequestPermissionsResult
			// would otherwise set are set here, before paths and license handling.
			ContentConfig.paidMode = true;
			ContentConfig.storageGranted = true;
			initPaths();
			startLicenseCheck();
		}

		// Auto-login is tried only when LoginSession.isActive is set, the edition is the payed
		// type and getNetworkType is non-negative.
		if (LoginSession.isActive
				&& AppConstants.liteEdition == LicenseConfig.LicenseType.payed
				&& AppUtils.getNetworkType(this) >= 0) {
			autoLogin();
		}

	}

	/**
	 * Handles only request code 22. Each granted entry sets its ContentConfig flag, and denied
	 * entries leave the flags unchanged. initPaths and startLicenseCheck run whatever the outcome,
	 * and a missing storage grant is handled when checkStoragePrepared shows its dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		Log.i("test", "onRequestPermissionsResult");
		switch (requestCode) {
			case 22:
				Log.i("test", "onRequestPermissionsResult grantResults.length = " + grantResults.length);
				if (grantResults.length > 0) {
					for (int i = 0; i < grantResults.length; i++) {
						Log.i("test", "hah grantResults[" + i + "]=" + grantResults[i] + " permissions=" + permissions[i]);
						// Matching on part of the name lets the full android.permission strings
						// match.
						if (permissions[i].contains("READ_PHONE_STATE")) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								ContentConfig.paidMode = true;
							}
						} else if (permissions[i].contains("WRITE_EXTERNAL_STORAGE")) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								ContentConfig.storageGranted = true;
							}
						}
					}
				}
				initPaths();
				startLicenseCheck();
				break;
			default:
				break;
		}
	}

	/**
	 * Receives the license result registered in startLicenseCheck. a() is the valid branch: it
	 * removes any tagged license layout before continuing. b() is the invalid branch and reports
	 * cancellation. Both go through licenseListener, which moves the work onto the UI thread.
	 */
	private class LicenseCallback implements com.samsung.zirconia.b
	{
		@Override
		public void a()
		{
			Log.d("ZirconiaTest", "License is valid");
			removeLicenseLayout();
			if (licenseListener != null)
				licenseListener.onComplete();
		}

		@Override
		public void b()
		{
			Log.d("ZirconiaTest", "License is invalid");
			if (licenseListener != null)
				licenseListener.onCancel();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_init, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Ad teardown is wrapped so an exception there cannot stop super.onDestroy from running.
		try
		{
			if (adView != null)
			{
				adView.destroy(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (licenseChecker != null)
		{
			try
			{
				licenseChecker.a();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		if (exitPending)
			finish();
		else
		{
			exitPending = true;

			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					Toast.makeText(InitActivity.this,
							"한 번 더 누르면 앱이 종료됩니다", Toast.LENGTH_SHORT).show();
				}
			});

			// The Handler is bound to this thread's looper and clears the flag after 1500 ms,
			// which closes the double-press window.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					exitPending = false;
				}
			}, 1500);
		}
	}

	// 최종 버전 및 설정 데이터 초기화
	public void initSettingsData()
	{
		Context context = getApplicationContext();
		if (AppUtils.getString(context, "last_version") == null)
		{
			String appVersion = null;
			try
			{
				appVersion = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			AppUtils.putString(context, "last_version",
					appVersion);
		}

		if (AppUtils.getInt(context, "settingData") == 0)
		{
			// 서책 기록 초기화
			HistoryDatabase historyDatabase = new HistoryDatabase(this);
			historyDatabase.open();

			// The loop is inclusive, so if the larger last page index is 40 it resets indices 0
			// through 40, in both the two-argument and three-argument status forms.
			int count = Math.max(ContentConfig.lastPageIndex, ContentConfig.lastPageIndexV2);
			for (int index = 0; index <= count; index++)
			{
				historyDatabase.updatePlistStatus(index, 0);
				historyDatabase.updatePlistStatus(index, 0, 2);
			}
			historyDatabase.close();

			// Sound and vibration preferences start switched on in the same first-run pass.
			AppUtils.putBoolean(context, "set_sound", true);
			AppUtils.putBoolean(context, "set_vib", true);
			AppUtils.putInt(context, "settingData", 1);
		}
	}

}
