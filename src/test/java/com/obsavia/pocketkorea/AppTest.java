/*
 * Puts the shared app state back to a first start before each test. It empties the database
 * folder, resets the static config and session flags, waits out ad requests left by earlier tests,
 * clears the server's ads and replies, and drops the ad library's singletons so they are rebuilt
 * with this test's context. It also sets the network through Robolectric's ConnectivityManager
 * shadow. idleUntil offers a polling wait that keeps running the main looper while background
 * threads post back to it.
 */
package com.obsavia.pocketkorea;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.util.LoginSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

/** Shared set-up of the app's state for the tests: a fresh lecture database, permissions, network. */
public final class AppTest {

    public static final File DATABASE_DIR = new File("/data/data/com.obsavia.pocketkorealite/db");

    private AppTest() {
    }

    /** A first start: no database copy, no settings, granted permissions, Wi-Fi. */
    public static Application freshApp() {
        File[] files = DATABASE_DIR.listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        ContentConfig.reloadLectureList = false;
        ContentConfig.storageGranted = false;
        ContentConfig.paidMode = false;
        LoginSession.clearLogin();
        LoginSession.isActive = true;
        // Runs before the singletons are dropped, so a late ad reply fills the old singletons and
        // not this test's new ones.
        finishAdRequests();
        try {
            // Clears the ads and recorded replies on the server that the runner started, so no
            // test sees another test's setup.
            stubserver.StubServer.start().ads = null;
            stubserver.StubServer.start().replies.clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // the ad library's singletons keep the context of the test that made them
        resetStatic(com.zalrilia.info.pref.ZalriLiaPref.class, "instance");
        resetStatic(com.zalrilia.db.HistoryDatabase.class, "instance");
        resetStatic(com.zalrilia.archive.AdArchive.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        return app;
    }

    /**
     * An ad list request of an earlier test that is still under way posts its answer to this test's
     * main looper; it is let finish and delivered while the ad singletons it filled still stand.
     */
    private static void finishAdRequests() {
        // Any live thread with an AdServerManager frame on its stack is joined for up to 10
        // seconds, and idle then runs the replies it posted.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(com.zalrilia.info.AdServerManager.class.getName())) {
                    try {
                        thread.getKey().join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    break;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field makes the set-up fail loudly instead of leaving stale
            // state behind.
            throw new AssertionError(e);
        }
    }

    /** -1: no network; otherwise a connected network of that type. */
    public static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AppUtils.getNetworkType return -1, and TYPE_WIFI makes it
        // return 1.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The folder the start downloads the lecture content into. */
    public static File contentDir() {
        // With no externalPath saved, the null parent makes this the relative path pocketkorea.
        return new File(AppUtils.getString(RuntimeEnvironment.getApplication(), "externalPath"), "pocketkorea");
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            // The time limit is checked only after the condition comes out false, so idleUntil(()
            // -> true, 0) just runs the looper once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs work that was posted together with the change that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
