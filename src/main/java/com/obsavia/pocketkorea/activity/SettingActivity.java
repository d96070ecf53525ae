/*
 * Runs the settings screen: sound and vibration toggles stored as boolean preferences, a confirmed
 * reset of study records that clears plist status and deletes lecture video files on a worker
 * thread, links to the terms pages, and a login section rebuilt in onResume. Outside the lite
 * license, onResume starts autoLogin, which sends the saved key from a new thread and blocks in
 * loginWithKey until the server answers. Once the answer is handled, the UI thread sets
 * loginChecked and calls onResume again. The section is then redrawn with the new LoginSession
 * state without a second login attempt.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.TreeNode;
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingActivity extends Activity {
    /**
     * Created once in onCreate. setProgressVisible shows and hides it while the reset runs on its
     * worker thread.
     */
    private ProgressDialog progressDialog;
    /**
     * Base directory from the stored "externalPath" preference; deleteLectureVideos looks for
     * videos under its pocketkorea/avi folder.
     */
    private String externalPath;
    /**
     * Mirror the stored "set_vib" and "set_sound" preferences. Each click flips one of them and
     * writes it back.
     */
    private boolean vibrationOn, soundOn;
    /**
     * autoLogin shows this dialog and the request callbacks dismiss it. It stays null until the
     * first auto-login that finds a key.
     */
    private IndicatorDialog loadingDialog = null;
    /**
     * Set when an auto-login has finished, so the next onResume skips autoLogin once and clears
     * the flag instead.
     */
    private boolean loginChecked;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Read once here, so deleteLectureVideos uses the value stored when the screen was
        // created.
        externalPath = AppUtils.getString(this, "externalPath");

        // Must run before any reset, because setProgressVisible silently does nothing while the
        // dialog is null.
        initProgressDialog();

        ((TopBar) findViewById(R.id.settingsTopLayout)).setTitle(this, R.string.settings_title);
        ((RelativeLayout) findViewById(R.id.btnResetStudyRecord))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The reset is offered only with the storage permission; otherwise only
                        // the toast appears.
                        if (ContentConfig.storageGranted) {
                            showResetConfirm();
                        } else {
                            Toast.makeText(SettingActivity.this, "쓰기 권한이 없어 초기화에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        RelativeLayout soundButton = (RelativeLayout) findViewById(R.id.btnSetupSound);
        final TextView soundOnText = (TextView) findViewById(R.id.btnSetupSoundOn);
        final TextView soundOffText = (TextView) findViewById(R.id.btnSetupSoundOff);
        soundOn = AppUtils.getBoolean(this, "set_sound");
        setToggleState(soundOn, soundOnText, soundOffText);

        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Flips the value, stores it, then redraws, so the preference and the visible
                // label stay in step.
                soundOn = (!soundOn);
                AppUtils.putBoolean(SettingActivity.this, "set_sound", soundOn);
                setToggleState(soundOn, soundOnText, soundOffText);
            }
        });

        RelativeLayout vibrationButton = (RelativeLayout) findViewById(R.id.btnSetupVibration);
        final TextView vibrationOnText = (TextView) findViewById(R.id.btnSetupVibrationOn);
        final TextView vibrationOffText = (TextView) findViewById(R.id.btnSetupVibrationOff);
        vibrationOn = AppUtils.getBoolean(this, "set_vib");
        setToggleState(vibrationOn, vibrationOnText, vibrationOffText);

        vibrationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                vibrationOn = (!vibrationOn);
                AppUtils.putBoolean(SettingActivity.this, "set_vib", vibrationOn);
                setToggleState(vibrationOn, vibrationOnText, vibrationOffText);
            }
        });

        ((RelativeLayout) findViewById(R.id.btnUsedTerm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUsedTerm();
            }
        });

        ((RelativeLayout) findViewById(R.id.btnPrivacyTerm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrivacyTerm();
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden label frees its space and the visible one
     * takes its place.
     */
    private void setToggleState(boolean on, TextView btnOn, TextView btnOff)
    {
        if (on)
        {
            btnOn.setVisibility(View.VISIBLE);
            btnOff.setVisibility(View.GONE);
        }
        else
        {
            btnOn.setVisibility(View.GONE);
            btnOff.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callable from any thread because the show or dismiss is posted to the UI thread. Returns
     * without effect if initProgressDialog has not run.
     */
    private void setProgressVisible(final boolean show)
    {
        if (progressDialog == null)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                if (show) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void initProgressDialog()
    {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("작업 중...");
        }
    }

    private void showResetConfirm()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_msg)
                .setMessage(R.string.setting_lectured_init_msg)
                .setNegativeButton(R.string.cancel_msg, null)
                .setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The reset works on the database and on files, so it runs on a new
                        // thread. The progress show, progress dismiss and done dialog are each
                        // posted to the UI thread, in that order.
                        Thread resetThread = new Thread(new Runnable() {
                            public void run()
                            {
                                setProgressVisible(true);
                                resetStudyRecords();
                                setProgressVisible(false);

                                runOnUiThread(new Runnable() {
                                    public void run()
                                    {
                                        showResetDone();
                                    }
                                });
                            }
                        });

                        resetThread.start();
                    }
                }).show();
    }

    /**
     * Reads the category-2 video list and study list first. It then sets plist status 0 for each
     * index from 0 to the study list size minus one, in the database and in the in-memory entry
     * under that key. Last, it deletes the videos of the category-2 list and of the list from
     * getAviFiles with no argument.
     */
    private void resetStudyRecords()
    {
        HistoryDatabase db = new HistoryDatabase(SettingActivity.this);
        db.open();
        ArrayList<TreeNode> aviFiles = db.getAviFiles(2);
        SparseArray<LectureItem> studyList = db.getStudyList(2);
        for (int i = 0; i < studyList.size(); i++) {
            db.updatePlistStatus(i, 0, 2);
            studyList.get(i).plistStatus = 0;
        }
        db.close();

        deleteLectureVideos(aviFiles);
        deleteLectureVideos(db.getAviFiles());
    }

    /**
     * For each node, it sets the boolean preference keyed by the node's label to false and deletes
     * the matching file if present. Example: label "x.mp4" gives externalPath +
     * "/pocketkorea/avi/x.mp4". The result of delete is ignored.
     */
    private void deleteLectureVideos(List<TreeNode> files) {
        for (TreeNode af : files) {
            AppUtils.putBoolean(SettingActivity.this, af.label, false);
            File videoFile = new File(externalPath + "/pocketkorea/avi/" + af.label);
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }
    }

    /**
     * Reached through runOnUiThread from the reset thread, since the dialog has to be built on the
     * UI thread.
     */
    private void showResetDone()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_msg)
                .setMessage(R.string.setting_lectured_init_done_msg)
                .setPositiveButton(R.string.ok_msg, null)
                .show();
    }

    /**
     * Every finish, including the one made by the default back handling, slides this screen out to
     * the right.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100);
    }

    /**
     * Rebuilds the login section on every resume, and also when logout or the end of an auto-login
     * call this method directly.
     */
    public void onResume() {
        super.onResume();

        RelativeLayout btnUsedTerm = (RelativeLayout) findViewById(R.id.btnUsedTerm);
        RelativeLayout btnPrivacyTerm = (RelativeLayout) findViewById(R.id.btnPrivacyTerm);
        // The lite license hides every login item and both term rows, and no auto-login runs.
        if (LicenseConfig.defaultLicense == LicenseConfig.LicenseType.lite) {
            ((RelativeLayout) findViewById(R.id.layout_login)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.btnLogin)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.btnLogout)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.btnUserInfo)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.btnSeolLecture)).setVisibility(View.GONE);

            btnUsedTerm.setVisibility(View.GONE);
            btnPrivacyTerm.setVisibility(View.GONE);
        } else {
            RelativeLayout btnSeolLecture = (RelativeLayout) findViewById(R.id.btnSeolLecture);

            // Auto-login runs on every resume when the login version is at least 0. This includes
            // an existing session, which re-validates its own key. Its end redraws this section
            // through onResume once more, which then skips the login.
            if (AppUtils.getAppLoginVersion(this) >= 0) {
                if (loginChecked)
                    loginChecked = false;
                else
                    autoLogin();
            }

            // Until the auto-login has answered, isLoggedIn holds the state from before it.
            if (LoginSession.isLoggedIn && (AppUtils.getAppLoginVersion(this) >= 0)) {
                btnUsedTerm.setVisibility(View.GONE);
                btnPrivacyTerm.setVisibility(View.GONE);

                if (LoginSession.hasPermission) {
                    btnSeolLecture.setVisibility(View.VISIBLE);
                    btnSeolLecture.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            goSeolLecture();
                        }
                    });
                } else {
                    btnSeolLecture.setVisibility(View.GONE);
                }

                LinearLayout btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
                btnLogin.setVisibility(View.GONE);

                RelativeLayout btnLogout = (RelativeLayout) findViewById(R.id.btnLogout);
                btnLogout.setVisibility(View.VISIBLE);
                btnLogout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Clears the session and the stored key, then redraws the section by
                        // calling onResume directly.
                        LoginSession.clearLogin();
                        AppUtils.removeKey(SettingActivity.this, "LoginKey");
                        onResume();
                    }
                });

                RelativeLayout btnUserInfo = (RelativeLayout) findViewById(R.id.btnUserInfo);
                btnUserInfo.setVisibility(View.VISIBLE);
                btnUserInfo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        goUserInfo();
                    }
                });
            } else {
                // Logged out, or login version below 0: the login button and the term rows are
                // shown, and logout, user info and lecture rows are hidden.
                LinearLayout btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
                btnLogin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        goLogin();
                    }
                });
                btnLogin.setVisibility(View.VISIBLE);

                ((RelativeLayout) findViewById(R.id.btnLogout)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.btnUserInfo)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.btnSeolLecture)).setVisibility(View.GONE);

                btnUsedTerm.setVisibility(View.VISIBLE);
                btnUsedTerm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openUsedTerm();
                    }
                });
                btnPrivacyTerm.setVisibility(View.VISIBLE);
                btnPrivacyTerm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openPrivacyTerm();
                    }
                });
            }
        }
    }

    /**
     * Does nothing unless AuthUtils.checkNetworkAvailable returns true; goUserInfo and
     * goSeolLecture use the same guard.
     */
    private void goLogin() {
        if (!AuthUtils.checkNetworkAvailable(this))
            return;
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
    }

    private void goUserInfo() {
        if (!AuthUtils.checkNetworkAvailable(this))
            return;
        startActivity(new Intent(this, UserInfoActivity.class));
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
    }

    private void goSeolLecture() {
        if (!AuthUtils.checkNetworkAvailable(this))
            return;
        startActivity(new Intent(this, LectureListActivity.class));
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
    }

    /**
     * Uses the live session key when logged in, else the stored "LoginKey". With no stored key, or
     * an empty one, it returns before showing the dialog or starting a request.
     */
    private void autoLogin() {
        String loginKey = null;
        if (LoginSession.isLoggedIn)
            loginKey = LoginSession.loginKey;
        else {
            loginKey = AppUtils.getString(this, "LoginKey");
            if (loginKey == null)
                return;
            if (loginKey.length() <= 0)
                return;
        }

        // The dialog is shown before the request and dismissed by the request callbacks.
        loadingDialog = IndicatorDialog.show(this, null, null);

        // loginWithKey waits for the answer, so it runs off the UI thread
        final String params = new ApiRequest(this).userInfoLoginKeyRequest(loginKey);
        new Thread(new Runnable() {
            public void run() {
                loginWithKey(params);
                // After the blocking call returns, this sets loginChecked and re-enters onResume,
                // which clears the flag instead of starting another auto-login. An activity that
                // is finishing skips the redraw.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isFinishing())
                            return;
                        loginChecked = true;
                        onResume();
                    }
                });
            }
        }).start();
    }

    /**
     * Dismisses the dialog only while it is showing; any exception from dismiss is swallowed.
     */
    private void dismissLoadingDialog() {
        if ((loadingDialog != null) && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the request and waits on the calling (worker) thread for the response. Result code 0
     * with non-empty id, email and permission saves the session. Code 0 with an empty field
     * changes nothing. Any other code drops the stored key and the session. A failed request or a
     * JSON error leaves the login state unchanged.
     */
    private void loginWithKey(String params) {
        // These callbacks only dismiss the loading dialog. The response itself is read from the
        // task's return value below, not in onSuccess.
        RequestTask.Callback callback = new RequestTask.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String result) {
                Log.d("TEST_GET_INFO", "response received");

                // onSuccess posts the dismiss to the UI thread, while onError and onCancel call it
                // directly.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
            }

            @Override
            public void onError(int errCode) {
                dismissLoadingDialog();
            }

            @Override
            public void onCancel() {
                dismissLoadingDialog();
            }
        };

        RequestTask requestTask = new RequestTask(this, callback);
        requestTask.setRequestData(params);

        String response = null;
        try {
            // get() blocks this worker thread until the task returns its result. A null or empty
            // response, or any exception here, returns with the login state unchanged.
            response = requestTask.execute().get();
            if ((response == null) || ("".equals(response))) {
                Log.d("Alert", "Fail to get result of dataAsyncTask");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Alert", "Async Exception");
            return;
        }

            try {
                Object json = new JSONTokener(response).nextValue();
                JSONObject service = ((JSONObject) json).getJSONObject("pkh_msg_res");
                JSONObject serviceData = service.getJSONObject("service_data");

                // Read from pkh_msg_res.service_data. A missing object or key throws
                // JSONException, which the catch below logs.
                int resultCode = serviceData.getInt("resultcode");
                if (resultCode == 0)
                {
                    // org.json's getString throws for a missing key instead of returning null, so
                    // a missing id, email, permission or loginkey ends in the catch.
                    String id = serviceData.getString("id");
                    String email = serviceData.getString("email");
                    String permission = serviceData.getString("permission");
                    String loginKey = serviceData.getString("loginkey");

                    if ((id != null) && (email != null) && (permission != null) &&
                            (!"".equals(id)) && (!"".equals(email)) && (!"".equals(permission)))
                    {
                        Log.d("Alert", "Login Successfully");
                        LoginSession.isLoggedIn = true;
                        // A permission of "1" is passed as true and any other value as false. The
                        // loginkey is not checked for emptiness.
                        LoginSession.saveLogin(id, email, loginKey, "1".equals(permission));
                    }

                    Log.d("Alert", "Login process is done");
                    return;
                }

                // Only code 400 shows the expiry toast. Every other nonzero code also reaches the
                // removal below. Example: code 500 drops the key and the session without a toast.
                if (resultCode == 400) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SettingActivity.this, "로그인키가 만료되었습니다", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Log.d("Alert", "Loginkey for autologin is removed");
                AppUtils.removeKey(this, "LoginKey");
                LoginSession.clearLogin();
            } catch (JSONException e) {
                e.getStackTrace();
                Log.d("Alert", "JSON Exception");
            }
    }

    /**
     * Opens JoinTermActivity with the terms URL and title from resources. openPrivacyTerm does the
     * same with the privacy strings.
     */
    private void openUsedTerm() {
        Intent intent = new Intent(this, JoinTermActivity.class);
        intent.putExtra("url", getResources().getString(R.string.agreement_term_url));
        intent.putExtra("title", getResources().getString(R.string.agreement_term_title));
        startActivity(intent);
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
    }

    private void openPrivacyTerm() {
        Intent intent = new Intent(this, JoinTermActivity.class);
        intent.putExtra("url", getResources().getString(R.string.privacy_term_url));
        intent.putExtra("title", getResources().getString(R.string.privacy_term_title));
        startActivity(intent);
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
    }
}
