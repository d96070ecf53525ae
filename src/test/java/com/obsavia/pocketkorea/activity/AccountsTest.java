/*
 * Drives the account screens through Robolectric against the shared StubServer: joining, logging
 * in, the identity check for under-fourteens, receipt upload, recovering an id or password, and
 * the password-checked changes to email, password and membership. Each test starts from
 * AppTest.freshApp. It reads the outcome from the latest toast, from the dialogs and started
 * activities, and from the users the server records. Server answers arrive on background threads
 * and post back to the main looper, so tests wait with waitForToast or AppTest.idleUntil instead
 * of asserting right after a click.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.network.state.AppState;
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorealite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.StubServer;

/** The paid edition's account screens against the API, date and upload stand-ins. */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountsTest {

    private static final String PASSWORD = "hist0ry!23";
    private Context app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = AppTest.freshApp();
        server = StubServer.start();
        // The identity result lives in static AppState fields, which are cleared so that one
        // test's verification or birth date cannot leak into the next.
        AppState.identityVerified = false;
        AppState.certCode = "";
        Arrays.fill(AppState.birthDate, null);
        // Clearing the toasts keeps waitForToast from matching a toast that an earlier test
        // showed.
        ShadowToast.reset();
    }

    /** Types into a field as a user does, which gives it the focus. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    private static void waitForToast(String text) throws Exception {
        // Waits up to 15 seconds for the latest toast to show exactly this text; only the latest
        // toast is compared, so an earlier toast that was already replaced does not count.
        AppTest.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** A member on the stand-in, logged in on the device. */
    private StubServer.User loggedIn(String id, String email) throws Exception {
        // The server stores the SHA-256 of the password, the same form that joining stores, so
        // logging in with the plain PASSWORD matches it.
        StubServer.User user = server.addUser(id, email, AuthUtils.sha256(PASSWORD), "0");
        LoginSession.saveLogin(id, email, "", false);
        return user;
    }

    private LoginActivity login(String id, String password, boolean autoLogin) {
        // setup takes the activity through create, start and resume, so its views can be clicked.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.et_user_id, id);
        type(activity, R.id.et_user_password, password);
        // The toggle is set before the login click, and the join test then checks the stored login
        // key.
        if (autoLogin) activity.findViewById(R.id.txt_btn_auto_login).performClick();
        activity.findViewById(R.id.tv_btn_login).performClick();
        return activity;
    }

    @Test
    public void joinThenLoginWithTheSamePassword() throws Exception {
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        // Found through the root view of agree_up and waited for, because the popup becomes
        // visible only after posted work runs.
        View agePopup = join.findViewById(R.id.agree_up).getRootView().findViewById(R.id.agree_time);
        AppTest.idleUntil(() -> agePopup.getVisibility() == View.VISIBLE, 15000);
        assertTrue(((TextView) agePopup).getText().toString().endsWith("기준"));
        join.findViewById(R.id.agree_up).performClick();
        // Choosing agree_up removes the age choice from the layout: findViewById then returns
        // null, which it would not do for a view that is only hidden.
        assertNull(join.findViewById(R.id.agree_up));

        fillJoinFormAndJoin(join, "joinuser1", "join1@example.com", R.id.rbtn_high);
        waitForToast("회원가입 되었습니다");
        assertTrue(join.isFinishing());
        // rbtn_high was chosen as the purpose, and the server records the new member with type 3.
        assertEquals(3, server.users.get("joinuser1").type);
        assertEquals(AuthUtils.sha256(PASSWORD), server.users.get("joinuser1").password);
        // the password check writes none of the typed characters to the log
        assertTrue(ShadowLog.getLogsForTag("Utils: isValidPwd").stream().noneMatch(l -> l.msg.contains(" = " + PASSWORD.charAt(0))));

        // Logs in with auto-login on, which must store the server's login key under LoginKey.
        LoginActivity login = login("joinuser1", PASSWORD, true);
        waitForToast("로그인하였습니다");
        assertTrue(login.isFinishing());
        assertTrue(LoginSession.isLoggedIn);
        assertEquals(server.users.get("joinuser1").loginKey, AppUtils.getString(app, "LoginKey"));
    }

    /** A free id checked, valid fields, a purpose and both agreements, then the join button. */
    private static void fillJoinFormAndJoin(JoinActivity join, String id, String email, int purpose) throws Exception {
        type(join, R.id.et_join_id, id);
        // The duplicate check has to answer before the join, because joining with an unchecked id
        // is refused.
        join.findViewById(R.id.tv_btn_check_duplicate).performClick();
        waitForToast("사용할 수 있는 아이디입니다");
        type(join, R.id.et_join_email, email);
        type(join, R.id.et_join_pwd, PASSWORD);
        type(join, R.id.et_join_repwd, PASSWORD);
        join.findViewById(purpose).performClick();
        join.findViewById(R.id.cb_agreement).performClick();
        join.findViewById(R.id.cb_privacy).performClick();
        join.findViewById(R.id.tv_btn_join).performClick();
    }

    @Test
    public void joinChecksItsFieldsInOrderAndRefusesATakenId() throws Exception {
        // takenid1 is registered first, so both the duplicate check and the final email check hit
        // an existing member.
        server.addUser("takenid1", "taken@example.com", "x", "0");
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        // Each click below comes after one more field is fixed, so the toast shows which check
        // runs next; these checks answer at once, without a server round trip.
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("아이디를 입력하세요", ShadowToast.getTextOfLatestToast());
        type(join, R.id.et_join_id, "ab");
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("아이디는 4~16자의 영문 또는 숫자만 가능합니다", ShadowToast.getTextOfLatestToast());
        type(join, R.id.et_join_id, "takenid1");
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("아이디 중복확인이 필요합니다", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.tv_btn_check_duplicate).performClick();
        waitForToast("이미 존재하는 아이디입니다");

        type(join, R.id.et_join_id, "freshid1");
        join.findViewById(R.id.tv_btn_check_duplicate).performClick();
        waitForToast("사용할 수 있는 아이디입니다");
        // The email field is still empty here, so the password checks run before the email check;
        // the run abc in this password trips the sequence rule.
        type(join, R.id.et_join_pwd, "xq!abc7k9m");
        type(join, R.id.et_join_repwd, "xq!abc7k9m");
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("연속성을 가진 문자열은 사용할 수 없습니다", ShadowToast.getTextOfLatestToast());
        type(join, R.id.et_join_pwd, PASSWORD);
        type(join, R.id.et_join_repwd, "other!234x");
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("재확인 비밀번호가 일치하지 않습니다", ShadowToast.getTextOfLatestToast());
        type(join, R.id.et_join_pwd, PASSWORD);
        type(join, R.id.et_join_repwd, PASSWORD);
        type(join, R.id.et_join_email, "not-an-email");
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("이메일 형식이 맞지 않습니다", ShadowToast.getTextOfLatestToast());
        type(join, R.id.et_join_email, "taken@example.com");
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("사용목적을 선택해주세요", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.rbtn_public).performClick();
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("이용약관 동의가 필요합니다", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.cb_agreement).performClick();
        join.findViewById(R.id.tv_btn_join).performClick();
        assertEquals("개인정보처리방침 동의가 필요합니다", ShadowToast.getTextOfLatestToast());
        join.findViewById(R.id.cb_privacy).performClick();
        join.findViewById(R.id.tv_btn_join).performClick();
        // Only this last failure waits for the server, and the screen stays open after it.
        waitForToast("해당 이메일 주소로 가입된 아이디가 존재합니다");
        assertFalse(join.isFinishing());
    }

    @Test
    public void loginChecksItsFieldsAndRefusesAWrongPassword() throws Exception {
        server.addUser("loginuser", "login@example.com", AuthUtils.sha256(PASSWORD), "0");
        // Empty fields are checked on the device, first the id and then the password.
        login("", PASSWORD, false);
        assertEquals("아이디를 입력하세요", ShadowToast.getTextOfLatestToast());
        login("loginuser", "", false);
        assertEquals("비밀번호를 입력하세요", ShadowToast.getTextOfLatestToast());
        // A password this short is refused on the device with the mismatch message, so this
        // assertion needs no wait.
        login("loginuser", "short", false);
        assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", ShadowToast.getTextOfLatestToast());

        // A well-formed but wrong password goes to the server, and its refusal leaves the user
        // logged out and the screen open.
        LoginActivity activity = login("loginuser", "wrong!pass9", false);
        waitForToast("아이디 또는 비밀번호를 확인해주세요");
        assertFalse(LoginSession.isLoggedIn);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void underFourteenGoesThroughTheIdentityPageWhoseBridgeAcceptsOrRefuses() throws Exception {
        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        // agree_down shows a notice dialog before the identity check starts.
        join.findViewById(R.id.agree_down).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(join.getString(R.string.notice_iv), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper once so the click's posted work starts the identity page for a
        // result.
        AppTest.idleUntil(() -> true, 0);
        Intent page = shadowOf(join).getNextStartedActivityForResult().intent;
        assertEquals(IVWebviewActivity.class.getName(), page.getComponent().getClassName());

        // the identity page calls the bridge: verified, born 2000-01-01
        IVWebviewActivity web = Robolectric.buildActivity(IVWebviewActivity.class, page).setup().get();
        // a link to another site opens outside the app, away from the bridge
        WebView webView = web.findViewById(R.id.ivWebview);
        // Returning true means the WebView does not load the page itself; the app starts an
        // activity with the URL instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/help"));
        assertEquals("https://www.example.com/help", shadowOf(web).getNextStartedActivity().getDataString());
        // The bridge methods are called by reflection, the way the page's script would call them
        // through the actionAndroid interface.
        Object bridge = shadowOf(webView).getJavascriptInterface("actionAndroid");
        bridge.getClass().getMethod("getCertCode", String.class).invoke(bridge, "7");
        bridge.getClass().getMethod("finish", String.class, String.class).invoke(bridge, "success", "20000101");
        AppTest.idleUntil(() -> true, 0);
        assertTrue(web.isFinishing());
        // The page's result is delivered by hand, because Robolectric does not pass a finished
        // activity's result back to its caller.
        shadowOf(join).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals(join.getString(R.string.success_iv), ShadowToast.getTextOfLatestToast());
        assertNull(join.findViewById(R.id.agree_up));

        // a refused check closes the join screen after the error dialog
        JoinActivity second = Robolectric.buildActivity(JoinActivity.class).setup().get();
        // The result code is the same RESULT_OK as before, but identityVerified is false, so the
        // join screen decides by the static flag the bridge sets and not by the result code.
        AppState.identityVerified = false;
        shadowOf(second).receiveResult(page, Activity.RESULT_OK, null);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(second.getString(R.string.error_iv), shadowOf(refused).getMessage().toString());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTest.idleUntil(() -> true, 0);
        assertTrue(second.isFinishing());
    }

    /** Serves one JPEG as a picked gallery image. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * The file the provider serves; the test sets it before the provider is registered.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same file read-only; the row-based methods do nothing because
            // the test only needs openFile.
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void joinWithAReceiptUploadsTheSavedImage() throws Exception {
        GalleryProvider.image = new File(app.getCacheDir(), "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(GalleryProvider.image)) {
            // A real encoded JPEG rather than raw bytes, so the upload starts with the marker
            // checked at the end of the test.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the provider under the authority used in the picked content URI below.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        // The server keeps uploads from earlier tests, so only a count above this one proves that
        // this test uploaded.
        int uploads = server.uploads.size();

        JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
        join.findViewById(R.id.agree_up).performClick();
        // The receipt row appears only after cb_joindate is ticked.
        assertEquals(View.GONE, join.findViewById(R.id.ll_attach_receipt).getVisibility());
        join.findViewById(R.id.cb_joindate).performClick();
        assertEquals(View.VISIBLE, join.findViewById(R.id.ll_attach_receipt).getVisibility());
        join.findViewById(R.id.btn_attach_receipt).performClick();
        Intent pick = shadowOf(join).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(join).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/42")));
        assertEquals(View.VISIBLE, join.findViewById(R.id.tvAttachNoti).getVisibility());
        assertEquals("첨부파일 삭제", ((TextView) join.findViewById(R.id.btn_attach_receipt)).getText().toString());

        fillJoinFormAndJoin(join, "receipt1", "receipt1@example.com", R.id.rbtn_univ);
        // asked first, then joined and uploaded
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Joining with a receipt first asks for confirmation; the join and the upload happen only
        // after the positive button is pressed.
        assertEquals(join.getString(R.string.alert_success_to_send_receipt), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("회원가입 되었습니다");
        AppTest.idleUntil(() -> server.uploads.size() > uploads, 15000);
        byte[] sent = server.uploads.get(server.uploads.size() - 1);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the uploaded bytes are the saved image
        // itself and not, for example, its path.
        assertEquals((byte) 0xFF, sent[0]);
        assertEquals((byte) 0xD8, sent[1]);
    }

    @Test
    public void receiptUploadReportsTheServersAnswerOnceOnTheMainThread() throws Exception {
        // Points the image folder at the cache dir, with a trailing slash, which is where
        // upload.jpg is written next.
        com.obsavia.pocketkorea.util.ImageSaver.currentPath = app.getCacheDir().getPath() + "/";
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "upload.jpg"))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        // A copy-on-write list, because the callbacks may run on a thread other than the test's.
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.obsavia.pocketkorea.network.UploadTask task = new com.obsavia.pocketkorea.network.UploadTask(app,
                new com.obsavia.pocketkorea.network.UploadTask.Callback() {
            @Override public void onStart() { }
            @Override public void onSuccess(String response) {
                calls.add("success " + response + " " + (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()));
            }
            @Override public void onError(int code) { calls.add("error " + code); }
            @Override public void onCancel() { }
        });
        task.setFilePath("upload.jpg");
        task.execute();
        AppTest.idleUntil(() -> !calls.isEmpty(), 15000);
        // After the first callback the test waits and runs the looper again, so a second,
        // duplicate callback would show up in calls.
        Thread.sleep(100);
        AppTest.idleUntil(() -> true, 0);
        // Exactly one success, carrying the server's OK reply and delivered on the main looper.
        assertEquals(Arrays.asList("success OK true"), calls);
    }

    @Test
    public void findIdByEmailAndTheTemporaryPasswordForcesAChange() throws Exception {
        server.addUser("forgot1", "forgot@example.com", AuthUtils.sha256(PASSWORD), "0");
        // The extra 2001 opens the screen in find-id mode; the 2002 below opens find-password
        // mode.
        LoginForgotUserActivity findId = Robolectric.buildActivity(LoginForgotUserActivity.class,
                new Intent(app, LoginForgotUserActivity.class).putExtra("LoginActivity", 2001)).setup().get();
        assertEquals(View.VISIBLE, findId.findViewById(R.id.rl_forgot_id).getVisibility());
        // The server answers an address that no member uses with the no-record toast.
        type(findId, R.id.et_email_for_forgot_id, "nobody@example.com");
        findId.findViewById(R.id.tv_btn_for_forgot_id).performClick();
        waitForToast("해당 이메일로 가입한 내역이 없습니다");
        type(findId, R.id.et_email_for_forgot_id, "forgot@example.com");
        findId.findViewById(R.id.tv_btn_for_forgot_id).performClick();
        waitForToast("이메일로 아이디가 발송되었습니다");

        LoginForgotUserActivity findPwd = Robolectric.buildActivity(LoginForgotUserActivity.class,
                new Intent(app, LoginForgotUserActivity.class).putExtra("LoginActivity", 2002)).setup().get();
        assertEquals(View.VISIBLE, findPwd.findViewById(R.id.rl_forgot_pwd).getVisibility());
        type(findPwd, R.id.et_id_for_forgot_pwd, "forgot1");
        type(findPwd, R.id.et_email_for_forgot_pwd, "forgot@example.com");
        findPwd.findViewById(R.id.tv_btn_for_forgot_pwd).performClick();
        waitForToast("이메일로 임시 비밀번호가 발송되었습니다");

        // Logs in with the temporary password the server mailed, which must lead straight to the
        // password change screen.
        LoginActivity login = login("forgot1", server.users.get("forgot1").mailedPassword, false);
        waitForToast("임시 비밀번호입니다.\n비밀번호를 변경해주세요");
        Intent change = shadowOf(login).getNextStartedActivity();
        assertEquals(UserInfoPwdChangeActivity.class.getName(), change.getComponent().getClassName());

        UserInfoPwdChangeActivity pwdChange = Robolectric.buildActivity(UserInfoPwdChangeActivity.class, change).setup().get();
        type(pwdChange, R.id.et_pwd_change, "n3wpass!word");
        type(pwdChange, R.id.et_repwd_change, "n3wpass!word");
        pwdChange.findViewById(R.id.tv_btn_pwd_change).performClick();
        waitForToast("비밀번호가 변경되었습니다\n다시 로그인하세요");
        // Changing the password ends the session, and the server clears its reissue flag and
        // stores the new hash.
        assertFalse(LoginSession.isLoggedIn);
        assertFalse(server.users.get("forgot1").reissue);
        assertEquals(AuthUtils.sha256("n3wpass!word"), server.users.get("forgot1").password);
    }

    private UserInfoPwdCheckActivity passwordCheck(int type, String password) {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // 1001 maps to the email change button, 1002 to the password change button and any other
        // code to withdrawal; the started intent must carry the same code.
        int button = type == 1001 ? R.id.rl_btn_userinfo_email_change : type == 1002 ? R.id.rl_btn_userinfo_pwd_change : R.id.rl_btn_userinfo_withdrawal;
        info.findViewById(button).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(type, intent.getIntExtra("UserInfoActivity", 0));
        UserInfoPwdCheckActivity check = Robolectric.buildActivity(UserInfoPwdCheckActivity.class, intent).setup().get();
        // The check screen only sends the typed password, so the caller waits for the result
        // itself.
        type(check, R.id.et_pwd_check, password);
        check.findViewById(R.id.tv_btn_pwd_check).performClick();
        return check;
    }

    @Test
    public void emailChangeAfterThePasswordCheckRefusesAnAddressInUse() throws Exception {
        loggedIn("mailuser", "mail@example.com");
        server.addUser("otheruser", "other@example.com", "x", "0");
        // A wrong password shows a toast and starts no next screen.
        UserInfoPwdCheckActivity wrong = passwordCheck(1001, "wrong!pass9");
        waitForToast("비밀번호가 일치하지 않습니다");
        assertNull(shadowOf(wrong).getNextStartedActivity());

        UserInfoPwdCheckActivity check;
        synchronized (server.users) {
            // the check button returns while the server has not answered yet
            check = passwordCheck(1001, PASSWORD);
        }
        // The wait starts only after the lock is released, so the server can answer and the check
        // screen can then start the next screen.
        Intent[] started = new Intent[1];
        AppTest.idleUntil(() -> (started[0] = shadowOf(check).getNextStartedActivity()) != null, 15000);
        Intent next = started[0];
        assertEquals(UserInfoEmailChangeActivity.class.getName(), next.getComponent().getClassName());
        UserInfoEmailChangeActivity change = Robolectric.buildActivity(UserInfoEmailChangeActivity.class, next).setup().get();
        type(change, R.id.et_email_change, "other@example.com");
        change.findViewById(R.id.tv_btn_email_change).performClick();
        waitForToast("현재 사용 중인 이메일입니다");
        type(change, R.id.et_email_change, "new@example.com");
        change.findViewById(R.id.tv_btn_email_change).performClick();
        waitForToast("이메일 주소가 변경되었습니다");
        // The new address shows in the server's record, not only in the toast.
        assertEquals("new@example.com", server.users.get("mailuser").email);
    }

    @Test
    public void withdrawalRemovesTheMemberAndEndsTheSession() throws Exception {
        loggedIn("leaver1", "leaver@example.com");
        // 1003 selects the withdrawal button, and the correct password alone carries the whole
        // withdrawal through.
        UserInfoPwdCheckActivity check = passwordCheck(1003, PASSWORD);
        waitForToast("회원탈퇴 되었습니다");
        assertTrue(check.isFinishing());
        assertFalse(LoginSession.isLoggedIn);
        // The member is gone from the server, not only logged out on the device.
        assertFalse(server.users.containsKey("leaver1"));
        // neither the check's nor the withdrawal's loading dialog stays
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        // screens that need a session close without one
        assertTrue(Robolectric.buildActivity(UserInfoActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(UserInfoPwdChangeActivity.class).setup().get().isFinishing());
        // Both screens finish during setup, and the login-required toast is the last one shown.
        assertEquals("로그인이 필요합니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void monthlyChangeRefusesAWrongCurrentPassword() throws Exception {
        loggedIn("monthly1", "monthly@example.com");
        // A saved login key, so the test can see that the successful change removes it.
        AppUtils.putString(app, "LoginKey", "some-key");
        UserInfoPwdChangeMonthlyActivity monthly = Robolectric.buildActivity(UserInfoPwdChangeMonthlyActivity.class).setup().get();
        type(monthly, R.id.et_current_pwd, "wrong!pass9");
        type(monthly, R.id.et_new_pwd, "n3wpass!word");
        type(monthly, R.id.et_new_repwd_change, "n3wpass!word");
        monthly.findViewById(R.id.tv_btn_pwd_change).performClick();
        // The wrong current password is refused only after a server round trip, so the test waits
        // for the toast.
        waitForToast("현재 비밀번호가 일치하지 않습니다");

        type(monthly, R.id.et_current_pwd, PASSWORD);
        type(monthly, R.id.et_new_pwd, "n3wpass!word");
        type(monthly, R.id.et_new_repwd_change, "n3wpass!word");
        monthly.findViewById(R.id.tv_btn_pwd_change).performClick();
        waitForToast("비밀번호가 변경되었습니다\n다시 로그인하세요");
        assertEquals(AuthUtils.sha256("n3wpass!word"), server.users.get("monthly1").password);
        // A successful change removes the saved login key and ends the session.
        assertNull(AppUtils.getString(app, "LoginKey"));
        assertFalse(LoginSession.isLoggedIn);
    }
}
