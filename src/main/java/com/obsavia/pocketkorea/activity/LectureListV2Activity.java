/*
 * Shows the version-2 lecture list. Rows come from HistoryDatabase.getStudyList(2) and are headers
 * (plistType 1), lectures (2) or blank rows (3); tapping a header that starts a group folds or
 * unfolds that group's lectures. Tapping a lecture row opens its panel of summary, movie and
 * question buttons and closes any panel opened before. Each of those buttons marks an unfinished
 * lecture as status 1 and sets ContentConfig.reloadLectureList, so onResume reloads the list. The
 * movie and row download buttons lead through network and quality dialogs to streaming, to a
 * LectureDownloadView download, or to playing or deleting a file under
 * externalPath/pocketkorea/avi; downloads are tracked by boolean flags stored under each file
 * name. The adapter keeps maps from positions and ids to the row layouts now on screen and prunes
 * them whenever a view is recycled.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.AppConstants;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.config.StoreConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.lifecycle.LifecycleListener;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.TreeNode;
import com.obsavia.pocketkorea.view.LectureDownloadView;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.io.File;
import java.util.Arrays;

public class LectureListV2Activity extends Activity {

    /**
     * True between onResume and onStop. playMovie starts the player only while it is true, so a
     * download that finishes after the screen has stopped opens nothing.
     */
    private boolean resumed;
    /**
     * Read from "S2_NO_OLD_NAME" in onCreate. When false, a movie flagged under the legacy name
     * koreaHistory_v2_NN.mp4 also counts as downloaded, where NN is node.nodeId + 1 in two digits
     * (nodeId 4 gives koreaHistory_v2_05.mp4).
     */
    private boolean noOldName;
    private ListView listView;
    private LectureAdapter adapter;
    /**
     * Rows keyed by list position. loadLectureItems replaces the whole array, and the adapter
     * reads this field on every call.
     */
    private SparseArray<LectureItem> lectureItems;
    /**
     * The lecture row tapped last. The listeners of the open panel read it when their buttons are
     * clicked, not when they are set.
     */
    private LectureItem selectedItem;
    float touchDownX = 0;
    float touchDownY = 0;
    private float scrollThreshold = 10;
    /**
     * Maps a list position to the buttons panel of the view now bound there. getView drops the
     * entry of a recycled view before it registers the view again.
     */
    private SparseArray<RelativeLayout> itemLayouts = new SparseArray<>();
    /**
     * Maps a header's list position to the title layout of the view now showing that header.
     */
    private SparseArray<RelativeLayout> titleLayouts = new SparseArray<>();
    /**
     * One map per group index, created lazily in getView and keyed by plistId rather than by
     * position. Each map holds the content layouts of that group's lectures that are on screen, so
     * a header click can hide or show them all.
     */
    private SparseArray<RelativeLayout>[] contentLayoutsByGroup = new SparseArray[ContentConfig.pageStartsLastIndex];
    /**
     * Whether each group is closed; a header's up and down buttons are only its view's copy of this.
     */
    private boolean[] groupClosed = new boolean[ContentConfig.pageStartsLastIndex];
    /**
     * -1 when no panel is open. Otherwise it is the position of the row whose panel was opened
     * last and whose plistSubSpread was set to 1.
     */
    private int selectedPosition = -1;
    /**
     * The download view added most recently. onBackPressed asks it whether to consume the back
     * press.
     */
    private LectureDownloadView downloadView;
    /**
     * Storage root read from settings in onCreate. Movies are looked up under
     * externalPath/pocketkorea/avi and lecture files under externalPath/pocketkorea.
     */
    private String externalPath;
    /**
     * Quality picked in a dialog: 0 high, 1 middle, 2 low, in the order of the dialog items. It is
     * reset to 0 whenever a quality dialog opens, because item 0 is preselected and the choice
     * listener fires only when the user taps an item.
     */
    private int qualityIndex = 0;
    boolean autoScroll = true;
    boolean pendingRefresh = false;

    /**
     * Each call adds a new download view on top of the root layout and returns it. The listener
     * runs when that view's download finishes; callers store the result in downloadView.
     */
    private LectureDownloadView addDownloadView(LectureDownloadView.DownloadCompleteListener listener) {
        LectureDownloadView downloadView = new LectureDownloadView(this);
        this.getWindow();
        RelativeLayout rootLayout = (RelativeLayout)this.findViewById(R.id.rootView);
        rootLayout.addView(downloadView);
        downloadView.setDownloadCompleteListener(listener);
        return downloadView;
    }

    /**
     * Asks whether to stream or download a lecture movie. With a negative network type only a
     * notice is shown. Type 1 gets alert_download_wifi_msg and any other type gets
     * alert_download_3g_MV_msg, both with stream, download and cancel buttons. Each of the first
     * two opens a quality dialog whose confirm leads to onStreamClickListener or
     * onDownClickListener.
     */
    private void showDownloadOptions(final TreeNode node) {
        // Confirm handler of the download quality dialog. It adds a download view for the node at
        // the chosen quality and plays the local file once the download finishes.
        DialogInterface.OnClickListener onDownClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With storageGranted false nothing is downloaded and only the toast is shown.
                if (!ContentConfig.storageGranted) {
                    Toast.makeText(LectureListV2Activity.this, "저장 권한이 없어 콘텐츠를 다운로드 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    downloadView = addDownloadView(new LectureDownloadView.DownloadCompleteListener() {
                        @Override
                        public void onDownloadFinished() {
                            playMovie(node);
                        }
                    });
                    // qualityIndex is passed exactly as the quality dialog left it.
                    downloadView.showEntry(node, 2, qualityIndex);
                }
            }
        };

        // Confirm handler of the streaming quality dialog. It builds the remote URL from the
        // chosen quality and the node label, then streams it.
        DialogInterface.OnClickListener onStreamClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!ContentConfig.storageGranted) {
                    Toast.makeText(LectureListV2Activity.this, "저장 권한이 없어 재생할 수 없습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // Example: qualityIndex 1 and label "a.mp4" give v2BaseUrl + "/mid/a.mp4". Any
                    // index other than 0 or 1 keeps "/low/".
                    String filePath = "/low/";
                    if (qualityIndex == 0) {
                        filePath = "/high/";
                    } else if (qualityIndex == 1) {
                        filePath = "/mid/";
                    }
                    Log.d("TAG-PATH", ContentConfig.v2BaseUrl +filePath + node.label);
                    playMovieUrl(ContentConfig.v2BaseUrl +filePath + node.label);
                }
            }
        };
        // Attached to the streaming button below. It shows the quality dialog, and that dialog's
        // confirm runs onStreamClickListener.
        DialogInterface.OnClickListener onLowClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                qualityIndex = 0;
                // Item order must match the folder mapping: high, middle, then low quality.
                String[] items = new String[]{
                        "고화질" + " (" + node.highSize + "MB)",
                        "일반화질" + " (" + node.midSize + "MB)",
                        "저화질" + " (" + node.lowSize + "MB)"};
                AlertDialog.Builder watchBuilder = new AlertDialog.Builder(LectureListV2Activity.this);
                watchBuilder.setTitle("화질 선택");
                watchBuilder.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                qualityIndex = which;
                            }
                        })
                        .setNegativeButton("취소",null)
                        .setPositiveButton("확인", onStreamClickListener)
                        .show();
            }
        };
        // Attached to the download button below. It shows the same quality dialog, but that
        // dialog's confirm runs onDownClickListener.
        DialogInterface.OnClickListener onHighClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                qualityIndex = 0;
                String[] items = new String[]{
                        "고화질" + " (" + node.highSize + "MB)",
                        "일반화질" + " (" + node.midSize + "MB)",
                        "저화질" + " (" + node.lowSize + "MB)"};
                AlertDialog.Builder watchBuilder = new AlertDialog.Builder(LectureListV2Activity.this);
                watchBuilder.setTitle("화질 선택");
                watchBuilder.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                qualityIndex = which;

                            }
                        })
                        .setNegativeButton("취소",null)
                        .setPositiveButton("확인", onDownClickListener)
                        .show();
            }
        };

        AlertDialog.Builder alert;
        // A negative network type shows only the no-network notice with an OK button, so neither
        // stream nor download is offered.
        int networkState = AppUtils.getNetworkType(this);
        if (networkState < 0) {
            alert =  new AlertDialog.Builder(this)
                    .setTitle( R.string.alert_title_msg)
                    .setMessage(R.string.alert_download_nonet_msg)
                    .setNegativeButton(R.string.ok_msg, null);
        } else {
            int alertMessage;
            if(networkState == 1){
                alertMessage = R.string.alert_download_wifi_msg;
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_download_title);
            } else {
                alertMessage = R.string.alert_download_3g_MV_msg;
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.alert_download_title);
            }

            // Both network cases share these buttons: the negative one streams, the positive one
            // downloads and the neutral one cancels.
            alert.setMessage(alertMessage)
                    .setNegativeButton(R.string.streming_msg, onLowClickListener)
                    .setPositiveButton(R.string.down_msg, onHighClickListener)
                    .setNeutralButton(R.string.cancel_msg, null);
        }
        alert.show();
    }

    /**
     * Asks for confirmation and then deletes on a worker thread. The listener gets onStart before
     * the thread starts. On success it gets onPause then onStop; on an exception it gets onResume
     * then onStop. The adapter's listener acts only on onPause, so only a successful deletion
     * refreshes the list.
     */
    private void deleteDownloadedMovie(final String path, final LifecycleListener listener) {
        if (!ContentConfig.storageGranted) {
            Toast.makeText(this, "저장 권한이 없어 삭제 할수 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder alert =  new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_msg)
                    .setMessage(R.string.alert_downloaded_mv_remove_msg)
                    .setNegativeButton(R.string.cancel_msg, null)
                    .setPositiveButton(R.string.ok_msg,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // listener may be null; then the deletion runs without notifying
                            // anyone.
                            if(listener != null) {
                                listener.onStart();
                            }


                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A missing file does not throw. deleteMovieFile then
                                        // returns false, the result is ignored, and the flag is
                                        // still cleared.
                                        deleteMovieFile(path);
                                        // Clearing this flag makes hasDownloadedFile report the
                                        // movie as absent, so the rebound row shows the download
                                        // icon again.
                                        AppUtils.putBoolean(getApplicationContext(), path, false);
                                        if (listener != null) {
                                            // These callbacks run on the worker thread, which is
                                            // why the adapter's listener posts its refresh to the
                                            // UI thread.
                                            listener.onPause();
                                            listener.onStop();
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                        if(listener != null) {
                                            listener.onResume();
                                            listener.onStop();
                                        }
                                    }
                                }
                            })).start();
                        }
                    });
            alert.show();
        }
    }

    /**
     * Reads the boolean stored under the file name rather than checking the file system. A file is
     * counted as downloaded until its flag is cleared, as deleteDownloadedMovie does.
     */
    private boolean hasDownloadedFile(String path) {
        return AppUtils.getBoolean(this.getApplicationContext(), path);
    }

    /**
     * Download-only path used by a row's download icon. It shows the no-network notice when the
     * network type is negative; otherwise it goes straight to the quality dialog, and confirming
     * downloads the movie and plays it when done.
     */
    private void showQualityDialog(final TreeNode node) {
        DialogInterface.OnClickListener onDownClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!ContentConfig.storageGranted) {
                    Toast.makeText(LectureListV2Activity.this, "저장 권한이 없어 콘텐츠를 다운로드 할 수 없습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    downloadView = addDownloadView(new LectureDownloadView.DownloadCompleteListener() {
                        @Override
                        public void onDownloadFinished() {
                            playMovie(node);
                        }
                    });
                    downloadView.showEntry(node, 2, qualityIndex);
                }
            }
        };
        DialogInterface.OnClickListener onLowClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                qualityIndex = 0;
                String[] items = new String[]{"고화질" + " (" + node.highSize + "MB)", "일반화질" + " (" + node.midSize + "MB)", "저화질" + " (" + node.lowSize + "MB)"};
                AlertDialog.Builder watchBuilder = (new AlertDialog.Builder(LectureListV2Activity.this)).setTitle("화질 선택").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        qualityIndex = which;

                    }
                }).setNegativeButton("취소", null).setPositiveButton("확인", onDownClickListener);
                watchBuilder.show();
            }
        };
        if (AppUtils.getNetworkType(this) < 0) {
            AlertDialog.Builder alert = (new AlertDialog.Builder(this)).setTitle(R.string.alert_title_msg).setMessage(R.string.alert_download_nonet_msg).setNegativeButton(R.string.ok_msg, null);
            alert.show();
        } else {
            // Matches the preselected first item, since the choice listener runs only when the
            // user taps an item.
            this.qualityIndex = 0;
            String[] items = new String[]{"고화질" + " (" + node.highSize + "MB)", "일반화질" + " (" + node.midSize + "MB)", "저화질" + " (" + node.lowSize + "MB)"};
            AlertDialog.Builder watchBuilder = (new AlertDialog.Builder(this)).setTitle("화질 선택").setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    qualityIndex = which;

                }
            }).setNegativeButton("취소", null).setPositiveButton("확인", onDownClickListener);
            watchBuilder.show();
        }

    }

    // Returns true when one of the lecture's html, js or css files is missing
    private boolean isLectureMissing(int idx) {
        boolean ret = true;
        // Example: idx 3 checks v2_lecture03.html. The js and css names are the same for every
        // lecture.
        if (this.existsInAppDir(String.format("v2_lecture%02d.html", idx)) && this.existsInAppDir("pocketkorea.js")) {
            if (!this.existsInAppDir("pocketkorea.css")) {
                return true;
            }
            ret = false;
        }

        return ret;
    }

    /**
     * Returns true only when the file existed and was removed. The path is relative to the avi
     * folder, as with the flag keys.
     */
    private boolean deleteMovieFile(String path) {
        File movieFile = new File(this.externalPath + "/pocketkorea" + "/avi/" + path);
        return movieFile.exists() && movieFile.delete();
    }

    /**
     * Plays a downloaded file at externalPath/pocketkorea/avi/label. It does nothing unless the
     * activity is resumed, and it switches screens without a transition animation.
     */
    private void playMovie(TreeNode node) {
        if(this.resumed) {
            Intent moiveIntent = new Intent(this, MovieActivity.class);
            String moviePath = this.externalPath + "/pocketkorea" + "/avi/" + node.label;
            Log.d("MS-TEST-moive_path", moviePath);
            moiveIntent.putExtra("movie_path", moviePath);
            this.startActivity(moiveIntent);
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * Passes the path under "movie_url_path" instead of "movie_path". Callers use it both for
     * streaming URLs and for legacy-named local files, and unlike playMovie it does not check
     * resumed.
     */
    private void playMovieUrl(String moviePath) {
        Intent moiveIntent = new Intent(this, MovieActivity.class);
        Log.d("MS-TEST-movie_url_path", moviePath);
        moiveIntent.putExtra("movie_url_path", moviePath);
        this.startActivity(moiveIntent);
    }

    /**
     * Checks for a file directly under externalPath/pocketkorea.
     */
    private boolean existsInAppDir(String fileName) {
        File assetFile = new File(this.externalPath + "/pocketkorea" + "/" + fileName);
        return assetFile.exists();
    }

    private void initData() {
        this.loadLectureItems();
    }

    /**
     * Opens the database, reads study list 2 and closes it. If any step throws, the trace is
     * printed and lectureItems keeps its earlier value.
     */
    private void loadLectureItems() {
        try {
            HistoryDatabase database = new HistoryDatabase(this);
            database.open();
            this.lectureItems = database.getStudyList(2);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including one started by the back button, plays these slide animations.
        this.overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100);
    }

    @Override
    public void onBackPressed() {
        // The back press stops here when a download view exists and confirmCancel returns true.
        // With no download view, or when it returns false, the activity finishes as usual.
        if(this.downloadView == null || !this.downloadView.confirmCancel()) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_lecture_list);
        // Must be read before any movie or lecture path is built from it.
        this.externalPath = AppUtils.getString(this,"externalPath");
        Log.d("TAG-externalPath2", this.externalPath);
        // Items are loaded before the adapter is attached, because getCount reads lectureItems as
        // soon as the list asks for rows.
        this.initData();
        this.scrollThreshold = this.getResources().getDimension(R.dimen.checkScroll);
        TopBar topLayout = (TopBar)this.findViewById(R.id.lectureTopLayout);
        topLayout.setTitle(this, R.string.lecture_title);
        this.listView = (ListView)this.findViewById(R.id.lectureList);
        this.noOldName = (AppUtils.getBoolean(this,"S2_NO_OLD_NAME"));
        this.adapter = new LectureAdapter();
        // Only onPause acts. deleteDownloadedMovie calls it from its worker thread after a
        // successful deletion, so the redraw is posted to the UI thread.
        this.adapter.setListener(new LifecycleListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onPause() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Log.d("ERROR_CHECK", e.toString());
                }
            }

            @Override
            public void onResume() {
            }
        });
        this.listView.setAdapter(this.adapter);
        // A tap on a lecture row opens or closes its buttons panel, and at most one panel is open
        // at a time. Header rows are handled by their own title listeners.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RelativeLayout layout = itemLayouts.get(position);
                selectedItem = lectureItems.get(position);
                // SparseArray.get returns null for a missing key, so this is null while
                // selectedPosition is -1. It is used only on paths that check selectedPosition >=
                // 0, or after it is set to selectedItem below.
                LectureItem lastItem = lectureItems.get(selectedPosition);
                // Only plistType 2 reacts; type 1 and any other type do nothing here.
                switch(selectedItem.plistType) {
                    case 1:
                    default:
                        break;
                    case 2:
                        // In the lite edition, positions 9 and up are locked and show a purchase
                        // dialog. Afterwards the shared lines at the end close any open panel.
                        if (AppConstants.liteEdition == LicenseConfig.LicenseType.lite && position >= 9) {
                            AlertDialog alertDialog = (new AlertDialog.Builder(LectureListV2Activity.this))
                                    .setMessage("해당 강의는 무료버전에서 제공하지 않습니다.\n유료버전을 구매하시기 바랍니다.")
                                    .setPositiveButton("구매하기", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent goMarket = new Intent();
                                                goMarket.setAction(Intent.ACTION_VIEW);
                                                // The first two store types use app-store URI
                                                // schemes and add NEW_TASK and CLEAR_TOP; the other
                                                // two open a web store page.
                                                if (StoreConfig.defaultStore == StoreConfig.StoreType.Samsung) {
                                                    goMarket.setData(Uri.parse("samsungapps://ProductDetail/com.example.historyapp"));
                                                    goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                } else if (StoreConfig.defaultStore == StoreConfig.StoreType.Naver) {
                                                    goMarket.setData(Uri.parse("appstore://store?packageName=com.example.historyapp"));
                                                    goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                } else {
                                                    Uri uri;
                                                    if (StoreConfig.defaultStore == StoreConfig.StoreType.Google) {
                                                        uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.historyapp");
                                                        goMarket.setData(uri);
                                                    } else if (StoreConfig.defaultStore == StoreConfig.StoreType.TStore) {
                                                        uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.historyapp");
                                                        goMarket.setData(uri);
                                                    }
                                                }

                                                // Any exception from starting the store screen is
                                                // caught, and the dialog is dismissed either way.
                                                startActivity(goMarket);
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            dialog.dismiss();
                                        }
                                    }).setNeutralButton("취소", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            alertDialog.show();
                            // With no panel open nothing else happens. Otherwise layout becomes
                            // the open panel, so the shared lines below close it and clear
                            // lastItem's flag.
                            if (selectedPosition < 0) {
                                break;
                            }

                            layout = itemLayouts.get(selectedPosition);
                        } else {
                            // plistSubSpread 0 means this row's panel is closed, so the tap opens
                            // it.
                            if (selectedItem.plistSubSpread == 0) {
                                // Closes the panel of the other row opened before, so only one
                                // stays open.
                                if (selectedPosition >= 0 && selectedPosition != position) {
                                    RelativeLayout btnsLayout = itemLayouts.get(selectedPosition);
                                    lastItem.plistSubSpread = 0;
                                    btnsLayout.setVisibility(View.GONE);
                                }

                                // The row at ContentConfig.lastPageIndex is scrolled to the top of
                                // the list.
                                if (position == ContentConfig.lastPageIndex) {
                                    listView.setSelectionFromTop(position, 0);
                                }

                                selectedPosition = position;
                                selectedItem.plistSubSpread = 1;
                                layout.setVisibility(View.VISIBLE);
                                HistoryDatabase database = new HistoryDatabase(LectureListV2Activity.this);
                                database.open();
                                // Fetched once per opening and final, so the movie button listener
                                // below can use it.
                                final TreeNode node = database.getAviFile(selectedItem, 2);
                                database.close();
                                ((LinearLayout)layout.findViewById(R.id.sumImageBtn)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Any action on a lecture not yet finished marks it status
                                        // 1. The reloadLectureList flag makes the next onResume
                                        // reload the items and redraw the list.
                                        if (selectedItem.plistStatus != 2) {
                                            HistoryDatabase database = new HistoryDatabase(LectureListV2Activity.this);
                                            database.open();
                                            database.updatePlistStatus(selectedItem.plistId, 1, 2);
                                            database.close();
                                            ContentConfig.reloadLectureList = true;
                                            selectedItem.plistStatus = 1;
                                        }

                                        // The lecture screen opens only when the html, js and css
                                        // files all exist.
                                        if (isLectureMissing(selectedItem.plistLectureId)) {
                                            Toast.makeText(LectureListV2Activity.this, "요약정리 파일이 존재하지 않습니다.\n앱을 다시 실행시켜주세요", Toast.LENGTH_LONG).show();
                                        } else {
                                            Intent lectureIntent = new Intent(LectureListV2Activity.this, LectureActivity.class);
                                            lectureIntent.putExtra("lecture_item", selectedItem);
                                            lectureIntent.putExtra("lecture_version", 2);
                                            startActivity(lectureIntent);
                                        }

                                    }
                                });
                                ((LinearLayout)layout.findViewById(R.id.mvImageBtn)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same status update as the summary button.
                                        if (selectedItem.plistStatus != 2) {
                                            HistoryDatabase database = new HistoryDatabase(LectureListV2Activity.this);
                                            database.open();
                                            database.updatePlistStatus(selectedItem.plistId, 1, 2);
                                            database.close();
                                            ContentConfig.reloadLectureList = true;
                                            selectedItem.plistStatus = 1;
                                        }

                                        // Looks under node.label first, then under the legacy name
                                        // when noOldName is false, and otherwise offers stream or
                                        // download. A legacy file is played through playMovieUrl
                                        // with a local path.
                                        if (hasDownloadedFile(node.label)) {
                                            playMovie(node);
                                        } else if (!noOldName && hasDownloadedFile(String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1))) {
                                            playMovieUrl(externalPath + "/pocketkorea" + "/avi/" + String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1));
                                        } else {
                                            showDownloadOptions(node);
                                        }

                                    }
                                });
                                ((LinearLayout)layout.findViewById(R.id.questImageBtn)).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same status update as the summary button.
                                        if (selectedItem.plistStatus != 2) {
                                            HistoryDatabase database = new HistoryDatabase(LectureListV2Activity.this);
                                            database.open();
                                            database.updatePlistStatus(selectedItem.plistId, 1, 2);
                                            database.close();
                                            ContentConfig.reloadLectureList = true;
                                            selectedItem.plistStatus = 1;
                                        }

                                        // Opens the question screen for this lecture and tags
                                        // where it was opened from.
                                        Intent intent = new Intent(LectureListV2Activity.this, QuestionActivity.class);
                                        intent.putExtra("lecture_item", selectedItem);
                                        intent.putExtra("from_view", "LectureListView");
                                        startActivity(intent);
                                    }
                                });
                                break;
                            }

                            // The tapped row was already open. With no panel bound at this
                            // position nothing happens; otherwise lastItem becomes the tapped item
                            // so the shared lines close it. selectedPosition keeps its value.
                            if (layout == null) {
                                break;
                            }

                            lastItem = selectedItem;
                        }

                        // Shared closing step: clears the open flag and hides the panel.
                        lastItem.plistSubSpread = 0;
                        layout.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        // reloadLectureList is consumed before reloading, so one status change causes one reload.
        if(ContentConfig.reloadLectureList) {
            ContentConfig.reloadLectureList = false;
            // The reload depends on listView. Because the adapter reads the lectureItems field on
            // each call, notifyDataSetChanged is enough after the array is replaced.
            if(this.listView != null) {
                this.loadLectureItems();

                try {
                    ((LectureAdapter)this.listView.getAdapter()).notifyDataSetChanged();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on playMovie does nothing, until onResume sets resumed again.
        this.resumed = false;
    }

    /**
     * Child views of one inflated row, kept as the view's tag so a recycled row skips
     * findViewById. All three row types share one layout and differ only in which of titleLayout,
     * contentLayout and buttonsLayout is visible.
     */
    public class ViewHolder {
        public TextView idText;
        public ImageButton titleUpButton;
        public ImageButton titleDownButton;
        public TextView titleText;
        public ImageView thumbnail;
        public TextView contentText;
        public RelativeLayout ingLayout;
        public RelativeLayout endLayout;
        public ImageView downloadButton;
        public RelativeLayout buttonsLayout;
        public RelativeLayout contentLayout;
        public RelativeLayout titleLayout;
    }

    /**
     * Binds lectureItems to rows. The one database object is opened and closed around each lookup
     * in getView, and listener is handed to deleteDownloadedMovie so a deletion redraws the list.
     */
    private class LectureAdapter extends BaseAdapter {
        public LifecycleListener listener;
        HistoryDatabase database = new HistoryDatabase(LectureListV2Activity.this);

        public void setListener(LifecycleListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // The row count is the array size and positions are used as keys, so every position
            // from 0 to size minus one needs an entry.
            return lectureItems.size();
        }

        @Override
        public Object getItem(int position) {
            return lectureItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Order matters: reuse or inflate the view, build the header click listener over this
         * row's holder, remove the recycled view's old map entries, register it under this
         * position, then bind by plistType.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if(convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(LectureListV2Activity.this, R.layout.lecture_list_v2_item, null);
                view.setTag(holder);
                holder.idText = (TextView)view.findViewById(R.id.listItemLectureID);
                holder.titleUpButton = (ImageButton)view.findViewById(R.id.listItemTitleUpBtn);
                holder.titleDownButton = (ImageButton)view.findViewById(R.id.listItemTitleDownBtn);
                holder.titleText = (TextView)view.findViewById(R.id.listItemTitle);
                holder.thumbnail = (ImageView)view.findViewById(R.id.listItemThumImg);
                holder.contentText = (TextView)view.findViewById(R.id.listItemContentText);
                holder.ingLayout = (RelativeLayout)view.findViewById(R.id.listItemIng);
                holder.endLayout = (RelativeLayout)view.findViewById(R.id.listItemEnd);
                holder.downloadButton = (ImageView)view.findViewById(R.id.listItemBtnDownload);
                holder.buttonsLayout = (RelativeLayout)view.findViewById(R.id.listItemBtnsLayout);
                holder.contentLayout = (RelativeLayout)view.findViewById(R.id.listItemContentRelativeLO);
                holder.titleLayout = (RelativeLayout)view.findViewById(R.id.listItemTitleLayout);
            } else {
                holder = (ViewHolder)convertView.getTag();
                view = convertView;
            }

            final ViewHolder rowHolder = holder;
            // Reads the header position from the clicked view's tag. An up button that is VISIBLE
            // means the group is open, so the click closes it (8 is View.GONE); otherwise it opens
            // it (0 is View.VISIBLE). The arrow pair is swapped to match.
            View.OnClickListener titleLayoutClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View clickView) {
                    int visibility;
                    int idx = ((Integer)clickView.getTag()).intValue();
                    Log.d("LECTURE_IDX", "" + idx);
                    RelativeLayout selectedLayout = titleLayouts.get(idx);
                    if(rowHolder.titleUpButton.getVisibility() == View.VISIBLE) {
                        visibility = 8;
                        rowHolder.titleUpButton.setVisibility(View.INVISIBLE);
                        rowHolder.titleDownButton.setVisibility(View.VISIBLE);
                    } else {
                        visibility = 0;
                        rowHolder.titleUpButton.setVisibility(View.VISIBLE);
                        rowHolder.titleDownButton.setVisibility(View.INVISIBLE);
                    }

                    // Only a header whose position is listed in pageStartsV2 toggles a group. For
                    // any other header the arrows swap and the list is just redrawn.
                    int pageIdx = Arrays.binarySearch(ContentConfig.pageStartsV2, idx);
                    if(pageIdx >= 0) {
                        groupClosed[pageIdx] = (visibility == 8);
                        // With no map yet, no lecture of this group has been bound. Rebinding all
                        // rows applies the new groupClosed value instead.
                        if(contentLayoutsByGroup[pageIdx] != null) {
                            int i;
                            RelativeLayout itemLayout;
                            // The group's map holds only views that still show one of its rows;
                            // rows bound later read groupClosed.
                            for(i = 0; i < contentLayoutsByGroup[pageIdx].size(); ++i) {
                                itemLayout = contentLayoutsByGroup[pageIdx].valueAt(i);
                                if(itemLayout != null) {
                                    itemLayout.setVisibility(visibility);
                                }
                            }

                            // Walks the positions from this group's start up to the next group's
                            // start, clearing any open flag and hiding the panels. So pageStartsV2
                            // needs one entry past every group that can be toggled, and after
                            // either toggle no panel of the group stays open.
                            for(i = ContentConfig.pageStartsV2[pageIdx]; i < ContentConfig.pageStartsV2[pageIdx + 1]; ++i) {
                                itemLayout = itemLayouts.get(i);
                                if((lectureItems.get(i)).plistSubSpread == 1) {
                                    (lectureItems.get(i)).plistSubSpread = 0;
                                } else if(itemLayout == null) {
                                    continue;
                                }

                                itemLayout.setVisibility(View.GONE);
                            }
                        } else {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }

                    // parent is the list this row was bound into; redrawing it shows the new
                    // visibilities.
                    parent.invalidate();
                }
            };
            LectureItem item = lectureItems.get(position);
            // A recycled view leaves the maps of the row it showed before.
            int stale = itemLayouts.indexOfValue(holder.buttonsLayout);
            if(stale >= 0) itemLayouts.removeAt(stale);
            stale = titleLayouts.indexOfValue(holder.titleLayout);
            if(stale >= 0) titleLayouts.removeAt(stale);
            // Group maps are keyed by plistId, so the old entry is found by its value.
            for(SparseArray<RelativeLayout> rows : contentLayoutsByGroup) {
                if(rows != null && (stale = rows.indexOfValue(holder.contentLayout)) >= 0) rows.removeAt(stale);
            }
            // Any view registered earlier at this position is replaced by the one bound now.
            itemLayouts.remove(position);
            itemLayouts.put(position, holder.buttonsLayout);
            switch(item.plistType) {
                case 1:
                    holder.contentLayout.setVisibility(View.GONE);
                    holder.buttonsLayout.setVisibility(View.GONE);
                    holder.titleText.setText(item.plistText);
                    holder.titleLayout.setVisibility(View.VISIBLE);
                    titleLayouts.put(position, holder.titleLayout);
                    // Restores the arrows from groupClosed, so a recycled header shows its group's
                    // state rather than the state of the row it showed before.
                    int group = Arrays.binarySearch(ContentConfig.pageStartsV2, position);
                    boolean closed = group >= 0 && groupClosed[group];
                    holder.titleUpButton.setVisibility(closed ? View.INVISIBLE : View.VISIBLE);
                    holder.titleDownButton.setVisibility(closed ? View.VISIBLE : View.INVISIBLE);
                    // All three click targets carry the header position that the listener reads
                    // back.
                    holder.titleLayout.setTag(Integer.valueOf(position));
                    holder.titleLayout.setOnClickListener(titleLayoutClickListener);
                    holder.titleUpButton.setTag(Integer.valueOf(position));
                    holder.titleUpButton.setOnClickListener(titleLayoutClickListener);
                    holder.titleDownButton.setTag(Integer.valueOf(position));
                    holder.titleDownButton.setOnClickListener(titleLayoutClickListener);
                    break;
                case 2:
                    // Status 1 shows ingLayout, status 2 shows endLayout, and any other value
                    // shows neither.
                    holder.idText.setText(item.plistLectureId + "강");
                    holder.contentText.setText(item.plistText);
                    holder.titleLayout.setVisibility(View.GONE);
                    holder.buttonsLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    if(item.plistStatus == 1) {
                        holder.ingLayout.setVisibility(View.VISIBLE);
                        holder.endLayout.setVisibility(View.INVISIBLE);
                    } else if(item.plistStatus == 2) {
                        holder.ingLayout.setVisibility(View.INVISIBLE);
                        holder.endLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.ingLayout.setVisibility(View.INVISIBLE);
                        holder.endLayout.setVisibility(View.INVISIBLE);
                    }

                    // Finds the group of this lecture by its plistId, not its position. The index
                    // starts at 1 and stops at the first start that is not below plistId, and the
                    // group is one less. For instance, if pageStartsV2 began 0, 5, 12, a plistId
                    // of 7 passes 5, stops at 12, and lands in group 1.
                    int pageGroupidx = 0;

                    do {
                        ++pageGroupidx;
                    } while(item.plistId > ContentConfig.pageStartsV2[pageGroupidx]);

                    // A lecture row bound under a closed group starts hidden, whichever view its
                    // header was last bound to.
                    if(groupClosed[pageGroupidx - 1]) {
                        holder.buttonsLayout.setVisibility(View.GONE);
                        holder.contentLayout.setVisibility(View.GONE);
                    }

                    if(contentLayoutsByGroup[pageGroupidx - 1] == null) {
                        contentLayoutsByGroup[pageGroupidx - 1] = new SparseArray<>();
                    }

                    // Registers the content layout so a later header click can hide or show it
                    // directly.
                    contentLayoutsByGroup[pageGroupidx - 1].put(item.plistId, holder.contentLayout);
                    // Every plistImgUrl must name a bundled drawable. "x.png" becomes
                    // "drawable/x" (no "@": Robolectric's getIdentifier does not strip it), and
                    // getIdentifier gives 0 when no such drawable exists.
                    String imageName = "drawable/" + item.plistImgUrl.replace(".png", "");
                    int imageResId = getResources().getIdentifier(imageName, (String)null, getPackageName());
                    Drawable imageDrawable = getResources().getDrawable(imageResId);
                    holder.thumbnail.setImageDrawable(imageDrawable);
                    // Lite edition lectures after 7 get the download icon with a click that does
                    // nothing.
                    if(AppConstants.liteEdition == LicenseConfig.LicenseType.lite && item.plistLectureId > 7) {
                        Bitmap deleteButtonI = BitmapFactory.decodeResource(getResources(), R.drawable.ico_down);
                        holder.downloadButton.setImageBitmap(deleteButtonI);
                        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    } else {
                        this.database.open();
                        final TreeNode node = this.database.getAviFile(item, 2);
                        this.database.close();
                        Log.d("CHECK-" + (node.nodeId + 1), "" + hasDownloadedFile(String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1)));
                        // The row counts as downloaded when node.label is flagged or, with
                        // noOldName false, the legacy name is flagged; such rows get the delete
                        // icon.
                        if(hasDownloadedFile(node.label) || !noOldName && hasDownloadedFile(String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1))) {
                            Bitmap downloadButtonI = BitmapFactory.decodeResource(getResources(), R.drawable.ico_delete);
                            holder.downloadButton.setImageBitmap(downloadButtonI);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes the legacy file when that name is allowed and
                                    // flagged, otherwise node.label. The adapter's listener
                                    // redraws the list after a successful deletion.
                                    String fileName = String.format("koreaHistory_v2_%02d.mp4", node.nodeId + 1);
                                    if(!noOldName && hasDownloadedFile(fileName)) {
                                        deleteDownloadedMovie(fileName, LectureAdapter.this.listener);
                                    } else {
                                        deleteDownloadedMovie(node.label, LectureAdapter.this.listener);
                                    }

                                }
                            });
                        } else {
                            Bitmap downloadButtonI = BitmapFactory.decodeResource(getResources(), R.drawable.ico_down);
                            holder.downloadButton.setImageBitmap(downloadButtonI);
                            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The flag is read as soon as the dialog opens. If node.label
                                    // is already flagged, the icon switches to delete at once and
                                    // the next click deletes that file.
                                    showQualityDialog(node);
                                    if(hasDownloadedFile(node.label)) {
                                        Bitmap downloadButtonI = BitmapFactory.decodeResource(getResources(), R.drawable.ico_delete);
                                        rowHolder.downloadButton.setImageBitmap(downloadButtonI);
                                        rowHolder.downloadButton.invalidate();
                                        rowHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteDownloadedMovie(node.label, LectureAdapter.this.listener);
                                            }
                                        });
                                    }

                                }
                            });
                            // Leaves the switch, just as the break after it does on the other
                            // paths.
                            break;
                        }
                    }
                    break;
                // Type 3 hides all three layouts and leaves an empty row.
                case 3:
                    holder.titleLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.GONE);
                    holder.buttonsLayout.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
