/*
 * Drives the start screen's ad overlay against StubServer, which appends each ad event to
 * adReports as a string such as "impression 101 1" or "click 101 1" (event, adId, kind). Every
 * test first notes the size of adReports and reads only entries from that index on, so reports
 * from earlier starts never count. startAndWaitForAd builds InitActivity and idles until a new
 * report arrives. overlay, find and adImage then walk the window's view tree from the tagged ad
 * layout down to the loaded bitmap. Tests replace server.ads to change the served list and use
 * ZalriLiaPref to change the stored day.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.zalrilia.info.AdImageLoader;
import com.zalrilia.info.AdView;
import com.zalrilia.info.MarketStore;
import com.zalrilia.info.DeviceHelper;
import com.zalrilia.info.pref.ZalriLiaPref;
import com.zalrilia.receiver.PackageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The lite edition's ad on the start screen against the ad stand-in. */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AdTest {

    /**
     * Started anew in setUp; tests read its adReports list and replace its ads string.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The app is reset before the server is started, so each test begins with no stored ad
        // preferences from earlier tests.
        AppTest.freshApp();
        server = StubServer.start();
    }

    /** Starts the app and waits until the ad stand-in has been told that an ad showed. */
    private ActivityController<InitActivity> startAndWaitForAd(int reports) throws Exception {
        // setup() takes the activity through create, start and resume before the wait begins.
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        // reports is the adReports size before the start, so the wait ends on the first new entry:
        // with 2 old entries it ends once the size reaches 3, with a limit of 20000.
        AppTest.idleUntil(() -> server.adReports.size() > reports, 20000);
        return controller;
    }

    private static ViewGroup overlay(InitActivity activity) {
        // Searches the whole decor view, so the overlay is found wherever AdView attached it; the
        // result is null if no view carries the tag.
        return activity.getWindow().getDecorView().findViewWithTag(Integer.valueOf(AdView.adLayoutTag));
    }

    /**
     * Depth-first with the parent before its children, adding every view of the given type to
     * found and returning that same list, so each caller passes a new ArrayList.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * The overlay also holds ImageViews without a bitmap, so the first one whose drawable is a
     * BitmapDrawable is taken as the ad image; the result is null if none has one.
     */
    private static ImageView adImage(ViewGroup overlay) {
        for (ImageView image : find(overlay, ImageView.class, new ArrayList<>())) {
            if (image.getDrawable() instanceof BitmapDrawable) return image;
        }
        return null;
    }

    @Test
    public void adShowsTheStandInImageAndAClickIsReportedAndOpensTheLink() throws Exception {
        // Only reports after this index belong to this test.
        int reports = server.adReports.size();
        ActivityController<InitActivity> controller = startAndWaitForAd(reports);
        InitActivity activity = controller.get();
        // The first new report must be the impression of the kind-1 ad, id 101.
        assertEquals("impression 101 1", server.adReports.get(reports));
        // While the ad shows, a PackageReceiver must be registered on the application.
        assertTrue(hasPackageReceiver());

        ImageView image = adImage(overlay(activity));
        // The width must be 120, the width this test expects of the served kind-1 image.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        // The click report arrives asynchronously, so the test idles for it before reading the
        // started activity.
        AppTest.idleUntil(() -> server.adReports.contains("click 101 1"), 10000);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://ad.example/landing/101.html", link.getDataString());

        // leaving the start screen destroys the ad and its install receiver
        controller.pause().stop().destroy();
        // This fails if any PackageReceiver is still registered after destroy.
        assertFalse(hasPackageReceiver());
    }

    /**
     * Scans every receiver registered on the Robolectric application and returns true on the first
     * PackageReceiver.
     */
    private static boolean hasPackageReceiver() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof PackageReceiver) return true;
        }
        return false;
    }

    @Test
    public void notTodayKeepsTheKindOneAdAwayForTheRestOfTheDay() throws Exception {
        int reports = server.adReports.size();
        ActivityController<InitActivity> first = startAndWaitForAd(reports);
        ViewGroup overlay = overlay(first.get());
        for (TextView text : find(overlay, TextView.class, new ArrayList<>())) {
            // Matches the not-today label by its exact text and clicks the first Button inside the
            // label's parent row.
            if ("오늘만 보지 않기".contentEquals(text.getText())) {
                ViewGroup row = (ViewGroup) text.getParent();
                find(row, Button.class, new ArrayList<>()).get(0).performClick();
            }
        }
        // the close area is the button's parent
        for (Button button : find(overlay, Button.class, new ArrayList<>())) {
            // Only the close button is not clickable itself, so the click on its parent dismisses
            // the kind-1 ad.
            if (!button.isClickable()) ((View) button.getParent()).performClick();
        }
        // A condition that is already true with a zero limit just runs pending main-thread work,
        // so the preference write is done before it is read.
        AppTest.idleUntil(() -> true, 0);
        // The not-today choice must now be stored.
        assertTrue(ZalriLiaPref.getInstance(first.get()).getNotToday());
        // the run goes on to the kind-2 ad
        AppTest.idleUntil(() -> server.adReports.subList(reports, server.adReports.size()).contains("impression 102 2"), 20000);
        first.pause().stop().destroy();

        // the same day: only the kind-2 ad
        int before = server.adReports.size();
        // A fresh start on the same stored day; its first new report must come from the kind-2 ad.
        startAndWaitForAd(before);
        assertEquals("impression 102 2", server.adReports.get(before));
        assertFalse(server.adReports.subList(before, server.adReports.size()).contains("impression 101 1"));

        // a new day clears it
        ZalriLiaPref.getInstance(first.get()).setToday(DeviceHelper.getTodayDate() - 1);
        int later = server.adReports.size();
        assertNotNull(startAndWaitForAd(later));
        // With the day changed, the kind-1 ad is again the first impression.
        assertEquals("impression 101 1", server.adReports.get(later));
    }

    /** An ad as the ad stand-in lists it; index, padNum and order follow the kind. */
    private static String ad(int id, int kind, int probability, boolean closeButton) {
        // Builds one JSON entry in which kind fills index, padNum, order and the image name, and
        // id fills adId and the link. For example, ad(101, 1, 0, true) gives adId 101, index,
        // padNum and order 1, probability 0, xButton "true" and image ad_kind1.png.
        return String.format("{\"adId\": %d, \"index\": %d, \"kind\": %d, \"padNum\": %d, \"show\": \"true\", \"order\": %d, "
                + "\"end\": 20271231, \"probability\": %d, \"adType\": 2, \"xButton\": \"%s\", \"packageName\": null, "
                + "\"imageUrl\": \"https://ad.example/ad/ad_kind%d.png\", \"linkUrl\": \"https://ad.example/landing/%d.html\"}",
                id, kind, kind, kind, kind, probability, closeButton, kind, id);
    }

    @Test
    public void adsWithoutWeightsOrWithoutAKindOneAdStillShow() throws Exception {
        // Both weights are 0, yet the kind-1 ad must still show first.
        server.ads = "[" + ad(101, 1, 0, true) + "," + ad(102, 2, 0, true) + "]";
        int reports = server.adReports.size();
        startAndWaitForAd(reports).pause().stop().destroy();
        assertEquals("impression 101 1", server.adReports.get(reports));

        // The list has no kind-1 entry, so the kind-2 ad with weight 50 must be the first
        // impression.
        server.ads = "[" + ad(102, 2, 50, true) + "]";
        int later = server.adReports.size();
        startAndWaitForAd(later);
        assertEquals("impression 102 2", server.adReports.get(later));
    }

    @Test
    public void countdownAdsHideTheCloseButtonAndTheRunEndsOnce() throws Exception {
        server.ads = "[" + ad(101, 1, 50, false) + "," + ad(102, 2, 50, false) + "]";
        // AdView is hosted on a SettingActivity, not on the start screen, so the test drives the
        // run itself through the listener.
        SettingActivity host = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AdView adView = new AdView(host);
        // A thread-safe list, so callbacks from any thread can append to it while the test reads
        // it.
        List<String> finished = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A dynamic proxy implements AdListener. It reacts only to onAdListLoaded and
        // onAdFinished, matched by method name, and ignores every other call.
        adView.setAdListener((AdView.AdListener) java.lang.reflect.Proxy.newProxyInstance(AdView.AdListener.class.getClassLoader(),
                new Class<?>[]{AdView.AdListener.class}, (proxy, method, args) -> {
                    // As soon as the list is loaded, forceShowAd shows the ad.
                    if (method.getName().equals("onAdListLoaded")) adView.forceShowAd();
                    if (method.getName().equals("onAdFinished")) finished.add(String.valueOf(args[0]));
                    return null;
                }));
        int reports = server.adReports.size();
        // Starts the request for the A_RAN_SEC section with the host's package name and the Google
        // store.
        adView.showSection(host.getPackageName(), MarketStore.Store.Google, true, AdView.SectionType.A_RAN_SEC);
        AppTest.idleUntil(() -> server.adReports.size() > reports, 20000);
        List<Button> closeButtons = new ArrayList<>();
        for (Button button : find(host.getWindow().getDecorView().findViewWithTag(Integer.valueOf(AdView.adLayoutTag)), Button.class, new ArrayList<>())) {
            if (!button.isClickable()) closeButtons.add(button);
        }
        // Exactly one button is not clickable: the close button.
        assertEquals(1, closeButtons.size());
        // With xButton false, the close area around that button is GONE.
        assertEquals(View.GONE, ((View) closeButtons.get(0).getParent()).getVisibility());

        // both ads count down, and then the run reports its end once
        AppTest.idleUntil(() -> !finished.isEmpty(), 30000);
        // The kind-2 impression shows that the run went on past the first countdown ad.
        assertTrue(server.adReports.subList(reports, server.adReports.size()).contains("impression 102 2"));
        // The sleep plus one idle gives any second onAdFinished time to arrive, so a size of 1
        // shows the end was reported once.
        Thread.sleep(200);
        AppTest.idleUntil(() -> true, 0);
        assertEquals(1, finished.size());
    }

    @Test
    public void imageLoaderWorksWithoutAnActivity() throws Exception {
        // Built with only the application context, so no Activity is involved.
        AdImageLoader loader = new AdImageLoader(RuntimeEnvironment.getApplication());
        // The loader is given a DeviceHelper as its storage before it downloads.
        loader.setStorage(new DeviceHelper(RuntimeEnvironment.getApplication()));
        // A one-element array lets the anonymous callback store its result. The error path
        // prefixes "error ", so a failure shows its message in the assertion.
        String[] result = new String[1];
        loader.setListener(new AdImageLoader.ImageCallback() {
            @Override public void onStart() { }
            @Override public void onSuccess(String imageName) { result[0] = imageName; }
            @Override public void onError(String msg) { result[0] = "error " + msg; }
        });
        loader.downloadImage("https://ad.example/ad/ad_kind2.png");
        AppTest.idleUntil(() -> result[0] != null, 10000);
        // On success the callback gets the file name, which is the last path segment of the URL.
        assertEquals("ad_kind2.png", result[0]);
    }
}
