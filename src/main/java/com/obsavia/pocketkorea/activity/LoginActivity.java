/*
 * Collects a user ID and password, checks them locally, hashes the password with AuthUtils.sha256
 * and sends a login request through RequestTask. The reply string goes to
 * LoginSession.parseLoginResponse, and the integer it returns picks the outcome. The screen either
 * closes, moves to the password-change screen, or clears the session and shows a toast.
 * attemptLogin opens the progress dialog, and every callback path closes it through
 * dismissProgress. The side buttons open the join, find-ID and find-password screens with the same
 * slide transition, and a session that is already logged in closes the screen at creation.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

public class LoginActivity extends Activity {

	
	// UI references.
	private Context context = null;
    private EditText userIdInput = null;
    private EditText passwordInput = null;
    private CheckBox autoLoginCheckBox = null;
    private TextView autoLoginLabel = null;
    private TextView loginButton = null;
    private TextView joinButton = null;
    private TextView findIdButton = null;
    private TextView findPwdButton = null;
    /**
     * Stays null until the first login attempt. dismissProgress checks for null, so it can be
     * called before any attempt.
     */
    private IndicatorDialog progressDialog = null;
    
    private ViewGroup rootLayout = null;
    private View popupView = null;
    private LinearLayout footerLayout = null;
    private TextView hintText = null;
    private TextView noticeText = null;
    private boolean pendingFinish = false;

	/**
	 * Callers on the request callbacks wrap this in runOnUiThread rather than calling it directly.
	 */
	private void showToast (String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Runs the prepared request asynchronously. Every toast from the callbacks is posted through
	 * runOnUiThread, and the dialog is closed on each path: error, success, exception or cancel.
	 */
	private void requestLogin (String xmlString) {
		RequestTask logInRequest = new RequestTask(context, new RequestTask.Callback(){

			@Override
			public void onStart() {
				
			}

			@Override
			public void onError(int errorCode) {
				// Every transport failure, whatever its errorCode, ends in the same generic error
				// toast after the dialog is closed.
				Log.d("L-onAsyncRequestError", errorCode + "");
				dismissProgress();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast("로그인 오류");
					}
				});
			}
			
			@Override
			public void onSuccess(String xmlResult) {
				try {
					Log.d("L-onAsyReqCompleted", xmlResult);
					// The returned code selects a branch below. An exception thrown here or in a
					// branch goes to the catch, which shows the error toast but leaves the session
					// as it is.
					int result = LoginSession.parseLoginResponse(LoginActivity.this, xmlResult);
					Log.d("L-result:", result + "");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgress();	
						}
					});
					// Codes 0 and 2 are handled the same way: set STOP_UPDATE_POPUP in the app
					// preferences, show the success toast and close the screen.
					switch (result) {
					case 0:
						AppUtils.putBoolean(getApplicationContext(), "STOP_UPDATE_POPUP", true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("로그인하였습니다");
							}
						});
						finish();
						break;
						
					case 1:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("임시 비밀번호입니다.\n비밀번호를 변경해주세요");
							}
						});
						// Logged in with a temporary password: the user has to change it
						goToPwdChange();
						break;
						
					case 2:
						AppUtils.putBoolean(getApplicationContext(), "STOP_UPDATE_POPUP", true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("로그인하였습니다");
							}
						});
						finish();
						break;
						
					case 300:
						// A rejected credential clears any session state the parse may have set,
						// then puts focus on the password field so it can be entered again.
						LoginSession.clearLogin();
						passwordInput.setFocusable(true);
						passwordInput.requestFocus();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("아이디 또는 비밀번호를 확인해주세요");
							}
						});
						break;
										
					case 500:
						LoginSession.clearLogin();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("다른 마켓의 포켓한국사로 회원가입한 아이디입니다");
							}
						});
						break;
						
					// Any code not listed above, for example 400, clears the session and shows the
					// generic error toast.
					default:
						LoginSession.clearLogin();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("로그인 오류");
							}
						});
						break;	
					}
				} catch (Exception e) {
					Log.d("L-Error", e.toString());
					e.getStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("로그인 오류");	
						}
					});					
				}
			}

			@Override
			public void onCancel() {
				dismissProgress();
			}
		});
		// The request data must be set before execute so the task sends the body built in
		// attemptLogin.
		logInRequest.setRequestData(xmlString);
		logInRequest.execute();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		TopBar topBar = (TopBar)findViewById(R.id.LoginTopLayout);
		topBar.setTitle(this, R.string.login_title);
		// finish only schedules closing, so initViews below still runs for a logged-in session.
		if (LoginSession.isLoggedIn) {
			finish();
		}
		initViews();
	}
	
	/**
	 * context is assigned here, so showToast and the request code depend on onCreate having called
	 * this method first.
	 */
	private void initViews () {
		context = this;
		
		userIdInput = (EditText) findViewById(R.id.et_user_id);
		passwordInput = (EditText) findViewById(R.id.et_user_password);
		autoLoginCheckBox = (CheckBox) findViewById(R.id.cb_btn_auto_login);
		autoLoginLabel = (TextView) findViewById(R.id.txt_btn_auto_login);
		loginButton = (TextView) findViewById(R.id.tv_btn_login);
		joinButton = (TextView) findViewById(R.id.tv_btn_join);
		findIdButton = (TextView) findViewById(R.id.tv_btn_find_id);
		findPwdButton = (TextView) findViewById(R.id.tv_btn_find_pwd);
		rootLayout = (ViewGroup)findViewById(R.id.activity_login);
	
		autoLoginLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the label flips the checkbox, so the label and the box act as one
				// control.
				autoLoginCheckBox.setChecked(!autoLoginCheckBox.isChecked());
			}			
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();	
			}
		});
		
		joinButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				goToJoin();
			}
		});
		
		findIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFindId();
			}
		});
		
		findPwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToFindPwd();
			}
		});
	}
	
	/**
	 * Validation stops at the first failing check, and each check has its own toast and focus
	 * target. Only the ID is trimmed, so spaces count toward the password length. Example: ID
	 * "abc" with any password fails the 4–16 length rule, clears the password and shows the
	 * generic mismatch toast.
	 */
	private void attemptLogin() {
		// 1. Check network availability
		if (AppUtils.getNetworkType(this) < 0) {
			showToast("네트워크에 연결할 수 없습니다. 네트워크 환경(LTE/3G/Wi-Fi)을 확인하세요");
			return;
		}
		
		String userId = userIdInput.getText().toString().trim();
		String pwd = passwordInput.getText().toString();
		
		// 2. Check the format of ID and password
		if ("".equals(userId)) {
			userIdInput.setFocusable(true);
			userIdInput.requestFocus();
			passwordInput.setText("");
			showToast("아이디를 입력하세요");
			return;
		} else if ("".equals(pwd)) {
			passwordInput.setFocusable(true);
			passwordInput.requestFocus();
			showToast("비밀번호를 입력하세요");
			return;
		} else if (userId.length() < 4 || userId.length() > 16 
					|| pwd.length() < 8 || pwd.length() > 16) {
			userIdInput.setFocusable(true);
			userIdInput.requestFocus();
			passwordInput.setText("");
			showToast("아이디 또는 비밀번호가 일치하지 않습니다.");
			return;
		}
		
		
		// 3. Display the progress dialog
		progressDialog = IndicatorDialog.show(context, null, null);
		
		// 4. Hash the password
		String newPwd = null;
		try {
			// Only the hash is sent. If hashing throws, the dialog is closed and nothing is sent,
			// with no toast.
			newPwd = AuthUtils.sha256(pwd);
		} catch (Exception e) {
			Log.d("Error:SHA256", "Fail to encrypt the password in JoinActivity("+e.toString()+")");
			dismissProgress();
			return;
		}
		
		// The checkbox state goes into the request along with the ID and the hashed password.
		String requestForLogin = new ApiRequest(context).userInfoRequest(userId, newPwd, autoLoginCheckBox.isChecked());
		
		requestLogin(requestForLogin);
	}
		
	private void goToJoin() {
		Intent gotToJoin = new Intent(LoginActivity.this, JoinActivity.class);
		startActivity(gotToJoin);
		overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}
	
	private void goToFindId() {
		Intent goToFindId = new Intent(LoginActivity.this, LoginForgotUserActivity.class);
		// 2001 selects the find-ID tab. LoginForgotUserActivity switches to the password tab only
		// for 2002, so any other value also lands on find-ID.
		goToFindId.putExtra("LoginActivity", 2001);
		startActivity(goToFindId);
		overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}
	
	private void goToFindPwd () {
		Intent goToFindPwd = new Intent(LoginActivity.this, LoginForgotUserActivity.class);
		goToFindPwd.putExtra("LoginActivity", 2002);
		startActivity(goToFindPwd);
		overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}
	
	/**
	 * Unlike the other navigation methods, this one also finishes the login screen, so Back from
	 * password change does not return here.
	 */
	private void goToPwdChange () {
		Intent goToCangePwd = new Intent(LoginActivity.this, UserInfoPwdChangeActivity.class);
		startActivity(goToCangePwd);
		overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
		finish();
	}
	
	private void dismissProgress()
	{
		// Several callback paths may call this with no dialog opened or with one already closed,
		// so both cases are skipped. A failure inside dismiss is swallowed.
		if(progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch(Exception ex) {
				// ignored
			}
		}
	}

	@Override
	public void onBackPressed() {
		//pop-up을 보여주고 있을 경우에는
		if (rootLayout.indexOfChild(popupView) >= 0) {
			rootLayout.removeView(popupView);
			return;
		}
		super.onBackPressed();
		return;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
       finish();
    }
	
	
}
