/*
 * Shows image ads as overlays on the host Activity's window. loadAdList asks AdServerManager for
 * the ad list and files each entry into the shared AdArchive under a section key; showAds then
 * walks one section on a worker thread. For each ad the worker applies the day's hide rules and
 * the install check, downloads the image with AdImageLoader, has showAdLayout and addAdView build
 * the overlay on the UI thread, and blocks on lock until dismissAdView or a failed download calls
 * notifyNextAd. Timer ads run countdownTask on its own thread, which closes the ad when the count
 * runs out. The end of a run is reported through AdListener.onAdFinished and finishListener, which
 * starts a run queued by forceShowAd. A package broadcast receiver registered in the constructor
 * reports install state, and "not today" choices live in ZalriLiaPref and HistoryDatabase until
 * checkToday sees a later day.
 */
package com.zalrilia.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilia.archive.AdArchive;
import com.zalrilia.db.HistoryDatabase;
import com.zalrilia.model.AdInfo;
import com.zalrilia.model.AdItem;
import com.zalrilia.info.pref.ZalriLiaPref;
import com.zalrilia.receiver.PackageReceiver;
import com.zalrilia.info.slide.AdSlideController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

public class AdView {
    /**
     * Tag set on the full-screen ad overlay. findViewByTag and removeViewByTag use it to find the
     * overlay among the root view's direct children. It is static and public, so every AdView
     * instance shares the same value.
     */
    public static int adLayoutTag = 92323332;
    /**
     * Tag on the loading layer that showLoadingView adds and dismissLoading removes. It differs
     * from adLayoutTag, so removing one layer leaves the other in place.
     */
    public static int loadingTag = 92323333;
    /**
     * Static, so a custom close button set through one instance applies to every instance.
     * addAdView turns it back off when customCloseButtonRes is not positive.
     */
    private static boolean customCloseButton;
    private static int customCloseButtonRes;
    /**
     * When set, a click on the ad image still reports the click and calls onAdTouch, but no
     * ACTION_VIEW intent is started.
     */
    private static boolean disableBrowser;
    /**
     * When set, loadAdList shows the retry/cancel dialog instead of sending a request while no
     * network is connected.
     */
    private static boolean checkNetwork;
    /**
     * Gate for the toast in markInstalled. While it is false that method does nothing, so the
     * install flags in prefs are not set either.
     */
    private static boolean showInstallToast;
    /**
     * When false, showLoadingView adds no progress layer. dismissLoading can still be called
     * safely because removeViewByTag finds nothing to remove.
     */
    private static boolean showLoading = true;
    /**
     * Text of the toast shown once by markInstalled.
     */
    private static String installedMessage = "App \uc124\uce58\uac00 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc774\uc81c \uc720\ub8cc\ucf58\ud150\uce20\ub97c \uc0ac\uc6a9\ud558\uc2e4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.";
    /**
     * Public and static. Once the "list not loaded" toast in showAds has been shown, no instance
     * shows it again until this is cleared from outside.
     */
    public static boolean loadFailToastShown;
    /**
     * Passed to archive.sortAds when the section type is A_RAN_SEC. It has no effect on A_SECTION
     * sorting.
     */
    public static boolean shuffleAds;
    /**
     * ARGB overlay colours chosen by showAdLayout from AdConfig.Opacity: alpha 00 is fully
     * transparent, CC is about 80% opaque, 7F about 50%, and FF fully opaque.
     */
    public final String transparentColor = "#00000000";
    public final String darkOverlayColor = "#CC000000";
    public final String halfOverlayColor = "#7F000000";
    public final String blackColor = "#FF000000";
    /**
     * An ad whose link URL equals this value only reports its click and notifies onAdTouch; no
     * browser intent is sent.
     */
    private final String customClickUrl = "customClick";
    private Context context;
    private ViewGroup rootView;
    private DismissListener dismissListener;
    private Activity activity;
    private DeviceHelper deviceHelper;
    /**
     * Called at the end of each run, from either the showAds worker or the countdown's dismiss
     * listener. It is the hook that starts a run queued by forceShowAd once the current run has
     * finished.
     */
    private FinishListener finishListener = new FinishListener() {
        @Override
        public void onFinish(String section, int maxCount, boolean showCloseButton) {
            if (AdConfig.debug) {
                Log.i("ZalriLia", "finishInnerThread section = " + section + " \uc790\uccb4 \uc885\ub8cc.");
            }
            // forceShowing is true only while forceShowAd waits for the current run to end. It is
            // cleared before showAds so that a later forceShowAd call can queue again. By this
            // point isShowing is already false, so showAds does not refuse the new run.
            if (forceShowing) {
                forceShowing = false;
                showAds(section, maxCount, showCloseButton);
            }
        }
    };
    /**
     * Host callbacks. Several of them, such as onNoAd, onPackageCheck and onAdFinished from the
     * worker, run on the showAds worker thread and not on the UI thread.
     */
    private AdListener listener;
    /**
     * The full-screen overlay that carries adLayoutTag. It is rebuilt for each ad by showAdLayout.
     */
    private RelativeLayout adLayout;
    /**
     * Holds the ad image and the close area. Its view id anchors the timer text and the "not
     * today" row, so the id must be set before those rules are added.
     */
    private RelativeLayout adContainer;
    /**
     * Section of the running show, passed to onAdClosed and onAdFinished.
     */
    private String currentSection;
    /**
     * When set, the close area and the "not today" row are not shown. dismissAdView clears it once
     * an overlay has been removed.
     */
    private boolean hidden = false;
    /**
     * Number of positions the worker loop visits: the section size, capped by a positive maxCount.
     */
    private int adCount;
    private AdImageLoader downloader;
    /**
     * Ad being handled by the worker. The UI callbacks and the "not today" button read it, so its
     * value can change under them when the worker moves on.
     */
    private AdInfo currentAd;
    /**
     * Set by the "not today" button from the ad's kind, or 99 outside auto-dismiss mode. The close
     * handler uses it to decide where the choice is stored: 1 goes to prefs, 2 and 99 to
     * historyStore.
     */
    private int clickType;
    private int clickAdIndex;
    private boolean todayChecked;
    private RelativeLayout todayButtonLayout;
    private boolean hasTimer;
    private boolean closeVisible;
    private boolean closeByUser;
    private TextView timerText;
    private int timerSeconds;
    /**
     * Set to 5000 in initTimerValues, alongside timerSeconds.
     */
    private int timerMillis;
    /**
     * Countdown thread, created anew for each timer ad by startTimer.
     */
    private Thread timerThread;
    private int notTodayButtonId;
    /**
     * True from the start of a list request until onError or onInfoList clears it. While it is
     * set, loadAdList refuses a new request with a toast.
     */
    private boolean isLoading;
    /**
     * Whether the archive holds a usable list. The showAds worker refuses to run while it is
     * false.
     */
    private boolean adLoaded = false;
    /**
     * Handshake flag between the worker and notifyNextAd. Because it is a flag and not a bare
     * notify, a wake-up that arrives before the worker starts waiting is not lost.
     */
    private boolean waitingForLoad;
    /**
     * Makes the worker leave its loop after the current ad. closeAdByUser and requestStop set it;
     * showAds clears it at the start of a run.
     */
    private boolean stopRequested;
    /**
     * Set by forceShowAd. It enables the per-kind skip rules in the worker and the "not today"
     * row, and is cleared when the run finishes.
     */
    private boolean autoDismissActive;
    /**
     * Arguments that finishListener passes to showAds for a forced run: section "9499", maxCount
     * -1 and showCloseButton true.
     */
    private int autoDismissIndex;
    private boolean autoDismissFlag;
    private String autoDismissSection;
    /**
     * Extra pause in milliseconds after the countdown reaches zero and before the ad closes. Zero
     * skips the pause.
     */
    private int dismissDelay;
    private RelativeLayout loadingLayout;
    private PackageReceiver packageReceiver;
    private PackageListener packageListener;
    private AdSlideController slideController;
    private AdServerManager server;
    private AdArchive archive;
    private ZalriLiaPref prefs;
    private HistoryDatabase historyStore;
    private boolean typeIsInstall;
    /**
     * Position of the shown ad in the run, or -1 when it is the run's last position. The countdown
     * and the worker compare it with -1 to decide which of them reports the end of the run.
     */
    private int currentAdIndex;
    /**
     * Pending forced run, set by forceShowAd and cleared by finishListener or when forceShowAd
     * starts the run itself.
     */
    private boolean forceShowing;
    /**
     * Set when a user close hits a timer ad. The countdown then stops early and skips its own
     * dismissal, and showAds refuses to start until the countdown's last step clears it.
     */
    private boolean dismissRequested;
    private boolean customNotToday;
    /**
     * One-shot switch that makes showAdLayout hide the countdown text for the next timer ad, after
     * which it resets itself.
     */
    private boolean timerHidden;
    private String installedPackage;
    /**
     * Overlay opacity handed by the worker to showAdLayout, where it picks one of the colour
     * constants above.
     */
    private AdConfig.Opacity overlayType = AdConfig.Opacity.e_t80;
    /**
     * Display style of the current ad, set by applyAdType. addAdView and resizeAdLayout both
     * branch on it.
     */
    private AdConfig.AdType adStyle;
    /**
     * When set, addAdView leaves the overlay colour chosen by showAdLayout instead of replacing it
     * per style.
     */
    private boolean transparentOverlay;
    private int closeTextSize;
    private int notTodayOffRes;
    private int notTodayOnRes;
    private String notTodayText;
    private int notTodayBgColor = 0;
    private int notTodayTextColor = 0;
    /**
     * Monitor for the worker's wait and for notifyNextAd's notifyAll. waitingForLoad is read and
     * written only while holding it.
     */
    private Object lock = new Object();
    /**
     * True from the moment showAds accepts a call until its worker ends. It is set on the calling
     * thread before the worker starts, so an immediate second call is refused.
     */
    private boolean isShowing;
    /**
     * Format with one %d that receives the remaining seconds. addAdView fills it with timerSeconds
     * and countdownTask with each second as it passes.
     */
    private String countdownFormat = "%d \ucd08 \ud6c4 \uad11\uace0\uac00 \uc0ac\ub77c\uc9d1\ub2c8\ub2e4.";
    private Button closeButton;
    private RelativeLayout closeLayout;
    private float marginRight;
    private boolean debugMode = false;
    private boolean logEnabled = false;
    private float adWidth;
    private float adHeight;
    private float padding;
    private float baseWidth;
    private float baseHeight;
    private float closeWidth;
    private float closeHeight;
    private float closeExtra;
    private float paddingTop;
    private float paddingBottom;
    private float paddingLeft;
    private float paddingRight;
    private float marginLeft;
    private float todayLayoutHeight;
    private float todayButtonWidth;
    private float todayButtonHeight;
    private int todayTextSize;
    /**
     * When set, the worker skips ads for which historyStore.isAdNotShownToday returns false, and
     * addAdView shows the "not today" row.
     */
    private boolean todayFiltered;
    private float timerTextSize;
    private boolean suppressErrorToast = false;
    /**
     * Initialised to 1 and not read anywhere shown here.
     */
    private int defaultCount = 1;
    private boolean active = false;
    private int retryCount = 0;
    private SectionType sectionType = SectionType.A_SECTION;
    /**
     * Read once and cleared at the start of showAds. While it is set, the worker shows the ad at
     * randomIndex and ends after that one ad.
     */
    private boolean randomMode;
    private int randomIndex;
    /**
     * Semi-transparent background of the loading layer (alpha 44, about 27% opaque).
     */
    private int dimColor = Color.parseColor("#44000000");
    /**
     * Set by initDisplayMetrics from the current configuration. initSizes uses it to shrink sizes
     * in landscape, and resizeAdLayout uses it for the banner height.
     */
    private boolean portrait;
    private NoopListener noopListener = new NoopListener() {
    };

    // Shows the countdown, then closes the ad once the time has run out
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            int seconds;
            // With the default timerSeconds of 5, the text shows 5, 4, 3, 2 and 1, about one
            // second apart.
            if (timerSeconds > 0) {
                seconds = timerSeconds;
                while (seconds > 0) {
                    final int shownSeconds = seconds;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the UI thread because views may only be touched there.
                            // timerText can be null when no timer text was built.
                            String format = String.format(Locale.KOREAN, countdownFormat, shownSeconds);
                            if (timerText != null) {
                                timerText.setText(format);
                            }
                        }
                    });
                    // Each second is split into 100 sleeps of 10 ms. A user close, which sets
                    // dismissRequested, therefore ends the wait within about 10 ms instead of at
                    // the next whole second.
                    int step = 0;
                    while (step < 100) {
                        step++;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // An interrupt only cuts one 10 ms sleep short, and the loop carries
                            // on.
                            e.printStackTrace();
                        }
                        if (dismissRequested) {
                            break;
                        }
                    }
                    // Leaves the outer loop as well, so no further second is shown once the user
                    // has closed the ad.
                    if (dismissRequested) {
                        break;
                    }
                    seconds--;
                }
            }
            // The extra pause runs only after a countdown that the user did not cut short.
            if (!dismissRequested && dismissDelay > 0) {
                try {
                    Thread.sleep(dismissDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The last step runs on the UI thread because it removes the overlay and calls back
            // into the host.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When dismissRequested is set, the close came from the user side, so the
                    // automatic dismissal is skipped here.
                    if (!dismissRequested) {
                        dismissAdView(false);
                    }
                    // Cleared before the dismiss listener runs. A forced run started from that
                    // listener would otherwise be refused by showAds.
                    dismissRequested = false;
                    // When the run's last ad, or one that stopped the run, used a timer, this call
                    // reports the end of the run. The showAds worker skips its own report in that
                    // case, so the finish is delivered once per run.
                    if (dismissListener != null && (currentAdIndex == -1 || stopRequested)) {
                        dismissListener.onDismiss();
                    }
                }
            });
        }
    };

    /**
     * Shows the install toast only when neither flag in prefs is set yet, then sets both flags.
     * Later calls stay silent until clearInstalled resets them. The toast also needs an Activity
     * context and showInstallToast.
     */
    private void markInstalled() {
        if (prefs != null && !prefs.getAppInstall() && !prefs.getShowToast() && activity != null && showInstallToast) {
            try {
                Toast.makeText(context, installedMessage, Toast.LENGTH_LONG).show();
                prefs.setAppInstall(true);
                prefs.setShowToast(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets both install flags, so the next markInstalled after an install shows the toast again.
     */
    private void clearInstalled() {
        if (prefs != null) {
            prefs.setAppInstall(false);
            prefs.setShowToast(false);
        }
    }

    /**
     * The receiver is registered here, so every AdView listens for package broadcasts until
     * destroyAd unregisters it.
     */
    public AdView(Context context) {
        if (AdConfig.debug) {
            Log.i("ZalriLia", "ZalriLiaADView \uc0dd\uc131\uc790 \ud638\ucd9c");
        }
        this.context = context;
        // initArchive reads the shared archive's loaded flag. An AdView created after a
        // successful load can therefore show ads without loading again.
        initServer();
        initArchive();
        initPackageReceiver();
        initTimerValues();
        // Used by the countdown's last step when that step reports the end of the run. It mirrors
        // the worker's end-of-run path: it resets the auto-dismiss and "not today" state, reports
        // onAdFinished, and lets finishListener start a queued forced run.
        this.dismissListener = new DismissListener() {
            @Override
            public void onDismiss() {
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "finishAutoDismissThread");
                }
                autoDismissActive = false;
                todayFiltered = false;
                if (listener != null) {
                    listener.onAdFinished(currentSection, closeByUser);
                }
                if (finishListener != null) {
                    finishListener.onFinish(autoDismissSection, autoDismissIndex, autoDismissFlag);
                }
            }
        };
        // Display metrics must be read before initSizes, which uses AdConfig.scale and portrait.
        // deviceHelper must exist before initDownloader, which hands it to the loader.
        if (context != null) {
            initDisplayMetrics(context);
            initSizes();
            deviceHelper = new DeviceHelper(context);
            prefs = ZalriLiaPref.getInstance(context);
        }
        // checkToday needs both prefs and historyStore, so it must come after this line; it does
        // nothing when either is null.
        historyStore = HistoryDatabase.getInstance(context);
        checkToday();
        // activity and rootView are set only when the context is an Activity. Most of the show
        // path posts to activity and adds views to rootView.
        findActivity(context);
        initDownloader();
    }

    /**
     * AdArchive.getInstance returns the shared archive, so ads loaded by one AdView are visible to
     * the others.
     */
    private void initArchive() {
        archive = AdArchive.getInstance(context);
        Log.i("ZalriLia", "initArchive zalriLiaADArchive = ZalriLiaADArchive.getInstance(context)");
        if (archive.isLoaded()) {
            adLoaded = true;
        }
    }

    /**
     * debugMode and logEnabled are still false at this point. setDebugMode and setLogAllowed
     * forward later changes to this manager.
     */
    private void initServer() {
        server = new AdServerManager(context);
        server.setDebugMode(debugMode);
        server.setLogEnabled(logEnabled);
    }

    /**
     * Default countdown of 5 seconds. notTodayButtonId takes one id from DeviceHelper.nextId.
     */
    private void initTimerValues() {
        timerMillis = 5000;
        timerSeconds = 5;
        notTodayButtonId = DeviceHelper.nextId();
        Log.i("ZalriLia", "\uc624\ub298\uc740 \uc548\ubcf4\uc5ec\uc904\uac70\uc57c buttonNotTodayID = " + notTodayButtonId);
    }

    private void initDownloader() {
        if (AdConfig.debug) {
            Log.i("ZalriLia", "ZalriLiaADView initZalriLiaDownUtil");
        }
        downloader = new AdImageLoader(context);
        downloader.setStorage(deviceHelper);
    }

    /**
     * Compares the stored day number with today's. When the stored one is smaller, it clears the
     * "not today" flag and the whole history, so hidden ads come back on a new day. Today's value
     * is then stored either way.
     */
    private void checkToday() {
        Log.i("ZalriLia", "checkDate \ub0a0\uc9dc \uccb4\ud06c!");
        if (prefs != null && historyStore != null) {
            int today = prefs.getToday();
            int todayDate = DeviceHelper.getTodayDate();
            Log.i("ZalriLia", "saveToday = " + today + " today = " + todayDate);
            if (today < todayDate) {
                prefs.setNotToday(false);
                historyStore.clearHistory();
                Log.i("ZalriLia", "deleteAllHistory is called \uc804\ubd80 \uc0ad\uc81c \ub428.");
            }
            prefs.setToday(todayDate);
            Log.i("ZalriLia", todayDate + " \ub0a0\uc9dc\uac00 \uc800\uc7a5 \ub428.");
        }
    }

    /**
     * The layer is built once and reused. It consumes every touch so the app beneath cannot be
     * used while loading. Any copy already in the root view is removed before it is added, so it
     * never appears twice.
     */
    private void showLoadingView() {
        if (showLoading) {
            if (activity != null || rootView != null) {
                if (loadingLayout == null) {
                    loadingLayout = new RelativeLayout(context);
                    loadingLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                    loadingLayout.setBackgroundColor(dimColor);
                    loadingLayout.setTag(loadingTag);
                    loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ProgressBar progressBar = new ProgressBar(context);
                    progressBar.setIndeterminate(true);
                    // 100 px scaled by AdConfig.scale, for example 275 px at scale 2.75. A
                    // non-positive scale keeps 100 px.
                    int size = 100;
                    try {
                        float scaledSize = AdConfig.scale * 100.0f;
                        if (scaledSize > 0.0f) {
                            size = (int) scaledSize;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    progressBar.setLayoutParams(layoutParams);
                    loadingLayout.addView(progressBar);
                }
                if (findViewByTag(rootView, loadingTag) != null) {
                    removeViewByTag(rootView, loadingTag);
                }
                rootView.addView(loadingLayout);
            }
        }
    }

    /**
     * Safe to call when no loading layer is present, because removeViewByTag returns false when no
     * child carries the tag.
     */
    private void dismissLoading() {
        removeViewByTag(rootView, loadingTag);
        if (AdConfig.debug) {
            Log.i("ZalriLia", "dismissADLoadingProgress isShowAD = " + isShowing);
        }
    }

    /**
     * Clears waitingForLoad under lock and wakes the worker blocked in showAds. Callers include
     * dismissAdView, closeAdByUser, requestStop and the image error callback.
     */
    private void notifyNextAd() {
        if (AdConfig.debug) {
            Log.i("ZalriLia", "loadNextAD start");
        }
        synchronized (lock) {
            if (AdConfig.debug) {
                Log.i("ZalriLia", "loadNextAD synchronized");
            }
            waitingForLoad = false;
            try {
                lock.notifyAll();
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "loadNextAD notifyAll");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AdConfig.debug) {
            Log.i("ZalriLia", "loadNextAD end");
        }
    }

    /**
     * A new thread per timer ad. Nothing here waits for an earlier countdown thread to end.
     */
    private void startTimer() {
        timerThread = new Thread(countdownTask);
        timerThread.start();
    }

    /**
     * Clears the archive first, then does the rest on the UI thread: it installs the response
     * listener, refuses while a request is in flight, checks the network when checkNetwork is set,
     * shows the loading layer and sends the request. sortByEnd chooses the A_SECTION sort order.
     */
    private void loadAdList(final String packageName, final MarketStore.Store store, final boolean sortByEnd) {
        if (archive != null) {
            archive.clearAll();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (server != null) {
                    // The listener is replaced on every call, so only the latest request's
                    // callbacks run this code.
                    server.setListener(new AdServerManager.RequestListener() {
                        @Override
                        public void onRequestStart() {
                        }

                        @Override
                        public void onInfo(AdInfo adInfo) {
                        }

                        @Override
                        public void onError(final String message) {
                            // Clearing isLoading lets the next loadAdList call send a new request.
                            isLoading = false;
                            if (listener != null) {
                                try {
                                    listener.onError(message);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The loading layer is removed on the UI thread; a failure while
                            // removing it is only logged.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dismissLoading();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onInfoList(ArrayList<AdInfo> infoList) {
                            String message;
                            String sectionKey;
                            boolean showFlag;
                            isLoading = false;
                            if (archive != null) {
                                // Drops the previous lists so entries from an earlier response do
                                // not stay mixed with the new ones.
                                archive.clearLists();
                                // A null or empty response files nothing; the section count below
                                // then decides adLoaded.
                                if (!(infoList == null || infoList.size() <= 0)) {
                                    for (AdInfo adInfo : infoList) {
                                        // Key example: an entry with pad number 3 goes to section
                                        // "3".
                                        if (sectionType == SectionType.A_SECTION) {
                                            int padNum = adInfo.getPadNum();
                                            try {
                                                sectionKey = Integer.toString(padNum);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                sectionKey = null;
                                            }
                                            String showValue = adInfo.getShowFlag();
                                            // A missing show flag, or the text "null", counts as
                                            // shown. Any other value is shown only when it is
                                            // exactly "true", so "TRUE" hides the entry.
                                            if (showValue == null || showValue.equals("null")) {
                                                if (AdConfig.debug) {
                                                    Log.i("ZalriLia", "show_str==null");
                                                }
                                                showFlag = true;
                                            } else {
                                                if (AdConfig.debug) {
                                                    Log.i("ZalriLia", "show_str not null = " + showValue);
                                                }
                                                showFlag = showValue.equals("true");
                                            }
                                            if (AdConfig.debug) {
                                                Log.i("ZalriLia", "padStr = " + sectionKey + " isShow = " + showFlag);
                                            }
                                            // In release builds a hidden entry is skipped without
                                            // a log line. In debug builds the code falls through
                                            // to log the message at the end of the loop body.
                                            if (!showFlag) {
                                                if (!AdConfig.debug) {
                                                    continue;
                                                }
                                                message = "\uad11\uace0\ub97c \uc800\uc7a5\uc18c\uc5d0 \ucd94\uac00\ud558\uc9c0 \uc54a\uc74c. info_show = " + showFlag;
                                            } else {
                                                // A successful add ends this entry's work through
                                                // continue, so the log line below is reached only by
                                                // skipped entries in debug builds.
                                                if (sectionKey != null) {
                                                    archive.getAdList(sectionKey).add(adInfo);
                                                    int index = adInfo.getIndex();
                                                    if (AdConfig.debug) {
                                                        Log.i("ZalriLia", "put ad section = " + sectionKey + " adindex = " + index);
                                                    }
                                                    continue;
                                                }
                                                if (!AdConfig.debug) {
                                                    continue;
                                                }
                                                message = "\uad11\uace0\ub97c \uc800\uc7a5\uc18c\uc5d0 \ucd94\uac00\ud558\uc9c0 \ubabb\ud568. \uc11c\ubc84\uc5d0 \ub123\uc740 \uad11\uace0 padnum \uceec\ub7fc \ud655\uc778.";
                                            }
                                        } else {
                                            // Any other section type files nothing, so the archive
                                            // stays empty for it.
                                            if (sectionType != SectionType.A_RAN_SEC) {
                                                continue;
                                            }
                                            // Key example: an entry of kind 2 goes to section "2".
                                            // Kind 0 has no section and is skipped.
                                            int kind = adInfo.getKind();
                                            try {
                                                sectionKey = Integer.toString(kind);
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                                sectionKey = null;
                                            }
                                            if (kind != 0 && sectionKey != null) {
                                                String showValue = adInfo.getShowFlag();
                                                if (showValue == null || showValue.equals("null")) {
                                                    if (AdConfig.debug) {
                                                        Log.i("ZalriLia", "show_str==null");
                                                    }
                                                    showFlag = true;
                                                } else {
                                                    if (AdConfig.debug) {
                                                        Log.i("ZalriLia", "show_str not null = " + showValue);
                                                    }
                                                    showFlag = showValue.equals("true");
                                                }
                                                if (AdConfig.debug) {
                                                    Log.i("ZalriLia", "divide_str = " + sectionKey + " isShow = " + showFlag);
                                                }
                                                if (showFlag) {
                                                    archive.getAdList(sectionKey).add(adInfo);
                                                    continue;
                                                }
                                                if (!AdConfig.debug) {
                                                    continue;
                                                }
                                                message = "\uad11\uace0\ub97c \uc800\uc7a5\uc18c\uc5d0 \ucd94\uac00\ud558\uc9c0 \uc54a\uc74c. info_show = " + showFlag;
                                            } else {
                                                if (!AdConfig.debug) {
                                                    continue;
                                                }
                                                message = "\uad11\uace0\ub97c \uc800\uc7a5\uc18c\uc5d0 \ucd94\uac00\ud558\uc9c0 \ubabb\ud568. \uc11c\ubc84\uc5d0 \ub123\uc740 \uad11\uace0 divide_str \uceec\ub7fc \ud655\uc778.";
                                            }
                                        }
                                        Log.i("ZalriLia", message);
                                    }
                                    // Section "9499" is rebuilt from one weighted pick from
                                    // section "1", followed by one from section "2". forceShowAd
                                    // later overwrites these entries in place, so the order of the
                                    // two adds matters.
                                    if (sectionType == SectionType.A_RAN_SEC) {
                                        if (AdConfig.debug) {
                                            Log.i("ZalriLia", "\ub79c\ub364 + \uae30\ub2a5\uad11\uace0 \ub9cc\ub4dc\ub294 \uc911.");
                                        }
                                        // pickRandomIndex returns 0 for a missing or empty list,
                                        // and the size check below keeps that 0 from being used as
                                        // a position in an empty list.
                                        int firstIndex = pickRandomIndex("1");
                                        // The section is replaced with a fresh empty list, so a
                                        // second response does not stack picks on the old ones.
                                        archive.putAdList("9499", new ArrayList<AdInfo>());
                                        ArrayList<AdInfo> adList = archive.getAdList("1");
                                        if (adList != null && adList.size() > 0) {
                                            AdInfo picked = adList.get(firstIndex);
                                            if (picked != null) {
                                                archive.getAdList("9499").add(picked);
                                            }
                                        }
                                        int secondIndex = pickRandomIndex("2");
                                        ArrayList<AdInfo> secondList = archive.getAdList("2");
                                        if (secondList != null && secondList.size() > 0) {
                                            AdInfo secondPicked = secondList.get(secondIndex);
                                            if (secondPicked != null) {
                                                archive.getAdList("9499").add(secondPicked);
                                            }
                                        }
                                    }
                                }
                                // The count is of sections, not ads: two sections holding ten ads
                                // give 2.
                                int sectionCount = archive.getSectionCount();
                                if (sectionCount > 0) {
                                    if (sectionType == SectionType.A_SECTION) {
                                        // sortByEnd true sorts every section with
                                        // sortAllSectionsByEnd; false calls sortAllSections(true).
                                        if (sortByEnd) {
                                            archive.sortAllSectionsByEnd();
                                            if (AdConfig.debug) {
                                                message = "ADList sort by \ucd5c\uadfc\uc21c";
                                                Log.i("ZalriLia", message);
                                            }
                                        } else {
                                            archive.sortAllSections(true);
                                            if (AdConfig.debug) {
                                                message = "ADList sort by \uc6b0\uc120\uc21c\uc704\uc21c";
                                                Log.i("ZalriLia", message);
                                            }
                                        }
                                    } else if (sectionType == SectionType.A_RAN_SEC) {
                                        archive.sortAds(true, shuffleAds);
                                    }
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "ADList size = " + sectionCount);
                                    }
                                    // adLoaded is true only when at least one section was filed.
                                    // showAds checks it before reading any list.
                                    adLoaded = true;
                                } else {
                                    adLoaded = false;
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "ADList size 0");
                                    }
                                }
                                if (archive != null) {
                                    // Stored in the shared archive, so an AdView created later
                                    // starts with the same loaded state through initArchive.
                                    archive.setLoaded(adLoaded);
                                }
                                if (listener != null) {
                                    listener.onAdListLoaded(sectionCount);
                                }
                            }
                            // Posted to the UI thread because this callback may run elsewhere and
                            // the loading layer is a view.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                }
                            });
                        }

                        @Override
                        public void onRequestEnd() {
                        }

                        @Override
                        public void onServiceEvent(final String message) {
                            // A service event only removes the loading layer. isLoading stays as
                            // it is, so it is cleared only by onError or onInfoList.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                }
                            });
                        }
                    });
                }
                // While a request is in flight, a toast is shown and no second request is sent.
                if (isLoading) {
                    Toast.makeText(context, "\uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean isAnyConnected = NetworkUtils.isAnyConnected(context);
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "network = " + isAnyConnected);
                }
                // Without network and with checkNetwork set, only the dialog is shown. Retrying is
                // left to the host through onRetry.
                if (checkNetwork && !isAnyConnected) {
                    showNetworkDialog();
                    return;
                }
                showLoadingView();
                server.startInfoRequest(store, packageName, false);
                // Set after the request is started. onError and onInfoList clear it again.
                isLoading = true;
            }
        });
    }

    /**
     * Adds the "not today" row below the ad container: a toggle button with a label to its right.
     * The choice is stored only when the ad is closed through the close area. autoDismiss is true
     * in auto-dismiss mode; otherwise clicks are recorded as clickType 99. adContainer must already
     * have its id, since the row is placed below it. Nothing is added while hidden is set.
     */
    private void addNotTodayLayout(ViewGroup viewGroup, final boolean autoDismiss) {
        if (!hidden) {
            todayButtonLayout = new RelativeLayout(context);
            viewGroup.addView(todayButtonLayout);
            // Each new row starts unchecked with no recorded click, so a choice on an earlier ad
            // is not carried over.
            todayChecked = false;
            clickType = 0;
            clickAdIndex = 0;
            Button button = new Button(context);
            int nextId = DeviceHelper.nextId();
            if (AdConfig.debug) {
                Log.i("ZalriLia", "setButtonID = " + nextId);
            }
            button.setId(nextId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle also reports onAdClick with the current ad before changing state.
                    if (listener != null) {
                        listener.onAdClick(currentAd);
                    }
                    if (currentAd != null) {
                        Button button = (Button) view;
                        // Kind 1 later sets the all-day "not today" flag in prefs, and kind 2
                        // records the ad index in historyStore. Outside auto-dismiss mode, 99 also
                        // records the index.
                        clickType = currentAd.getKind();
                        if (!autoDismiss) {
                            clickType = 99;
                        }
                        clickAdIndex = currentAd.getIndex();
                        // Each click flips the state. The custom style swaps the background
                        // resource; the default style swaps the button text.
                        if (!todayChecked) {
                            todayChecked = true;
                            if (customNotToday) {
                                button.setBackgroundResource(notTodayOnRes);
                            } else {
                                button.setText("\ub20c\ub9bc");
                            }
                        } else {
                            todayChecked = false;
                            if (customNotToday) {
                                button.setBackgroundResource(notTodayOffRes);
                            } else {
                                button.setText("\uc548 \ub20c\ub9bc");
                            }
                        }
                    }
                }
            });
            todayButtonLayout.setBackgroundColor(Color.parseColor("#e1e1e1"));
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // marginLeft and marginRight are already scaled by initSizes; they are cast to whole
            // pixels here.
            buttonParams.setMargins((int) marginLeft, 0, (int) marginRight, 0);
            // The custom style uses resource backgrounds and the scaled todayButtonWidth x
            // todayButtonHeight. The default style is a text button with its own wrapped size.
            if (customNotToday) {
                button.setBackgroundResource(notTodayOffRes);
                // A colour of 0 keeps the default grey row. The same rule applies to the label
                // colour below, so fully transparent black cannot be chosen.
                if (notTodayBgColor != 0) {
                    try {
                        todayButtonLayout.setBackgroundColor(notTodayBgColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                buttonParams.width = (int) todayButtonWidth;
                buttonParams.height = (int) todayButtonHeight;
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "sublayout_today_Button_width = " + todayButtonWidth + " sublayout_today_Button_height = " + todayButtonHeight);
                }
            } else {
                button.setTypeface(Typeface.DEFAULT);
                button.setText("\uc548 \ub20c\ub9bc");
                button.setTextColor(Color.parseColor("#000000"));
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayTextSize);
            }
            button.setLayoutParams(buttonParams);
            todayButtonLayout.addView(button);
            TextView textView = new TextView(context);
            textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayTextSize);
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText("\uc624\ub298\ub9cc \ubcf4\uc9c0 \uc54a\uae30");
            textView.setTypeface(Typeface.DEFAULT);
            if (customNotToday) {
                if (notTodayTextColor != 0) {
                    try {
                        textView.setTextColor(notTodayTextColor);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // A null or blank custom text keeps the default label.
                if (!(notTodayText == null || notTodayText.trim().equals(""))) {
                    textView.setText(notTodayText);
                }
            }
            RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            int id = button.getId();
            if (AdConfig.debug) {
                Log.i("ZalriLia", "getButtonID = " + id);
            }
            // The label sits right of the button, so the button id must be set before this.
            labelParams.addRule(RelativeLayout.RIGHT_OF, id);
            labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
            textView.setLayoutParams(labelParams);
            todayButtonLayout.addView(textView);
            // The row is adWidth wide and todayLayoutHeight high. resizeAdLayout later resets its
            // width to adWidth.
            RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams((int) adWidth, (int) todayLayoutHeight);
            todayButtonLayout.setLayoutParams(rowParams);
            // The rules are added after setLayoutParams but to the same params object, so they
            // apply at the next layout.
            rowParams.addRule(RelativeLayout.BELOW, adContainer.getId());
            rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
    }

    /**
     * Returns true only when a direct child with the tag was found and removed. dismissAdView
     * relies on this to decide whether to report a close.
     */
    private boolean removeViewByTag(ViewGroup viewGroup, int tag) {
        if (viewGroup == null) {
            return false;
        }
        View view = findViewByTag(viewGroup, tag);
        if (view != null) {
            viewGroup.removeView(view);
            if (AdConfig.debug) {
                Log.i("ZalriLia", "removeADLayout remove view");
            }
            return true;
        }
        return false;
    }

    /**
     * Looks only at direct children, not deeper descendants. Returns the last child whose Integer
     * tag equals the given one, or null for a null group or when nothing matches.
     */
    private View findViewByTag(ViewGroup viewGroup, int tag) {
        View foundView = null;
        if (viewGroup == null) {
            return null;
        }
        int childCount = viewGroup.getChildCount();
        if (childCount > 0) {
            for (int index = 0; index < childCount; index++) {
                View childView;
                try {
                    childView = viewGroup.getChildAt(index);
                } catch (Exception e) {
                    e.printStackTrace();
                    childView = null;
                }
                if (childView != null) {
                    Object childTag;
                    try {
                        childTag = childView.getTag();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        childTag = null;
                    }
                    // Children without a tag, or with a tag that is not an Integer, are ignored.
                    if (childTag != null && (childTag instanceof Integer)) {
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "checkHaveView viewTag =  " + childTag.toString());
                        }
                        // The loop does not stop at a match, so when several children carry the
                        // tag the last one is returned.
                        if ((Integer) childTag == tag) {
                            if (AdConfig.debug) {
                                Log.i("ZalriLia", "checkHaveView i have view");
                            }
                            foundView = childView;
                        }
                    }
                }
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "checkHaveView for i = " + index);
                }
            }
        }
        return foundView;
    }

    /**
     * Builds the full-screen overlay for one ad and swaps it in place of any previous one. It then
     * starts the countdown for timer ads, reports the impression, and calls onAdShown. Nothing
     * happens without a root view.
     */
    private void showAdLayout(boolean touchable, AdConfig.Opacity opacity, AdConfig.AdType type, String imagePath, AdInfo adInfo) {
        if (rootView != null) {
            adLayout = new RelativeLayout(context);
            adLayout.setTag(adLayoutTag);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adLayout.setLayoutParams(layoutParams);
            // e_t100 gives a transparent overlay and e_t0 a black one; e_t50 and e_t80 give the
            // half and 80% dark colours. Any other value leaves the layout without a background.
            if (opacity == AdConfig.Opacity.e_t100) {
                adLayout.setBackgroundColor(Color.parseColor(transparentColor));
            } else if (opacity == AdConfig.Opacity.e_t50) {
                adLayout.setBackgroundColor(Color.parseColor(halfOverlayColor));
            } else if (opacity == AdConfig.Opacity.e_t0) {
                adLayout.setBackgroundColor(Color.parseColor(blackColor));
            } else if (opacity == AdConfig.Opacity.e_t80) {
                adLayout.setBackgroundColor(Color.parseColor(darkOverlayColor));
            }
            if (AdConfig.debug) {
                Log.i("ZalriLia", "showADLayout touchable is " + touchable);
            }
            // A non-touchable overlay consumes every touch so the app beneath stays blocked. A
            // touchable one closes the ad on any touch outside the image.
            if (!touchable) {
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "showADLayout is not touchable");
                }
                adLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            } else {
                adLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        dismissAdView(false);
                        return true;
                    }
                });
            }
            // A 16:2 banner replaces either listener with one that consumes nothing, so touches
            // outside the banner are not taken by the overlay.
            if (type == AdConfig.AdType.e_rectangle_16_2) {
                adLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return false;
                    }
                });
            }
            // The content is built before the overlay is attached, so the overlay appears
            // complete.
            addAdView(type, adLayout, imagePath, adInfo);
            // Removes an older overlay first, so at most one child carries adLayoutTag.
            if (findViewByTag(rootView, adLayoutTag) != null) {
                removeViewByTag(rootView, adLayoutTag);
            }
            rootView.addView(adLayout);
            int index = adInfo.getIndex();
            int adId = adInfo.getAdId();
            if (AdConfig.debug) {
                Log.i("ZalriLia", "\uad11\uace0\ub97c \ubcf4\uc785\ub2c8\ub2e4. adindex = " + index);
            }
            // This method runs on the UI thread, so these runOnUiThread calls run at once. The
            // visibility is therefore set before startTimer starts counting.
            if (hasTimer) {
                if (timerHidden) {
                    timerHidden = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerText.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timerText.setVisibility(View.VISIBLE);
                        }
                    });
                }
                startTimer();
            }
            try {
                // Sends the impression with the ad id and index through a separate server manager.
                // A failure is only logged and does not stop the ad from showing.
                reportImpression(adId, index);
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "Log \uad11\uace0 \uc694\uccad\ud588\uc74c a=" + index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onAdShown(adInfo);
            }
        }
    }

    /**
     * Fills the overlay with the image container, close area and, per style, either the timer text
     * or the "not today" row. adStyle must already be set by applyAdType because resizeAdLayout
     * reads it.
     */
    private void addAdView(AdConfig.AdType adType, ViewGroup viewGroup, String imagePath, final AdInfo adInfo) {
        adContainer = new RelativeLayout(context);
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image comes from the archive by the path that the loader reported on success.
        imageView.setImageDrawable(archive.getImage(imagePath));
        adContainer.addView(imageView);
        // An image click reports the click and calls onAdTouch. A link equal to customClickUrl
        // stops there; otherwise, unless disableBrowser is set, the link opens through an
        // ACTION_VIEW intent, and a failure goes to onClickError.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String linkUrl = adInfo.getLinkUrl();
                int index = adInfo.getIndex();
                int adId = adInfo.getAdId();
                if (server != null) {
                    try {
                        reportClick(adId, index);
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "Log \ud074\ub9ad \uc694\uccad\ud588\uc74c a=" + index);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onAdTouch(adInfo);
                }
                if (linkUrl != null) {
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", "url!=null");
                    }
                    if (linkUrl.equals(customClickUrl)) {
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "customClick");
                        }
                        return;
                    }
                }
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "intent = " + linkUrl);
                }
                if (!disableBrowser) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(linkUrl));
                        context.startActivity(intent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        String message;
                        try {
                            message = e2.getMessage();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            message = null;
                        }
                        if (AdConfig.debug) {
                            Log.e("ZalriLia", "error = " + message);
                        }
                        if (listener != null) {
                            listener.onClickError(message);
                        }
                    }
                }
            }
        });
        // Both views need ids because the close area, timer text and "not today" row are placed by
        // rules that name them. Below API 17 the ids come from DeviceHelper.nextId; from API 17
        // on, View.generateViewId supplies them.
        if (Build.VERSION.SDK_INT < 17) {
            try {
                imageView.setId(DeviceHelper.nextId());
                adContainer.setId(DeviceHelper.nextId());
            } catch (Exception e2) {
                e2.printStackTrace();
                String message;
                try {
                    message = e2.getMessage();
                } catch (Exception e3) {
                    e3.printStackTrace();
                    message = null;
                }
                if (AdConfig.debug) {
                    Log.e("ZalriLia", "under api 17 generateViewId msg = " + message);
                }
            }
        } else {
            try {
                imageView.setId(View.generateViewId());
                adContainer.setId(View.generateViewId());
            } catch (Exception e2) {
                e2.printStackTrace();
                String message;
                try {
                    message = e2.getMessage();
                } catch (Exception e3) {
                    e3.printStackTrace();
                    message = null;
                }
                if (AdConfig.debug) {
                    Log.e("ZalriLia", "above api 17 generateViewId msg = " + message);
                }
            }
        }
        // Sizes the container for the current style before it is added. In the install and 4:3
        // styles the "not today" row does not exist yet here, so only the container is sized.
        resizeAdLayout();
        viewGroup.addView(adContainer);
        // Timer text is built only for timer ads, and starts with the full timerSeconds count.
        if (hasTimer) {
            timerText = new TextView(context);
            timerText.setBackgroundColor(Color.parseColor("#ffffff"));
            timerText.setPadding(4, 4, 4, 4);
            String format = String.format(Locale.KOREAN, countdownFormat, timerSeconds);
            timerText.setText(format);
            timerText.setTypeface(Typeface.DEFAULT);
            timerText.setTextColor(Color.BLACK);
            timerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timerTextSize);
        }
        // Static state: a non-positive resource switches the custom button off for every later ad,
        // not just this one.
        if (customCloseButton && customCloseButtonRes <= 0) {
            customCloseButton = false;
        }
        // The visible button is closeWidth x closeHeight, while the clickable area around it is
        // larger.
        closeButton = new Button(context);
        closeButton.setLayoutParams(new RelativeLayout.LayoutParams((int) closeWidth, (int) closeHeight));
        if (customCloseButton) {
            closeButton.setBackgroundResource(customCloseButtonRes);
            closeButton.setGravity(Gravity.CENTER);
            if (AdConfig.debug) {
                Log.i("ZalriLia", "adCustom_xButton");
            }
        } else {
            closeButton.setText("X");
            closeButton.setPadding(0, 0, 0, 0);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setTextColor(Color.parseColor("#ffffff"));
            closeButton.setBackgroundColor(Color.parseColor("#40000000"));
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTextSize);
            closeButton.setTypeface(Typeface.DEFAULT_BOLD);
            if (AdConfig.debug) {
                Log.i("ZalriLia", "no adCustom_xButton");
            }
        }
        // The clickable area is the button plus padding on each side. At scale 3 on a portrait
        // phone, closeWidth is 23 x 3 + 5 = 74 and each padding is 21, so the area is 116 x 116
        // px.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(((int) closeWidth) + ((int) paddingLeft) + ((int) paddingRight), ((int) closeHeight) + ((int) paddingTop) + ((int) paddingBottom));
        closeLayout = new RelativeLayout(context);
        closeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        closeLayout.addView(closeButton);
        RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        closeButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        closeButton.setLayoutParams(closeButtonParams);
        // The button is not clickable, so a tap on it reaches closeLayout's click listener.
        closeButton.setClickable(false);
        int id = imageView.getId();
        if (AdConfig.debug) {
            Log.i("ZalriLia", "sub_layout id = " + id);
        }
        // Install style: grey container with padding, the dark overlay unless transparentOverlay
        // is set, and the close area over the image.
        if (adType == AdConfig.AdType.e_install) {
            adContainer.setBackgroundColor(Color.parseColor("#e1e1e1"));
            if (adLayout != null && !transparentOverlay) {
                adLayout.setBackgroundColor(Color.parseColor(darkOverlayColor));
            }
            adContainer.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
            adContainer.addView(closeLayout);
            // ALIGN_TOP, together with ALIGN_RIGHT added below, both against the image id, puts
            // the close area in the image's top-right corner.
            closeParams.addRule(RelativeLayout.ALIGN_TOP, id);
            // In auto-dismiss or "not today" mode the row takes the place of the timer text; the
            // countdown still runs, but its text view is not attached.
            if (todayFiltered || autoDismissActive) {
                addNotTodayLayout(viewGroup, autoDismissActive);
            } else if (hasTimer && timerText != null) {
                viewGroup.addView(timerText);
                RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                timerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                timerParams.addRule(RelativeLayout.BELOW, adContainer.getId());
                timerText.setLayoutParams(timerParams);
            }
        } else if (adType == AdConfig.AdType.e_rectangle_16_2) {
            // 16:2 style: black container without padding, and a transparent overlay unless
            // transparentOverlay is set.
            adContainer.setBackgroundColor(Color.parseColor("#000000"));
            if (adLayout != null && !transparentOverlay) {
                adLayout.setBackgroundColor(Color.parseColor(transparentColor));
            }
            adContainer.setPadding(0, 0, 0, 0);
            adContainer.addView(closeLayout);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, id);
            if (hasTimer && timerText != null) {
                viewGroup.addView(timerText);
                RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The banner's timer text sits at the right edge, directly above the banner.
                timerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                id = adContainer.getId();
                timerParams.addRule(RelativeLayout.ABOVE, id);
                timerText.setLayoutParams(timerParams);
            }
        } else {
            // Any other style, including 4:3, is laid out like the install style.
            adContainer.setBackgroundColor(Color.parseColor("#e1e1e1"));
            if (adLayout != null && !transparentOverlay) {
                adLayout.setBackgroundColor(Color.parseColor(darkOverlayColor));
            }
            adContainer.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
            adContainer.addView(closeLayout);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, id);
            if (todayFiltered || autoDismissActive) {
                addNotTodayLayout(viewGroup, autoDismissActive);
            } else if (hasTimer && timerText != null) {
                viewGroup.addView(timerText);
                RelativeLayout.LayoutParams timerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                timerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                timerParams.addRule(RelativeLayout.BELOW, adContainer.getId());
                timerText.setLayoutParams(timerParams);
            }
        }
        closeParams.addRule(RelativeLayout.ALIGN_RIGHT, id);
        // A close tap first reports onClose and removes the ad through dismissAdView(false), then
        // stores a checked "not today" choice according to clickType. Leaving the ad any other way
        // stores nothing.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
                dismissAdView(false);
                if (todayChecked) {
                    if (clickType == 1) {
                        if (prefs != null) {
                            prefs.setNotToday(true);
                        }
                    } else if (clickType == 2) {
                        if (historyStore != null) {
                            historyStore.recordAd(clickAdIndex);
                        }
                    } else if (clickType == 99 && historyStore != null) {
                        historyStore.recordAd(clickAdIndex);
                    }
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", "\uc624\ub298\ub9cc \ubcf4\uc9c0 \uc54a\uae30 \ub370\uc774\ud130 \uc800\uc7a5 \uc644\ub8cc");
                    }
                }
            }
        });
        closeLayout.setLayoutParams(closeParams);
        // The second check below decides the final visibility. hidden or a false closeVisible
        // hides the close area, so timer ads have none.
        if (closeVisible) {
            closeLayout.setVisibility(View.VISIBLE);
        } else {
            closeLayout.setVisibility(View.GONE);
        }
        if (hidden || !closeVisible) {
            closeLayout.setVisibility(View.GONE);
        } else {
            closeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the run after the current ad without counting it as a user close. The overlay itself
     * stays until it is dismissed.
     */
    private void requestStop() {
        try {
            closeByUser = false;
            stopRequested = true;
            notifyNextAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the server's type number: 1 is the install style, 3 is 16:2, and 2 or any other value
     * is 4:3. Only type 1 sets typeIsInstall, which the package listener checks before acting.
     */
    private void applyAdType(int type) {
        if (type == 1) {
            adStyle = AdConfig.AdType.e_install;
            typeIsInstall = true;
            if (AdConfig.debug) {
                Log.i("ZalriLia", "\uc778\uc2a4\ud1a8 \ud615\ud0dc\uc758 \uad11\uace0 typeIsInstall=" + typeIsInstall);
            }
            return;
        }
        String message;
        if (type == 2) {
            adStyle = AdConfig.AdType.e_rectangle_4_3;
            if (AdConfig.debug) {
                message = "4:3 \ud615\ud0dc\uc758 \uad11\uace0 ";
                Log.i("ZalriLia", message);
            }
        } else if (type == 3) {
            adStyle = AdConfig.AdType.e_rectangle_16_2;
            if (AdConfig.debug) {
                message = "16:2 \ud615\ud0dc\uc758 \uad11\uace0";
                Log.i("ZalriLia", message);
            }
        } else {
            adStyle = AdConfig.AdType.e_rectangle_4_3;
            if (AdConfig.debug) {
                message = "else 4:3 \ud615\ud0dc\uc758 \uad11\uace0";
                Log.i("ZalriLia", message);
            }
        }
        typeIsInstall = false;
    }

    /**
     * Sizes start from base units for a portrait phone. They are divided by 1.6 in landscape,
     * multiplied by 0.8 on tablets, and then multiplied by the density multiplier. Float sizes are
     * cast to whole pixels when applied; the text sizes are truncated at each step.
     */
    private void initSizes() {
        float multiplier = AdConfig.scale;
        adWidth = 310.0f;
        adHeight = 359.0f;
        padding = 1.0f;
        baseWidth = 310.0f;
        baseHeight = 359.0f;
        timerTextSize = 13.0f;
        closeExtra = 5.0f;
        closeWidth = 23.0f;
        closeHeight = 23.0f;
        paddingTop = 7.0f;
        paddingBottom = 7.0f;
        paddingLeft = 7.0f;
        paddingRight = 7.0f;
        marginLeft = 11.5f;
        marginRight = 7.0f;
        closeTextSize = 16;
        todayLayoutHeight = 43.0f;
        todayButtonWidth = 23.0f;
        todayButtonHeight = 23.0f;
        todayTextSize = 13;
        // Landscape example: 310 x 359 becomes 193.75 x 224.375 before density scaling. The close
        // button, paddings and margins are not divided.
        if (!portrait) {
            adWidth /= 1.6f;
            adHeight /= 1.6f;
            baseWidth /= 1.6f;
            baseHeight /= 1.6f;
            todayLayoutHeight /= 1.6f;
            todayButtonWidth /= 1.6f;
            todayButtonHeight /= 1.6f;
            closeTextSize = (int) (closeTextSize / 1.6f);
            todayTextSize = (int) (todayTextSize / 1.6f);
        }
        Log.i("ZalriLia", "\uccb4\ud06c \uc6d0\ud22c ZalriLiaEnv.INFO_DEVICE_DENSITY = " + AdConfig.scale);
        // Tablets switch the multiplier to AdConfig.ratio and shrink the sizes by a further 0.8. A
        // landscape tablet therefore starts from 310 / 1.6 x 0.8 = 155.
        if (DeviceHelper.isTablet(context)) {
            multiplier = AdConfig.ratio;
            Log.i("ZalriLia", "\uccb4\ud06c \uc6d0\ud22c \uc774\uac74 \ud0dc\ube14\ub9bf\uc774\ub2e4! density = " + multiplier);
            adWidth *= 0.8f;
            adHeight *= 0.8f;
            baseWidth *= 0.8f;
            baseHeight *= 0.8f;
            todayLayoutHeight *= 0.8f;
            todayButtonWidth *= 0.8f;
            todayButtonHeight *= 0.8f;
            closeTextSize = (int) (closeTextSize * 0.8f);
            todayTextSize = (int) (todayTextSize * 0.8f);
        } else {
            Log.i("ZalriLia", "\uccb4\ud06c \uc6d0\ud22c \uc774\uac74 \ud3f0\uc774\ub2e4.! density = " + multiplier);
        }
        // If ratio is not positive, the display density is used instead. If that is not positive
        // either, no scaling happens and sizes stay in base units.
        if (multiplier <= 0.0f) {
            multiplier = AdConfig.scale;
        }
        if (multiplier > 0.0f) {
            // A density of exactly 1.0 is replaced by 2.8, even on a tablet where ratio was
            // chosen. Example at scale 3.0 on a portrait phone: adWidth 930 and adHeight 1077.
            if (AdConfig.scale == 1.0f) {
                multiplier = 2.8f;
            }
            adWidth *= multiplier;
            adHeight *= multiplier;
            baseWidth *= multiplier;
            baseHeight *= multiplier;
            closeWidth *= multiplier;
            closeHeight *= multiplier;
            paddingTop *= multiplier;
            paddingBottom *= multiplier;
            paddingLeft *= multiplier;
            paddingRight *= multiplier;
            marginLeft *= multiplier;
            marginRight *= multiplier;
            todayLayoutHeight *= multiplier;
            todayButtonWidth *= multiplier;
            todayButtonHeight *= multiplier;
            padding *= multiplier;
            // Text sizes are truncated: 16 at scale 2.75 gives 44.
            closeTextSize = (int) (closeTextSize * multiplier);
            todayTextSize = (int) (todayTextSize * multiplier);
        }
        // closeExtra is added after scaling and is itself unscaled, so at scale 3 the button is 23
        // x 3 + 5 = 74 px.
        closeWidth += closeExtra;
        closeHeight += closeExtra;
    }

    /**
     * Fills the static AdConfig.scale, deviceWidth and deviceHeight only when they are still 0, so
     * the first AdView wins until destroy resets them. portrait is refreshed on every call.
     */
    private void initDisplayMetrics(Context context) {
        StringBuilder sb;
        String prefix;
        if (context != null) {
            Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                defaultDisplay.getMetrics(displayMetrics);
                // A scale already set, whether by an earlier instance or from outside, is kept.
                if (AdConfig.scale == 0.0f) {
                    AdConfig.scale = displayMetrics.density;
                }
                int densityDpi = displayMetrics.densityDpi;
                float scaledDensity = displayMetrics.scaledDensity;
                // Once deviceWidth has been set, later instances only log the stored values.
                if (AdConfig.deviceWidth == 0) {
                    int widthPixels = displayMetrics.widthPixels;
                    int heightPixels = displayMetrics.heightPixels;
                    // deviceWidth always receives the shorter side and deviceHeight the longer,
                    // whatever the current rotation. 1080 x 2340 and 2340 x 1080 both give
                    // deviceWidth 1080 and deviceHeight 2340.
                    if (widthPixels > heightPixels) {
                        AdConfig.deviceHeight = widthPixels;
                        AdConfig.deviceWidth = heightPixels;
                        Log.i("ZalriLia", "ZalriLiaEnv.INFO_DEVICE_WIDTH > ZalriLiaEnv.INFO_DEVICE_HEIGHT");
                    } else {
                        AdConfig.deviceWidth = widthPixels;
                        AdConfig.deviceHeight = heightPixels;
                        Log.i("ZalriLia", "ZalriLiaEnv.INFO_DEVICE_WIDTH <= ZalriLiaEnv.INFO_DEVICE_HEIGHT");
                    }
                    sb = new StringBuilder();
                    prefix = "\ub514\ubc14\uc774\uc2a4 \uac12 \uc138\ud305. \ucd08\uae30 \uac12 \uc138\ud305. ZalriLiaEnv.INFO_DEVICE_WIDTH = ";
                } else {
                    sb = new StringBuilder();
                    prefix = "\ub514\ubc14\uc774\uc2a4 \uac12 \uc138\ud305. \uc774\ubbf8 \uac12\uc774 \uc788\uc74c. ZalriLiaEnv.INFO_DEVICE_WIDTH = ";
                }
                sb.append(prefix);
                sb.append(AdConfig.deviceWidth);
                sb.append(" ZalriLiaEnv.INFO_DEVICE_HEIGHT = ");
                sb.append(AdConfig.deviceHeight);
                Log.i("ZalriLia", sb.toString());
                if (AdConfig.debug) {
                    Log.i("ZalriLia", String.format(Locale.KOREAN, "density = %f, densityDpi = %d,  scaledDensity = %f, INFO_DEVICE_WIDTH = %d, ZalriLiaEnv.INFO_DEVICE_HEIGHT = %d", AdConfig.scale, densityDpi, scaledDensity, AdConfig.deviceWidth, AdConfig.deviceHeight));
                }
            }
            Resources resources = context.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    // Any orientation but portrait, including undefined, counts as landscape.
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        this.portrait = true;
                    } else {
                        this.portrait = false;
                    }
                }
            }
        }
    }

    /**
     * 16:2 banners span the full width at the bottom, with their height from
     * DeviceHelper.getBannerHeight; if that throws, the height stays 0. Other styles are centred
     * at adWidth x adHeight, and an existing "not today" row is widened to match.
     */
    private void resizeAdLayout() {
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout layoutContainer;
        if (adContainer != null) {
            if (adStyle == AdConfig.AdType.e_install) {
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) adWidth, (int) adHeight);
                containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                adContainer.setLayoutParams(containerParams);
                // The container is sized first, so returning early here still leaves it sized
                // correctly when no row exists.
                if (todayButtonLayout == null) {
                    return;
                }
                layoutParams = (RelativeLayout.LayoutParams) todayButtonLayout.getLayoutParams();
                if (layoutParams == null) {
                    return;
                }
                layoutParams.width = (int) adWidth;
                layoutContainer = todayButtonLayout;
            } else if (adStyle == AdConfig.AdType.e_rectangle_16_2) {
                // The banner height comes from DeviceHelper for the current orientation. The width
                // is MATCH_PARENT, and ALIGN_PARENT_BOTTOM keeps the banner at the bottom of the
                // overlay.
                float bannerHeight = 0.0f;
                try {
                    bannerHeight = DeviceHelper.getBannerHeight(this.portrait);
                    String message = String.format(Locale.KOREAN, "e_rectangle_16_2 w = %d h = %f", AdConfig.deviceWidth, bannerHeight);
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) bannerHeight);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutContainer = adContainer;
            } else {
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int) adWidth, (int) adHeight);
                containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                adContainer.setLayoutParams(containerParams);
                if (todayButtonLayout == null) {
                    return;
                }
                layoutParams = (RelativeLayout.LayoutParams) todayButtonLayout.getLayoutParams();
                if (layoutParams == null) {
                    return;
                }
                layoutParams.width = (int) adWidth;
                layoutContainer = todayButtonLayout;
            }
            layoutContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so the user must pick one of the
     * two buttons. Both buttons only close the dialog and report onCancel or onRetry; retrying is
     * left to the host.
     */
    private void showNetworkDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("\uc54c\ub9bc");
                builder.setMessage("\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0\uc774 \uc6d0\ud65c\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
                builder.setCancelable(false);
                builder.setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
                builder.setPositiveButton("\uc7ac\uc2dc\ub3c4", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (listener != null) {
                            listener.onRetry();
                        }
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * The listener acts only when a host listener is set and the current ad is install style. It
     * trims the source package, checks whether it is installed, updates the install flags, and
     * reports onPackageCheck with the untrimmed name.
     */
    private void initPackageReceiver() {
        Log.i("ZalriLia", " initZalriLiaPackageReceiver \ud638\ucd9c \ub428.");
        packageReceiver = new PackageReceiver();
        Log.i("ZalriLia", "\ub4f1\ub85d \ub420 jmInfoPackageReceiver = " + packageReceiver);
        packageListener = new PackageListener() {
            @Override
            public void onPackageChanged(String action, AdItem adItem) {
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "\ud328\ud0a4\uc9c0 \uccb4\ud06c \ub9ac\uc2dc\ubc84\uc548\uc5d0 \ub9ac\uc2dc\ubc84 \ub3d9\uc791 \ud568.");
                }
                if (AdConfig.debug) {
                    String packageName = null;
                    String sourcePackage;
                    if (adItem != null) {
                        packageName = adItem.getPackageName();
                        sourcePackage = adItem.getSourcePackage();
                    } else {
                        sourcePackage = null;
                    }
                    Log.i("ZalriLia", "packageChange pn = " + packageName + " pi = " + sourcePackage + "\ntypeIsInstall = " + typeIsInstall + " jmAdViewListener = " + String.valueOf(listener));
                }
                // typeIsInstall is set by the last applyAdType call, so broadcasts arriving while
                // a non-install ad is shown are ignored.
                if (listener != null && typeIsInstall) {
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", "\ud328\ud0a4\uc9c0 \uccb4\ud06c \ub9ac\uc2dc\ubc84 \ub3d9\uc791. typeIsInstall is true");
                    }
                    String sourcePackage = adItem.getSourcePackage();
                    if (sourcePackage != null) {
                        try {
                            sourcePackage = sourcePackage.trim();
                            if (AdConfig.debug) {
                                Log.i("ZalriLia", "\ud328\ud0a4\uc9c0 \uc774\ub984\uc740 " + sourcePackage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ZalriLia", "\ud328\ud0a4\uc9c0 \uc774\ub984 trim()\uc2e4\ud328.");
                        }
                    }
                    // A null or blank source package is skipped, so no install check and no
                    // callback happen.
                    if (sourcePackage != null && !sourcePackage.equals("")) {
                        boolean installed = false;
                        try {
                            installed = DeviceHelper.isPackageInstalled(context, sourcePackage);
                            if (AdConfig.debug) {
                                Log.i("ZalriLia", "\uc778\uc2a4\ud1a8 \ub418\uc5c8\ub294\uc9c0 \uccb4\ud06c \ub418\uc5c8\ub098? check = " + installed);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Log.e("ZalriLia", "\uc778\uc2a4\ud1a8 \uccb4\ud06c \uc5d0\ub7ec." + installed);
                        }
                        String sourcePackage2 = adItem.getSourcePackage();
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "\ud655\uc778 BroadCast isAppName = " + sourcePackage2);
                        }
                        // Installed shows the install toast once; not installed resets the flags
                        // so a later install can show it again.
                        if (installed) {
                            markInstalled();
                        } else {
                            clearInstalled();
                        }
                        listener.onPackageCheck(installed, sourcePackage2);
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "\ub3d9\uc791 \ub428. packageChange check= " + installed + " isAppN = " + sourcePackage2);
                        }
                    } else if (AdConfig.debug) {
                        Log.i("ZalriLia", "checkPackage \uac00 null\uc774\uac70\ub098 \uac12\uc774 \uc5c6\uc5b4\uc11c \ub3d9\uc791 \ud558\uc9c0 \uc54a\uc74c.");
                    }
                }
            }
        };
        startReceiver(context);
    }

    private void startReceiver(Context context) {
        if (AdConfig.debug) {
            Log.i("ZalriLia", "initZalriLia \ud655\uc778!!!!!!!!!!!!!!!");
        }
        registerReceiver(context);
        Log.i("ZalriLia", "\ub9ac\uc2dc\ubc84 \ub4f1\ub85d \ub428.");
    }

    /**
     * Listens for package added and removed broadcasts. Those broadcasts carry package: URIs, so
     * the "package" data scheme is needed for the filter to match. A failed registration is only
     * logged.
     */
    private void registerReceiver(Context context) {
        Log.i("ZalriLia", "registerReceiver called");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        if (packageReceiver != null) {
            packageReceiver.setListener(packageListener);
        }
        try {
            context.registerReceiver(packageReceiver, intentFilter);
            Log.i("ZalriLia", "registerReceiver success!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("ZalriLia", "registerReceiver - \uc778\uc2a4\ud1a8\uacfc \uc0ad\uc81c\uc5d0 \ub300\ud55c \uac83 \ub4f1\ub85d.");
    }

    /**
     * A failure, such as the receiver not being registered, is logged and swallowed, so destroyAd
     * can be called more than once.
     */
    private void unregisterReceiver(Context context) {
        if (packageReceiver == null) {
            return;
        }
        try {
            if (AdConfig.debug) {
                Log.i("ZalriLia", "\ub4f1\ub85d \ud574\uc81c  zalriLiaPackageReceiver = " + packageReceiver);
            }
            context.unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            if (AdConfig.debug) {
                Log.e("ZalriLia", "unRegisterReceiver faild");
            }
        }
        if (AdConfig.debug) {
            Log.i("ZalriLia", "unRegisterReceiver  - install or remove");
        }
    }

    // Picks an ad index weighted by each ad's probability
    private int pickRandomIndex(String section) {
        if (AdConfig.debug) {
            Log.i("ZalriLia", "getRandomNum start");
        }
        // Each ad index goes into the pool once per unit of its probability, so a uniform draw
        // from the pool follows the weights.
        ArrayList<Integer> pool = new ArrayList<>();
        if (AdConfig.debug) {
            Log.i("ZalriLia", "getRandomNum new arrNumber ");
        }
        ArrayList<Integer> weights = new ArrayList<>();
        if (AdConfig.debug) {
            Log.i("ZalriLia", "getRandomNum new arrProbability ");
        }
        ArrayList<AdInfo> adList = archive.getAdList(section);
        if (AdConfig.debug) {
            Log.i("ZalriLia", "getRandomNum new ArrayList<BeanZalriLiaList> ");
        }
        int picked = 0;
        // A missing or empty list, or one without a positive weight, returns 0. Callers check that
        // the list is non-empty before using the result as a position.
        if (adList != null) {
            int size = adList.size();
            if (size > 0) {
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "getRandomNum ArrayList<BeanZalriLiaList> size = " + size);
                }
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "getRandomNum arrayList not null");
                }
                for (int index = 0; index < size; index++) {
                    int probability = adList.get(index).getProbability();
                    // Ads with zero or negative probability get no pool entries and cannot be
                    // drawn.
                    if (probability > 0) {
                        weights.add(probability);
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "getRandomNum addProbability = " + probability + "\n i=" + index);
                        }
                        // Example: probabilities 50 and 150 give a pool of 200 entries, 50 of them
                        // index 0 and 150 index 1, so index 0 comes up one time in four.
                        for (int n = 0; n < probability; n++) {
                            pool.add(index);
                        }
                    }
                }
                if (weights.isEmpty()) {
                    return 0;
                }
                float minN = Collections.min(weights);
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "getRandomNum minN  = " + minN);
                }
                // drawCount is 500 divided by the smallest weight: a minimum of 50 gives 5 / 0.5 =
                // 10 draws.
                int drawCount = (int) (5.0f / (minN / 100.0f));
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "getRandomNum valN  = " + drawCount);
                }
                Random random = new Random();
                int poolSize = pool.size();
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "getRandomNum randomNumSize  = " + poolSize);
                }
                // A smallest weight above 500, such as 600, gives 5 / 6, which casts to 0, so no
                // draw happens and the result stays 0.
                if (drawCount > 0) {
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", "getRandomNum valN >0 ");
                    }
                    int draw = 0;
                    for (int n = 0; n < drawCount; n++) {
                        // Each draw is independent from the same pool and only the last value is
                        // kept, so the result follows the weights just as a single draw would.
                        draw = pool.get(random.nextInt(poolSize));
                    }
                    picked = draw;
                }
                if (AdConfig.debug) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("getRandomNum \uad11\uace0\uc758 \uac2f\uc218 = ");
                    sb.append(size);
                    sb.append(" \uc5f0\uc0b0(n) = ");
                    sb.append(minN);
                    sb.append(" value = ");
                    sb.append(picked);
                    Log.i("ZalriLia", sb.toString());
                }
            }
        }
        if (AdConfig.debug) {
            Log.i("ZalriLia", "getRandomNum = " + picked + "    total = " + this.adCount);
        }
        return picked;
    }

    /**
     * Uses the Activity's decor view as the root, so the ad overlay covers the whole window,
     * including the area behind system bars.
     */
    private void findActivity(Context context) {
        if (context instanceof Activity) {
            activity = (Activity) context;
            View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof ViewGroup) {
                rootView = (ViewGroup) decorView;
            }
        }
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Close button and timer are exclusive. closeShown true shows the close button with no
     * countdown; false runs the countdown with no close button.
     */
    private void setTimerMode(boolean closeShown) {
        closeVisible = closeShown;
        hasTimer = !closeShown;
    }

    /**
     * A null type is ignored. The type matters at the next loadAdList, where onInfoList reads it
     * to choose the keys.
     */
    public void setSectionType(SectionType sectionType) {
        if (sectionType == null) {
            if (AdConfig.debug) {
                Log.i("ZalriLia", "setZalriLiaADType zalriLiaADType is null");
            }
            return;
        }
        this.sectionType = sectionType;
        if (AdConfig.debug) {
            Log.i("ZalriLia", "setZalriLiaADType zalriLiaADType is = " + sectionType);
        }
    }

    /**
     * Starts a worker thread that shows the ads of section one after another, waiting for each to
     * close. For maxCount, -1 shows all, 0 shows none and a positive value caps the count.
     * showCloseButton decides the close button when the ad has no xButton value. Refused with a
     * toast while a run is active or a countdown is still finishing.
     */
    public void showAds(final String section, final int maxCount, final boolean showCloseButton) {
        // The random flag is read and cleared before the worker starts, so it applies to this run
        // only.
        final boolean randomRun = this.randomMode;
        if (AdConfig.debug) {
            Log.i("ZalriLia", "first boolean ad_random_boo = " + this.randomMode + " randomBoo = " + randomRun);
        }
        this.randomMode = false;
        if (AdConfig.debug) {
            Log.i("ZalriLia", "second boolean ad_random_boo = " + this.randomMode + " randomBoo = " + randomRun);
        }
        // A call while a run is active only shows a toast, as the last branch below does.
        if (!this.isShowing) {
            // A countdown whose ad the user closed is still finishing. Starting now could mix its
            // end-of-run report with the new run.
            if (this.dismissRequested) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "\uad11\uace0 \uc4f0\ub808\ub4dc \uc885\ub8cc \ub300\uae30 \uc911\uc785\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", "ShowAD Thread is Start");
                    }
                    // Without a loaded list, the toast appears at most once per process because
                    // loadFailToastShown is static; suppressErrorToast hides it entirely.
                    if (!adLoaded) {
                        isShowing = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!suppressErrorToast && !loadFailToastShown) {
                                    loadFailToastShown = true;
                                    Toast.makeText(context, "\ub370\uc774\ud130 \ub9ac\uc2a4\ud2b8\ub97c \uac00\uc838\uc624\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "ShowAD Thread is End");
                        }
                        return;
                    }
                    ArrayList<AdInfo> adList = archive.getAdList(section);
                    if (adList == null) {
                        isShowing = false;
                        if (listener != null) {
                            listener.onNoAd();
                        }
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "\uad11\uace0\uac00 \uc874\uc7ac \ud558\uc9c0 \uc54a\uc74c. arrayList==null");
                            Log.i("ZalriLia", "ShowAD Thread is End");
                        }
                        return;
                    }
                    int size = adList.size();
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", section + "\uc758 \uad11\uace0\uac00 \ub85c\ub4dc \ub428. \uc0ac\uc774\uc988\ub294 " + size);
                    }
                    // adCount is shared state, so it must be set before the loop and the position
                    // checks below read it.
                    adCount = size;
                    if (size <= 0) {
                        isShowing = false;
                        if (listener != null) {
                            listener.onNoAd();
                        }
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "\uad11\uace0\uac00 \uc874\uc7ac \ud558\uc9c0 \uc54a\uc74c. adArraySize<=0");
                            Log.i("ZalriLia", "ShowAD Thread is End");
                        }
                        return;
                    }
                    // maxCount example with 5 ads: 3 shows 3 and 7 shows 5. -1 or any other
                    // negative value shows all 5, and 0 shows none and reports onNoAd.
                    if (maxCount != -1) {
                        if (maxCount == 0) {
                            isShowing = false;
                            adCount = 0;
                            if (listener != null) {
                                listener.onNoAd();
                            }
                            if (AdConfig.debug) {
                                Log.i("ZalriLia", "\uac1c\ubc1c\uc790\uac00 \uad11\uace0\ub97c \ubcf4\uc5ec\uc8fc\uc9c0 \uc54a\uae30\ub97c \uc6d0\ud568.");
                                Log.i("ZalriLia", "ShowAD Thread is End");
                            }
                            return;
                        } else if (maxCount > 0 && adCount >= maxCount) {
                            adCount = maxCount;
                        }
                    }
                    currentSection = section;
                    // Each position either continues to the next, skipping the ad, or waits on
                    // lock until the ad closes or its image fails.
                    for (int position = 0; position < adCount; position++) {
                        if (AdConfig.debug) {
                            Log.i("ZalriLia", "\uad11\uace0 Thread for\ubb38 i = " + position + " size = " + adCount);
                        }
                        currentAd = adList.get(position);
                        if (currentAd != null) {
                            // In "not today" mode an ad is skipped when
                            // historyStore.isAdNotShownToday returns false for its index.
                            if (todayFiltered) {
                                if (historyStore != null && !historyStore.isAdNotShownToday(currentAd.getIndex())) {
                                    continue;
                                }
                            } else if (autoDismissActive) {
                                // In auto-dismiss mode, kind 1 ads are skipped while the all-day
                                // flag in prefs is set, and kind 2 ads follow the same history
                                // rule as above.
                                int kind = currentAd.getKind();
                                if (kind == 1) {
                                    if (prefs != null ? prefs.getNotToday() : false) {
                                        continue;
                                    }
                                } else if (kind == 2 && historyStore != null && !historyStore.isAdNotShownToday(currentAd.getIndex())) {
                                    continue;
                                }
                            }
                            // The ad at randomIndex replaces the current one after the skip rules
                            // have been checked against the original ad.
                            if (randomRun) {
                                currentAd = adList.get(randomIndex);
                                if (AdConfig.debug) {
                                    Log.i("ZalriLia", "Random mode");
                                }
                            }
                            String packageName = currentAd.getPackageName();
                            if (AdConfig.debug) {
                                Log.i("ZalriLia", "tempPack = " + packageName);
                            }
                            int adTypeValue;
                            try {
                                adTypeValue = currentAd.getAdType();
                            } catch (Exception e) {
                                e.printStackTrace();
                                adTypeValue = 0;
                            }
                            // Only ads with a positive type are shown. A type of zero or less, or
                            // one whose read throws, shows a toast and moves on.
                            if (adTypeValue > 0) {
                                String xButton = null;
                                try {
                                    xButton = currentAd.getXButton();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (AdConfig.debug) {
                                    Log.i("ZalriLia", "\uc11c\ubc84\uc5d0\uc11c \uac00\uc9c0\uace0 \uc628 xButton value = " + xButton);
                                }
                                // An empty, "null" or "NULL" xButton uses the caller's
                                // showCloseButton. Any other value shows the close button only
                                // when it is exactly "true".
                                if (xButton == null || xButton.equals("") || xButton.equals("null") || xButton.equals("NULL")) {
                                    setTimerMode(showCloseButton);
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "\uac1c\ubc1c\uc790\uac00 \uc9c0\uc815\ud55c \ubcc0\uc218\ub85c \uc801\uc6a9 = " + showCloseButton);
                                    }
                                } else {
                                    boolean equals = xButton.equals("true");
                                    setTimerMode(equals);
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "\uc11c\ubc84\uc5d0\uc11c \uac00\uc9c0\uace0 \uc628 \ubcc0\uc218 \uc801\uc6a9 = " + equals);
                                    }
                                }
                                // Called after setTimerMode, so for the rest of this ad adStyle,
                                // closeVisible and hasTimer all match the same ad.
                                applyAdType(adTypeValue);
                                // For install ads: with no package the ad is skipped. An already
                                // installed package is reported and skipped, or ends a random run.
                                // Otherwise the install flags are reset and the ad is shown.
                                if (adStyle == AdConfig.AdType.e_install) {
                                    if (packageName == null) {
                                        if (AdConfig.debug) {
                                            Log.i("ZalriLia", "\uc778\uc2a4\ud1a8 \ud615\ud0dc\uc758 \uad11\uace0\uc5d0 \ud328\ud0a4\uc9c0\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc74c. \uc11c\ubc84 \ud655\uc778 \ubc14\ub78c");
                                        }
                                        continue;
                                    }
                                    if (!(packageReceiver == null || packageName == null || packageName.trim().equals(""))) {
                                        // The receiver is told which package this ad promotes.
                                        packageReceiver.setPackage(packageName);
                                    }
                                    boolean installed = DeviceHelper.isPackageInstalled(context, packageName);
                                    installedPackage = packageName;
                                    if (installed) {
                                        if (AdConfig.debug) {
                                            Log.i("ZalriLia", "\ud544\uc694 \uc571\uc774 \uc774\ubbf8 \uc124\uce58\ub418\uc5b4 \uc788\uc74c. \uad11\uace0 \ubcf4\uc774\ub294 \uac83\uc740 \ud328\uc2a4.");
                                            Log.i("ZalriLia", "ShowAD Thread is End");
                                        }
                                        try {
                                            markInstalled();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (listener != null) {
                                            listener.onPackageCheck(true, packageName);
                                        }
                                        if (randomRun) {
                                            break;
                                        }
                                        continue;
                                    }
                                    clearInstalled();
                                    if (listener != null) {
                                        listener.onPackageCheck(false, packageName);
                                    }
                                }
                            } else if (adTypeValue <= 0) {
                                if (AdConfig.debug) {
                                    Log.i("ZalriLia", "\uad11\uace0 \ud0c0\uc785\uc774 \uc815\uc758\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4");
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Toast.makeText(context, "\uad11\uace0 \ud0c0\uc785\uc774 \uc815\uc758\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                continue;
                            }
                            String imgUrl = currentAd.getImageUrl();
                            if (imgUrl.contains("http://applytest")) {
                                imgUrl = imgUrl.replace("applytest", "vapplytest");
                            }
                            // The loader's callback is replaced for every ad, so its callbacks act
                            // on the current ad. On error, the worker is woken only while the run
                            // is active, and the loading layer is removed either way.
                            downloader.setListener(new AdImageLoader.ImageCallback() {
                                @Override
                                public void onError(String message) {
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "\uad11\uace0 \uc774\ubbf8\uc9c0 \ub2e4\uc6b4\ub85c\ub4dc \uc2e4\ud328");
                                    }
                                    if (listener != null) {
                                        listener.onImageFailed();
                                    }
                                    if (isShowing) {
                                        notifyNextAd();
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, "\uad11\uace0 \uc774\ubbf8\uc9c0 \ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                                            try {
                                                dismissLoading();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(final String imagePath) {
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "\uad11\uace0 \uc774\ubbf8\uc9c0 \ub2e4\uc6b4\ub85c\ub4dc \uc644\ub8cc");
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // showAdLayout runs on the UI thread because it
                                                // builds and attaches views. A failure there is only
                                                // logged, and the worker then waits until the ad is
                                                // dismissed or the run is stopped.
                                                showAdLayout(false, overlayType, adStyle, imagePath, currentAd);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                dismissLoading();
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            });
                            // The last position stores -1. With adCount 3, positions 0 and 1 store
                            // 0 and 1 and position 2 stores -1. If the last position is skipped,
                            // -1 is never stored and the worker reports the end of the run itself.
                            if (position == adCount - 1) {
                                currentAdIndex = -1;
                            } else {
                                currentAdIndex = position;
                            }
                            // The loading layer is posted to the UI thread before the download
                            // starts.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingView();
                                }
                            });
                            // Set before the download starts, so that an early failure's
                            // notifyNextAd is not lost.
                            waitingForLoad = true;
                            downloader.downloadImage(imgUrl);
                            if (AdConfig.debug) {
                                Log.i("ZalriLia", "\uad11\uace0 \uc774\ubbf8\uc9c0 \ub2e4\uc6b4\ub85c\ub4dc \uc2dc\uc791 url = " + imgUrl);
                            }
                            // Wait until the ad is closed or its image failed before moving on
                            synchronized (lock) {
                                if (AdConfig.debug) {
                                    Log.i("ZalriLia", "\uad11\uace0 Thread synchronized");
                                }
                                while (waitingForLoad) {
                                    if (AdConfig.debug) {
                                        Log.i("ZalriLia", "\uad11\uace0 Thread \uad11\uace0\ub97c \uc815\uc9c0\ud569\ub2c8\ub2e4.");
                                    }
                                    try {
                                        // An interrupt is only logged. The while loop re-checks
                                        // waitingForLoad, so only notifyNextAd ends the wait.
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // A stop request or a random run ends the loop after this ad.
                            // Otherwise the next position follows.
                            if (stopRequested || randomRun) {
                                if (AdConfig.debug) {
                                    Log.i("ZalriLia", "\uad11\uace0 Thread \uc885\ub8cc \uc694\uccad\uc73c\ub85c \uc885\ub8cc \ud569\ub2c8\ub2e4. i = " + position + " size = " + adCount);
                                }
                                break;
                            }
                        }
                    }
                    // Cleared before the end-of-run report, so a forced run started from
                    // finishListener is not refused as "already showing".
                    isShowing = false;
                    // When the last ad used a timer and ended the run, the finish callbacks come
                    // from the countdown's dismiss listener instead, so they are not sent twice.
                    if (!hasTimer || (currentAdIndex != -1 && !stopRequested)) {
                        autoDismissActive = false;
                        todayFiltered = false;
                        if (listener != null) {
                            listener.onAdFinished(section, closeByUser);
                        }
                        if (finishListener != null) {
                            finishListener.onFinish(autoDismissSection, autoDismissIndex, autoDismissFlag);
                        }
                    }
                    if (AdConfig.debug) {
                        Log.i("ZalriLia", "ShowAD Thread is ENDED");
                    }
                }
            });
            // These are set on the calling thread before the worker starts, so the worker never
            // sees a stop left over from an earlier run.
            isShowing = true;
            closeByUser = false;
            stopRequested = false;
            thread.start();
            if (AdConfig.debug) {
                Log.i("ZalriLia", "ShowAD is Called");
            }
            return;
        }
        // An active run only gets a toast; the new call is dropped and not queued.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "\uc774\ubbf8 \uad11\uace0\uac00 \ud638\ucd9c\uc911\uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes the ad overlay, and byUser marks the close as the user's, which also stops the run.
     * Returns whether an overlay was removed. onAdClosed and the worker wake-up happen only in
     * that case.
     */
    public boolean dismissAdView(boolean byUser) {
        if (byUser) {
            closeAdByUser();
        } else {
            // Any close that is not the user's clears closeByUser, so onAdFinished reports false
            // unless closeAdByUser runs later.
            closeByUser = false;
        }
        boolean removed;
        try {
            removed = removeViewByTag(rootView, adLayoutTag);
        } catch (Exception e) {
            e.printStackTrace();
            removed = false;
        }
        if (removed) {
            if (listener != null) {
                listener.onAdClosed(currentSection, currentAdIndex, hasTimer);
            }
            // An overlay shown hidden becomes visible-capable again for the next ad.
            if (hidden) {
                hidden = false;
            }
        }
        // A user close of a timer ad makes the countdown stop early. In that case the countdown's
        // last step still reports the end of the run.
        if (closeByUser && hasTimer) {
            dismissRequested = true;
        }
        // The worker is woken only when an overlay was actually removed during a run, so a second
        // dismiss call does not skip the next ad.
        if (removed && isShowing) {
            notifyNextAd();
            if (AdConfig.debug) {
                Log.i("ZalriLia", "loadNextAD() is called");
            }
        }
        return removed;
    }

    /**
     * Marks the close as the user's and stops the run after the current ad, then wakes the worker.
     * The overlay is not removed here.
     */
    public void closeAdByUser() {
        try {
            closeByUser = true;
            stopRequested = true;
            notifyNextAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The section type is set first because onInfoList reads it when the response arrives.
     */
    public void showSection(String packageName, MarketStore.Store store, boolean sortByEnd, SectionType sectionType) {
        setSectionType(sectionType);
        loadAdList(packageName, store, sortByEnd);
    }

    /**
     * Forwards the flag to the main server manager. The report methods build their own managers
     * from the current value.
     */
    public void setLogAllowed(boolean allowed) {
        this.logEnabled = allowed;
        if (server != null) {
            server.setLogEnabled(this.logEnabled);
            if (allowed && AdConfig.debug) {
                Log.i("ZalriLia", "Log \ud45c\uc2dc \ud5c8\uc6a9");
            }
        }
    }

    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
        if (server != null) {
            server.setDebugMode(this.debugMode);
            String message = enabled ? "DebugMode \ud14c\uc2a4\ud2b8 \uc11c\ubc84\ub85c \uc811\uc18d\ud569\ub2c8\ub2e4." : "DebugMode \ud574\uc81c \ub9ac\uc5bc \uc11c\ubc84\ub85c \uc811\uc18d\ud569\ub2c8\ub2e4.";
            if (AdConfig.debug) {
                Log.i("ZalriLia", message);
            }
        }
    }

    /**
     * The flag always ends up true. addAdView switches it off again and uses the text button when
     * the resource is not positive.
     */
    public void setCustomCloseButton(int resId) {
        if (resId <= 0) {
            customCloseButton = false;
        }
        customCloseButton = true;
        customCloseButtonRes = resId;
    }

    /**
     * Stops the run and unregisters the package receiver. Any overlay still shown stays until it
     * is dismissed.
     */
    public void destroyAd() {
        requestStop();
        try {
            unregisterReceiver(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also clears and resets the shared archive, and zeroes the static scale and screen size. The
     * next AdView therefore reads the display metrics again and starts with nothing loaded.
     */
    public void destroy(Context context) {
        destroyAd();
        if (slideController != null) {
            try {
                slideController.stopAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                slideController.releaseInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                slideController = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (archive != null) {
            archive.clearAll();
            if (AdConfig.debug) {
                Log.i("ZalriLia", "zalriLiaADArchive clearHashMap \uc800\uc7a5\uc18c\uac00 \ud074\ub9ac\uc5b4 \ub428.");
            }
            try {
                archive.resetInstance();
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "zalriLiaADArchive.destroyZalriLiaADArchive() is called");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            archive = null;
            if (AdConfig.debug) {
                Log.i("ZalriLia", "zalriLiaADArchive == null");
            }
        }
        AdConfig.scale = 0.0f;
        AdConfig.deviceWidth = 0;
        AdConfig.deviceHeight = 0;
        if (AdConfig.debug) {
            Log.i("ZalriLia", "destroyZalriLia");
        }
    }

    /**
     * A separate AdServerManager is built for each report, so the listener installed on server by
     * loadAdList is left untouched.
     */
    public void reportClick(int adId, int index) {
        AdServerManager logManager = new AdServerManager(context);
        logManager.setDebugMode(debugMode);
        logManager.setLogEnabled(logEnabled);
        logManager.sendClick(adId, index);
        if (AdConfig.debug) {
            Log.i("ZalriLia", "\uad11\uace0\uac00 \ud074\ub9ad\ub418\uc5c8\uc74c\uc744 \uc11c\ubc84\uc5d0 \uc54c\ub9bc.");
        }
    }

    /**
     * Reports a shown ad through sendInfoRequest with the ad id and index, using a fresh manager
     * as reportClick does.
     */
    public void reportImpression(int adId, int index) {
        AdServerManager logManager = new AdServerManager(context);
        logManager.setDebugMode(debugMode);
        logManager.setLogEnabled(logEnabled);
        logManager.sendInfoRequest(adId, index);
        if (AdConfig.debug) {
            Log.i("ZalriLia", "\uad11\uace0\uac00 \ubcf4\uc5ec\uc84c\uc74c\uc744 \uc11c\ubc84\uc5d0 \uc54c\ub9bc.");
        }
    }

    /**
     * offRes and onRes are the button backgrounds for the off and on states. backgroundColor and
     * textColor are the row background and label colours, where 0 keeps the default. A null or
     * blank text keeps the default label.
     */
    public void setNotTodayStyle(int offRes, int onRes, int backgroundColor, int textColor, String text) {
        // The style takes effect when the next "not today" row is built; a row already shown keeps
        // its look.
        this.customNotToday = true;
        this.notTodayOffRes = offRes;
        this.notTodayOnRes = onRes;
        this.notTodayText = text;
        Log.i("ZalriLia", "\ucee4\uc2a4\ud140 \uceec\ub7ec \uac12 notTodayLayoutBackgroundColor = " + backgroundColor);
        this.notTodayBgColor = backgroundColor;
        Log.i("ZalriLia", "\ucee4\uc2a4\ud140 \uceec\ub7ec \uac12 notTodayTextColor = " + textColor);
        this.notTodayTextColor = textColor;
    }

    /**
     * Switches to auto-dismiss mode on section "9499" with fresh weighted picks from sections "1"
     * and "2" at positions 0 and 1 (the "2" pick alone at 0 when section "1" is empty). If nothing
     * is showing and no countdown is finishing, the run starts at once. Otherwise the current ad is
     * closed as a user close, and finishListener starts the forced run when the current run ends. A
     * second call while one is pending is ignored.
     */
    public void forceShowAd() {
        if (this.forceShowing) {
            if (AdConfig.debug) {
                Log.i("ZalriLia", "isShowAD_foce = " + this.forceShowing);
            }
            return;
        }
        // Set first, so a repeated call returns early until finishListener or the direct start
        // below clears it.
        this.forceShowing = true;
        this.autoDismissSection = "9499";
        this.autoDismissIndex = -1;
        this.autoDismissFlag = true;
        this.autoDismissActive = true;
        // Section "9499" must already hold entries from onInfoList in A_RAN_SEC mode; the picks
        // overwrite them in place rather than adding new ones.
        int firstIndex = pickRandomIndex("1");
        ArrayList<AdInfo> firstList = archive.getAdList("1");
        if (firstList != null && firstList.size() > 0) {
            AdInfo adInfo = firstList.get(firstIndex);
            ArrayList<AdInfo> randomList = archive.getAdList("9499");
            if (!(randomList == null || adInfo == null)) {
                randomList.set(0, adInfo);
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "\uad11\uace0 \ub79c\ub364\uc73c\ub85c \ub2e4\uc2dc \uc11e\uc74c.1");
                }
            }
        }
        int secondIndex = pickRandomIndex("2");
        ArrayList<AdInfo> secondList = archive.getAdList("2");
        if (secondList != null && secondList.size() > 0) {
            AdInfo secondInfo = secondList.get(secondIndex);
            ArrayList<AdInfo> randomList = archive.getAdList("9499");
            if (!(randomList == null || secondInfo == null)) {
                // The section "2" pick is the last entry, the second only when section "1" had one.
                randomList.set(randomList.size() - 1, secondInfo);
                if (AdConfig.debug) {
                    Log.i("ZalriLia", "\uad11\uace0 \ub79c\ub364\uc73c\ub85c \ub2e4\uc2dc \uc11e\uc74c.2");
                }
            }
        }
        // With no run and no countdown finishing, the forced run starts at once, showing all of
        // section "9499" with the close button.
        if (!this.isShowing && !this.dismissRequested) {
            this.forceShowing = false;
            showAds(this.autoDismissSection, this.autoDismissIndex, this.autoDismissFlag);
            return;
        }
        // Closes the current ad as a user close, which sets stopRequested so the worker ends after
        // it. The end-of-run report then reaches finishListener, which sees forceShowing and
        // starts the queued run.
        dismissAdView(true);
    }

    /**
     * Chooses how onInfoList files ads: A_SECTION by pad number; A_RAN_SEC by kind, plus the
     * weighted section "9499".
     */
    public static enum SectionType {
        A_SECTION,
        A_RAN_SEC;
    }

    /**
     * Implemented in the constructor. The countdown calls it when it reports the end of a run.
     */
    interface DismissListener {
        void onDismiss();
    }

    /**
     * Receives the same three arguments as showAds, so an implementation can start another run
     * with them.
     */
    interface FinishListener {
        void onFinish(String section, int maxCount, boolean showCloseButton);
    }

    /**
     * Declares no methods.
     */
    private interface NoopListener {
    }

    /**
     * The action is the broadcast action; the item carries the package names that the listener
     * checks.
     */
    public interface PackageListener {
        void onPackageChanged(String action, AdItem item);
    }

    public interface AdListener {
        /**
         * Called with the server's message when the list request fails; isLoading has already been
         * cleared.
         */
        void onError(String message);

        /**
         * Receives the number of filed sections, not the number of ads.
         */
        void onAdListLoaded(int count);

        /**
         * Called when an ad image fails to download; the worker then moves to the next ad.
         */
        void onImageFailed();

        /**
         * Called when the close area is tapped, before the overlay is removed.
         */
        void onClose();

        /**
         * Called after the overlay is attached and the impression has been sent.
         */
        void onAdShown(AdInfo info);

        /**
         * Called only when an overlay was actually removed. index is the ad's position in the run,
         * or -1 for the last one.
         */
        void onAdClosed(String section, int index, boolean hasTimer);

        /**
         * Called once per run, from the worker or from the countdown. closedByUser is true after
         * closeAdByUser.
         */
        void onAdFinished(String section, boolean closedByUser);

        /**
         * Called by the worker before an install ad is shown, and by the package receiver after an
         * install or removal.
         */
        void onPackageCheck(boolean installed, String packageName);

        /**
         * Called when the section is missing or empty, or when maxCount is 0.
         */
        void onNoAd();

        /**
         * Called by the "not today" toggle button, not by the ad image.
         */
        void onAdClick(AdInfo info);

        /**
         * Receives the exception message when opening the ad link fails; the message may be null.
         */
        void onClickError(String message);

        /**
         * Called on every ad image click, after the click has been reported to the server.
         */
        void onAdTouch(AdInfo info);

        /**
         * Called from the network dialog's positive button. Reloading is left to the
         * implementation.
         */
        void onRetry();

        /**
         * Called from the network dialog's negative button.
         */
        void onCancel();
    }
}
