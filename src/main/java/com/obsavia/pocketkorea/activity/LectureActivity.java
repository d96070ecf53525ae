/*
 * Shows one lecture's summary: it loads that lecture's HTML file from local storage into a WebView
 * and offers buttons to play the lecture video, open its questions and, under the paid license,
 * email its notes. The video button looks up a TreeNode in HistoryDatabase and then plays a local
 * file, plays a file under the older name, or asks whether to stream or download and at which
 * quality. The quality field is shared by both quality dialogs and read once the user confirms.
 * The resumed flag lets a finished download start playback only while the screen is showing. Once
 * a download overlay exists, back presses first go to it.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.TreeNode;
import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.view.LectureDownloadView;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

/**
 * 강별 요약 화면
 */
public class LectureActivity extends Activity {
    /**
     * Read from the "lecture_item" extra in onCreate and dereferenced right away, so the launching
     * intent must supply it.
     */
    private LectureItem lectureItem;
    private WebView webView;
    /**
     * Read from the "S2_NO_OLD_NAME" flag; when false, the video button also looks for the
     * koreaHistory_v2_NN.mp4 file name.
     */
    private boolean hasOldName;
    private LinearLayout sendLectureButton;
    /**
     * Quality index: 0 high, 1 mid, 2 low. This matches both the order of the dialog items and the
     * /high/, /mid/ and /low/ path segments used for streaming.
     */
    private int quality = 2;
    private String storagePath;
    /**
     * Stays null until the user first chooses to download; onBackPressed checks it before using
     * it.
     */
    private LectureDownloadView downloadView;
    /**
     * True between onResume and onStop; playLocalMovie does nothing while it is false.
     */
    private boolean resumed;
    private String lectureHtmlName;

    /**
     * Adds the overlay to the decor view, so it covers the whole window; every download choice
     * adds a new one, and the field keeps only the latest.
     */
    private LectureDownloadView createDownloadView(LectureDownloadView.DownloadCompleteListener listener) {
        LectureDownloadView lectureDownloadView = new LectureDownloadView(this);
        ((ViewGroup) getWindow().getDecorView()).addView(lectureDownloadView);
        lectureDownloadView.setDownloadCompleteListener(listener);
        return lectureDownloadView;
    }

    private void showQualityDialog(final TreeNode node) {
        OnClickListener downloadOkListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                downloadView = createDownloadView(new LectureDownloadView.DownloadCompleteListener() {
                    @Override
                    public void onDownloadFinished() {
                        // Playback after the download still passes through playLocalMovie's
                        // resumed check.
                        playLocalMovie(node);
                    }
                });
                downloadView.showEntry(node, 2, quality);
            }
        };

        OnClickListener streamOkListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                if (ContentConfig.storageGranted) {
                    // Builds the stream URL from the chosen quality; for example, quality 1 and
                    // label x.mp4 give v2BaseUrl + "/mid/x.mp4". Without storage permission the
                    // user only sees a toast.
                    String qualityStr = "";
                    if (quality == 0) {
                        qualityStr = "/high/";
                    } else if (quality == 1) {
                        qualityStr = "/mid/";
                    } else {
                        qualityStr = "/low/";
                    }
                    String urlPath = ContentConfig.v2BaseUrl + qualityStr + node.label;
                    Log.d("TAG-PATH", ContentConfig.v2BaseUrl + qualityStr + node.label);
                    playMovie(urlPath);
                } else {
                    Toast.makeText(LectureActivity.this, "저장 권한이 없어 재생할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        };


        OnClickListener downloadHighsListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resets to 0 to match the item checked by default, because the choice callback
                // fires only when the user changes the selection; otherwise a value picked earlier
                // would remain while "high" shows as checked.
                quality = 0;
                final String[] qualityItems = {"고화질 (" + node.highSize + "MB)"
                        , "일반화질 (" + node.midSize + "MB)"
                        , "저화질 (" + node.lowSize + "MB)"};
                AlertDialog.Builder builder = new AlertDialog.Builder(LectureActivity.this);
                builder.setTitle("화질 선택");
                builder.setSingleChoiceItems(qualityItems, 0, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item index maps directly onto quality because the items are listed
                        // high, mid, low.
                        quality = which;

                    }
                })
                        .setNegativeButton("취소", null)
                        .setPositiveButton("확인", downloadOkListener)
                        .show();
            }
        };

        OnClickListener streamHighsListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quality = 0;
                final String[] qualityItems = {"고화질 (" + node.highSize + "MB)"
                        , "일반화질 (" + node.midSize + "MB)"
                        , "저화질 (" + node.lowSize + "MB)"};
                AlertDialog.Builder builder = new AlertDialog.Builder(LectureActivity.this);
                builder.setTitle("화질 선택");
                builder.setSingleChoiceItems(qualityItems, 0, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        quality = which;
                    }
                })
                        .setNegativeButton("취소", null)
                        .setPositiveButton("확인", streamOkListener)
                        .show();
            }
        };

        AlertDialog.Builder builder;
        // A negative network type shows only the no-network alert. A type of 1 uses the
        // alert_download_wifi_msg text, and any other non-negative type uses
        // alert_download_3g_MV_msg.
        int networkType = AppUtils.getNetworkType(this);
        if (networkType < 0) {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_msg)
                    .setMessage(R.string.alert_download_nonet_msg)
                    .setNegativeButton(R.string.ok_msg, null);
        } else {
            builder = networkType == 1 ?
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.alert_download_title)
                            .setMessage(R.string.alert_download_wifi_msg) :
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.alert_download_title)
                            .setMessage(R.string.alert_download_3g_MV_msg);
            // Streaming sits on the negative button and downloading on the positive one; both lead
            // to their own quality dialog first.
            builder.setNegativeButton(R.string.streming_msg, streamHighsListener)
                    .setPositiveButton(R.string.down_msg, downloadHighsListener)
                    .setNeutralButton(R.string.cancel_msg, null);
        }
        builder.show();
    }

    private void playMovie(String urlPath) {
        Intent movieIntent = new Intent(LectureActivity.this, MovieActivity.class);
        movieIntent.putExtra("movie_url_path", urlPath);
        startActivity(movieIntent);
    }

    private void requestSummary(int lectureID) {
        ApiRequest apiRequest = new ApiRequest(this);
        // Builds the request from the logged-in email, the given lecture ID and the lecture text;
        // an ID of 0 is what the "total notes" button sends.
        String jsonRequest = apiRequest.lectureNoteRequest(LoginSession.email, lectureID, lectureItem.plistText);

        sendSummaryEmail(jsonRequest);
    }

    private void playLocalMovie(TreeNode node) {
        // Skips playback while the screen is stopped, so a download that finishes after the user
        // has left does not open the player.
        if (!resumed)
            return;

        Intent intent = new Intent(LectureActivity.this, MovieActivity.class);
        // The player gets a file path under the "movie_path" extra, while streaming uses
        // "movie_url_path".
        String movieFilePath = storagePath + "/pocketkorea/avi/" + node.label;
        intent.putExtra("movie_path", movieFilePath);
        startActivity(intent);
    }

    private boolean hasLocalFile(String fileName) {
        // Asks AppUtils.getBoolean with the file name as the key; this method does not look at the
        // file system itself.
        return AppUtils.getBoolean(LectureActivity.this, fileName);
    }

    private void sendSummaryEmail(String jsonRequest) {
        RequestTask req = new RequestTask(this, new RequestTask.Callback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onError(int error_code) {
                // Both callbacks post their toast through runOnUiThread, so it is shown on the UI
                // thread whichever thread reports the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("요약 정리 파일 전송에 실패하였습니다");
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("요약 정리 파일이 이메일로 전송되었습니다");
                    }
                });
            }

            @Override
            public void onCancel() {
            }

        });
        req.setRequestData(jsonRequest);
        req.execute();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showSendSummaryDialog() {
        AlertDialog.Builder builder;

        OnClickListener positiveOnClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestSummary(lectureItem.plistLectureId);
            }
        };

        OnClickListener negativeOnClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends 0 as the lecture ID, the value used for the whole set of notes, as opposed
                // to the current lecture's ID.
                requestSummary(0);
            }
        };

        int networkType = AppUtils.getNetworkType(this);
        if (networkType < 0) {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_msg)
                    .setMessage(R.string.alert_download_nonet_msg)
                    .setNegativeButton(R.string.ok_msg, null);
        } else {
            builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_sendEmail_title)
                    .setMessage(R.string.alert_sendEmail_msg)
                    .setNeutralButton(R.string.cancel_msg, null)
                    .setPositiveButton(lectureItem.plistLectureId + "강 전송", positiveOnClickListener)
                    .setNegativeButton(R.string.total_lectureNote_msg, negativeOnClickListener);
        }
        builder.show();
    }

    private void goToLogin() {
        // Checks the network before opening the login screen and shows the same no-network alert
        // the other dialogs use.
        if (AppUtils.getNetworkType(this) < 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_msg)
                    .setMessage(R.string.alert_download_nonet_msg)
                    .setNegativeButton(R.string.ok_msg, null)
                    .show();
            return;
        }

        startActivity(new Intent(LectureActivity.this, LoginActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set in onResume rather than onCreate so the listener reflects the login state again
        // after the user returns from LoginActivity.
        if (LicenseConfig.defaultLicense == LicenseConfig.LicenseType.payed) {
            if (LoginSession.isLoggedIn) {
                sendLectureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSendSummaryDialog();
                    }
                });
            } else {
                final OnClickListener positiveOnClickListener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToLogin();
                    }
                };

                sendLectureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(LectureActivity.this)
                                .setMessage("로그인이 필요합니다")
                                .setPositiveButton("로그인", positiveOnClickListener)
                                .setNegativeButton(R.string.cancel_msg, null)
                                .show();
                    }
                });
            }
        } else {
            // Under any license other than paid, the send button is hidden and no listener is set.
            sendLectureButton.setVisibility(View.GONE);
        }
        resumed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture);

        // All local paths in this screen, for the HTML file and for the videos, are built from
        // this stored "externalPath" value.
        storagePath = AppUtils.getString(this, "externalPath");

        lectureItem = (LectureItem) getIntent().getSerializableExtra("lecture_item");

        TopBar topTitle = (TopBar) findViewById(R.id.lectureTopLayout);
        topTitle.setTitle(this, R.string.lecture_summary);

        TextView titleText = (TextView) findViewById(R.id.lectureTitleID);
        // For example, lecture ID 3 shows as "3강".
        titleText.setText(lectureItem.plistLectureId + "강");
        TextView subTitle = (TextView) findViewById(R.id.lectureSecTitle);
        subTitle.setTypeface(AppUtils.getTypeface(this, getString(R.string.fontname_bold)));
        subTitle.setText(lectureItem.plistText);

        hasOldName = AppUtils.getBoolean(this, "S2_NO_OLD_NAME");

        webView = (WebView) findViewById(R.id.lectureWebView);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every link, including the page's "#popup" links that onBackPressed
                // watches, inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        sendLectureButton = (LinearLayout) findViewById(R.id.ll_btn_send_lecture);

        // Pads the ID to two digits; for example, 3 gives v2_lecture03.html and 12 gives
        // v2_lecture12.html.
        lectureHtmlName = String.format("v2_lecture%02d.html", lectureItem.plistLectureId);
        webView.loadUrl("file:///" + storagePath + "/pocketkorea/" + lectureHtmlName);
        Log.d("PATH", storagePath + "//pocketkorea/");
        webView.requestFocus();

        LinearLayout lectureBottomMvBtn = (LinearLayout) findViewById(R.id.lectureBottomMvBtn);
        lectureBottomMvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryDatabase database = new HistoryDatabase(LectureActivity.this);
                // The database is opened and closed around this single lookup.
                database.open();

                TreeNode node = database.getAviFile(lectureItem, 2);

                database.close();

                // getAviFile leaves the label null when the lecture has no video entry
                if (node.label == null) {
                    Toast.makeText(LectureActivity.this, "동영상이 없습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Tries the local file under the node's label first, then the older file name, and
                // only then offers streaming or downloading.
                if (hasLocalFile(node.label)) {
                    playLocalMovie(node);
                } else if (!hasOldName && hasLocalFile(String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1))) {
                    String movieFilePath = storagePath + "/pocketkorea/avi/" + String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1);
                    playMovie(movieFilePath);
                } else {
                    showQualityDialog(node);
                }
            }
        });

        LinearLayout lectureBottomQuestBtn = (LinearLayout) findViewById(R.id.lectureBottomQuestBtn);
        lectureBottomQuestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LectureActivity.this, QuestionActivity.class);
                // Passes the same LectureItem on, with "from_view" telling QuestionActivity which
                // screen opened it.
                intent.putExtra("lecture_item", lectureItem);
                intent.putExtra("from_view", "LectureView");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag here stops a download that finishes later from launching the player.
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        // A download overlay whose confirmCancel returns true takes the back press. Otherwise, a
        // "#popup" URL reloads the lecture page instead of leaving, and any other URL closes the
        // screen.
        if (downloadView == null || !downloadView.confirmCancel()) {
            if (webView.getUrl().contains("#popup")) {
                webView.loadUrl("file:///" + storagePath + "/pocketkorea/" + lectureHtmlName);
                webView.requestFocus();
            } else {
                super.onBackPressed();
            }
        }
    }
}
