/*
 * Drives InitActivity through Robolectric from a fresh app state, one scenario per test: the full
 * first-run download, no network, refused permissions, mobile data, a refused licence and a
 * content file that cannot be fetched. Each test calls AppTest.freshApp, builds the activity with
 * setup so it reaches the resumed state, answers the dialog it shows, and then checks either that
 * the activity is finishing or that the menu is reachable. A test that changes a static config
 * field puts it back in a finally block, because those fields outlive the test and would otherwise
 * change the tests that run after it.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.config.StoreConfig;
import com.obsavia.pocketkorealite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The start as a user starts it: the launcher activity on a first run, which downloads the lecture
 * content from the content stand-in and shows the main menu. Saves target/start.png.
 */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartDownloadsTheContentAndShowsTheMenu() throws Exception {
        AppTest.freshApp();
        ActivityController<InitActivity> controller = Robolectric.buildActivity(InitActivity.class).setup();
        final InitActivity activity = controller.get();
        final File dir = AppTest.contentDir();
        // The overlay is the grandparent of the progress view, so it is the whole layer covering
        // the screen and not just the bar; its visibility shows when the start screen has given
        // way to the menu.
        final View overlay = (View) activity.getWindow().getDecorView().findViewById(R.id.initial_Progress).getParent().getParent();
        // The wait needs both conditions: the style sheet stands for the finished download, and
        // the overlay must have left VISIBLE, so the menu is uncovered. Polling gives up after 60
        // seconds.
        AppTest.idleUntil(() -> new File(dir, "pocketkorea.css").exists() && overlay.getVisibility() != View.VISIBLE, 60000);

        // 40 images, 40 summary pages, the script and the style sheet, beside the video folder
        assertEquals(82, dir.list((d, name) -> !name.equals("avi")).length);
        assertTrue(activity.findViewById(R.id.goStudyButton).isShown());
        // Taking the first activity through its whole teardown lets the second build run as a new
        // launch over the files already on disk.
        controller.pause().stop().destroy();

        // a second start finds everything and downloads nothing
        int requests = StubServer.start().requests.size();
        // Both counts are taken before the second start, so the checks below look only at what
        // that start adds. For example, if 90 requests came before, skip(90) leaves only the new
        // ones to filter.
        int reports = StubServer.start().adReports.size();
        InitActivity second = Robolectric.buildActivity(InitActivity.class).setup().get();
        // the lite edition's ad shows over the menu and is reported
        AppTest.idleUntil(() -> StubServer.start().adReports.size() > reports, 20000);
        // A start that finds its content leaves the overlay INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ((View) second.getWindow().getDecorView().findViewById(R.id.initial_Progress).getParent().getParent()).getVisibility());
        // Only requests whose text contains content.example are counted, so other traffic from the
        // second start, such as the ad report, does not fail the check.
        assertEquals(0, StubServer.start().requests.stream().skip(requests).filter(r -> r.contains("content.example")).count());

        // NATIVE graphics mode lets the draw produce real pixels in a bitmap of the decor view's
        // laid-out size, which the 360x640 dp xxhdpi qualifier fixes. It is saved as a PNG at
        // quality 100 to a path relative to the working directory, so the target folder must
        // already exist there or FileOutputStream throws.
        View root = second.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Network type -1 leaves the first run with nothing to download over, as the expected
     * no-network message shows. The alert's positive button ends the app, and the main looper is
     * idled so that the work the click posts runs before isFinishing is read.
     */
    @Test
    public void firstStartWithoutNetworkEndsAfterTheNoNetworkDialog() throws Exception {
        AppTest.freshApp();
        AppTest.setNetwork(-1);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_download_init_nonet_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Both permissions the start asks for are denied up front. The explanation prompt comes first,
     * and its positive button sends the request with code 22. Robolectric only records that
     * request, so the test passes a denial of both permissions back through
     * onRequestPermissionsResult itself. The storage dialog that follows has the expected opening,
     * and its negative button finishes the activity.
     */
    @Test
    public void refusedStoragePermissionShowsTheStorageDialog() {
        AppTest.freshApp();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("- 저장: 콘텐츠 다운로드(필수)"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(22, request.requestCode);

        activity.onRequestPermissionsResult(22, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(storage).getMessage().toString().startsWith("저장 권한이 없으면"));
        storage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * On a mobile connection the download does not start right away: a question with
     * alert_download_3g_msg comes first, and declining it finishes the activity.
     */
    @Test
    public void mobileNetworkAsksBeforeDownloadingAndCancelEndsTheApp() {
        AppTest.freshApp();
        AppTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_download_3g_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Leaving takes two presses within 1.5 seconds. Traced on looper time: the press at 0 ms shows
     * the toast and keeps the activity. The press at 1600 ms is past the window, so it counts as a
     * first press again. The press right after it, 0 ms later, finishes the activity.
     */
    @Test
    public void backTwiceWithinOneAndAHalfSecondsLeaves() {
        AppTest.freshApp();
        AppTest.setNetwork(-1);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("한 번 더 누르면 앱이 종료됩니다", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Setting the paid licence together with the Samsung store makes the start run a licence check
     * that fails here, and the positive button of its alert ends the app. The finally block
     * restores the lite licence and the Google store, the values the other tests start from.
     */
    @Test
    public void paidSamsungEditionIsRefusedByTheLicenceChecker() {
        AppTest.freshApp();
        LicenseConfig.defaultLicense = LicenseConfig.LicenseType.payed;
        StoreConfig.defaultStore = StoreConfig.StoreType.Samsung;
        try {
            InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.initActivityLicenseCheck_faild1), shadowOf(failure).getMessage().toString());
            failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            LicenseConfig.defaultLicense = LicenseConfig.LicenseType.lite;
            StoreConfig.defaultStore = StoreConfig.StoreType.Google;
        }
    }

    /**
     * The v2 image base URL is pointed at a folder the server lacks, so the first image download
     * fails. After the failure alert is confirmed, the activity finishes and no v2_1_1.png is left
     * on disk, so a failed file is never kept as if it had downloaded. The original URL is
     * restored in finally.
     */
    @Test
    public void aFileTheContentServerLacksShowsTheFailureAlertAndEnds() throws Exception {
        AppTest.freshApp();
        String base = ContentConfig.v2ImageBaseUrl;
        ContentConfig.v2ImageBaseUrl = "http://content.example/pocketKorea/v2/missing/";
        try {
            InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
            // The latest dialog is polled, for up to 15 seconds, until it is an AlertDialog
            // carrying the failure message; String.valueOf keeps a dialog without a message from
            // throwing during the comparison.
            AppTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && activity.getString(R.string.alert_download_failure_msg)
                    .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 15000);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertFalse(new File(AppTest.contentDir(), "v2_1_1.png").exists());
        } finally {
            ContentConfig.v2ImageBaseUrl = base;
        }
    }
}
