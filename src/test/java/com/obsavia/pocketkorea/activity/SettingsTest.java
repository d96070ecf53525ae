/*
 * Checks SettingActivity against preferences stored through AppUtils, the HistoryDatabase, files
 * under the external files directory and, in the paid edition, StubServer's users. setUp resets
 * the app and stores externalPath as the app's external files path, the same root where the reset
 * test puts its videos. restoreEdition sets LicenseConfig back to lite after each test, because
 * the paid tests change that static field. Each check opens a new activity through open() and
 * reads visibility through shown(), so stored state is confirmed by what a fresh screen shows.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorealite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/** Settings: the toggles, the study-record reset, and the paid edition's account entries. */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

    /**
     * The application context from freshApp, used for every preference read and write.
     */
    private Context app;

    @Before
    public void setUp() {
        app = AppTest.freshApp();
        AppUtils.putString(app, "externalPath", app.getExternalFilesDir(null).getPath());
    }

    @After
    public void restoreEdition() {
        // defaultLicense is static, so without this reset a paid test would carry over into later
        // tests.
        LicenseConfig.defaultLicense = LicenseConfig.LicenseType.lite;
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private boolean shown(SettingActivity activity, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void soundAndVibrationTogglesAreStoredAndShownAgain() {
        // Sound is stored as on and vibration is never stored, yet the screen shows vibration off,
        // so a missing set_vib reads as off.
        AppUtils.putBoolean(app, "set_sound", true);
        SettingActivity activity = open();
        assertTrue(shown(activity, R.id.btnSetupSoundOn));
        assertTrue(shown(activity, R.id.btnSetupVibrationOff));

        activity.findViewById(R.id.btnSetupSound).performClick();
        activity.findViewById(R.id.btnSetupVibration).performClick();
        // Each click flips its stored value: sound goes from true to false and vibration from off
        // to true.
        assertFalse(AppUtils.getBoolean(app, "set_sound"));
        assertTrue(AppUtils.getBoolean(app, "set_vib"));

        // A new activity must show the flipped values read back from storage.
        SettingActivity again = open();
        assertTrue(shown(again, R.id.btnSetupSoundOff));
        assertTrue(shown(again, R.id.btnSetupVibrationOn));
    }

    @Test
    public void resetClearsStatusesAndDeletesTheDownloadedVideos() throws Exception {
        // With storage permission marked as granted, the reset goes past its permission check.
        ContentConfig.storageGranted = true;
        HistoryDatabase db = new HistoryDatabase(app);
        // Sets two non-zero statuses, so the reset has rows to clear.
        db.updatePlistStatus(1, 2, 2);
        db.updatePlistStatus(2, 1, 2);
        // The labels of two video files from the database serve as both file names and preference
        // keys.
        String v2Label = db.getAviFiles(2).get(0).label;
        String v1Label = db.getAviFiles(1).get(2).label;
        db.close();
        File avi = new File(app.getExternalFilesDir(null), "pocketkorea/avi");
        avi.mkdirs();
        for (String label : new String[]{v2Label, v1Label}) {
            new File(avi, label).createNewFile();
            // Each file also gets a true flag under its label, and the reset must clear that flag.
            AppUtils.putBoolean(app, label, true);
        }

        SettingActivity activity = open();
        activity.findViewById(R.id.btnResetStudyRecord).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reset finishes asynchronously, and it counts as done once the latest dialog's
        // message equals the done text.
        AppTest.idleUntil(() -> activity.getString(R.string.setting_lectured_init_done_msg).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000);

        // The database file is opened directly in read-only mode, apart from HistoryDatabase.
        SQLiteDatabase check = SQLiteDatabase.openDatabase(new File(AppTest.DATABASE_DIR, "KoreaHistoryDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // No row of StudyListData_v2 may keep a non-zero status.
        assertEquals(0, android.database.DatabaseUtils.longForQuery(check, "select count(*) from StudyListData_v2 where PLIST_STATUS <> 0", null));
        check.close();
        // Both the files and their flags must be gone.
        assertFalse(new File(avi, v2Label).exists());
        assertFalse(new File(avi, v1Label).exists());
        assertFalse(AppUtils.getBoolean(app, v2Label));
        assertFalse(AppUtils.getBoolean(app, v1Label));
    }

    @Test
    public void resetWithoutStoragePermissionOnlyTellsTheUser() {
        SettingActivity activity = open();
        activity.findViewById(R.id.btnResetStudyRecord).performClick();
        // storageGranted is not set here, so the reset stops at the permission check and only
        // shows this toast.
        assertEquals("쓰기 권한이 없어 초기화에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liteEditionHidesTheAccountAndTermsEntries() {
        SettingActivity activity = open();
        // In the lite edition every account and terms entry must be hidden.
        for (int id : new int[]{R.id.layout_login, R.id.btnLogin, R.id.btnLogout, R.id.btnUserInfo,
                R.id.btnSeolLecture, R.id.btnUsedTerm, R.id.btnPrivacyTerm}) {
            assertFalse(shown(activity, id));
        }
    }

    @Test
    public void paidEditionLogsInByTheStoredKeyAndLogsOut() throws Exception {
        LicenseConfig.defaultLicense = LicenseConfig.LicenseType.payed;
        // The user's login key matches the stored LoginKey, so the login check can succeed.
        StubServer.User user = StubServer.start().addUser("settingsuser", "settings@example.com", "hash", "1");
        user.loginKey = "key-settings";
        AppUtils.putString(app, "LoginKey", "key-settings");

        // the screen shows while the server has not answered yet
        SettingActivity activity;
        // Holding the lock on StubServer's users list blocks the server's answer while open()
        // runs, so the state before any answer, with btnLogin shown, can be checked.
        synchronized (StubServer.start().users) {
            activity = open();
            assertTrue(shown(activity, R.id.btnLogin));
        }
        // Once the lock is released, the login answer swaps the login button for the logout
        // button.
        AppTest.idleUntil(() -> shown(activity, R.id.btnLogout), 15000);
        assertTrue(LoginSession.isLoggedIn);
        assertEquals("settingsuser", LoginSession.userId);
        assertTrue(shown(activity, R.id.btnLogout));
        assertTrue(shown(activity, R.id.btnUserInfo));
        assertTrue(shown(activity, R.id.btnSeolLecture));
        assertFalse(shown(activity, R.id.btnLogin));

        activity.findViewById(R.id.btnSeolLecture).performClick();
        // The lecture entry opens LectureListActivity.
        assertEquals(LectureListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnLogout).performClick();
        // Logout clears both the session and the stored key.
        assertFalse(LoginSession.isLoggedIn);
        assertNull(AppUtils.getString(app, "LoginKey"));
        assertTrue(shown(activity, R.id.btnLogin));
        assertTrue(shown(activity, R.id.btnUsedTerm));
        activity.findViewById(R.id.btnUsedTerm).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(JoinTermActivity.class.getName(), terms.getComponent().getClassName());
        // The terms entry passes the terms URL from the string resources.
        assertEquals(activity.getString(R.string.agreement_term_url), terms.getStringExtra("url"));
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidEditionDropsAnExpiredLoginKey() throws Exception {
        LicenseConfig.defaultLicense = LicenseConfig.LicenseType.payed;
        // The server does not know this key. A toast must appear, the stored key must be removed,
        // and the login button must show.
        AppUtils.putString(app, "LoginKey", "expired-key");
        SettingActivity activity = open();
        AppTest.idleUntil(() -> "로그인키가 만료되었습니다".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertNull(AppUtils.getString(app, "LoginKey"));
        assertTrue(shown(activity, R.id.btnLogin));
    }
}
