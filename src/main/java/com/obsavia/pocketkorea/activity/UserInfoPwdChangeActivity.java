/*
 * Lets a logged-in user set a new password. submitPassword checks that both fields are filled and
 * match, then asks AuthUtils.validatePassword to accept the password for the current user id. It
 * then hashes the password with SHA-256 and sends it through requestPwdChange. A success code
 * removes the stored login key, clears the session and closes the screen, so the user must log in
 * again; other codes clear the fields and show a message. onCreate and onResume both close the
 * screen when LoginSession has no logged-in user id.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 비밀번호 변경 화면
public class UserInfoPwdChangeActivity extends Activity {
	private Context context = null;
	private EditText pwdField = null;
	private EditText rePwdField = null;
	private TextView confirmButton = null;
    
	private IndicatorDialog loadingDialog = null;				// 웹통신 대기중 표시할 로딩창
	
	/**
	 * Uses the activity itself, so it works even when the context field is unset, as in the failed
	 * login check in onCreate.
	 */
	private void showToast(String message){
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
	
	// 비밀번호 변경 요청을 서버에 보내고 결과를 토스트로 알린다.
	private void requestPwdChange(String requestData) {

		RequestTask requestTask = new RequestTask(this, new RequestTask.Callback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(String data) {
				Log.d("TEST_GET_JOIN", data);
				JSONObject json;
				// Stays -1 if the response can't be parsed, which falls through to the final
				// failure branch.
				int result = -1;
				try {
					json = (JSONObject) new JSONTokener(data).nextValue();
					result = json.getJSONObject("pkh_msg_res").getJSONObject(
							"service_data").getInt("result");
				} catch (JSONException e) {
					e.getStackTrace();
				}

				// The dialog is dismissed first, before any outcome is reported.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
					}
				});
				// 1 성공, 100 새 비밀번호 필요, 그 외 오류, 파싱 실패 시 -1
				if (result == 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String tempMsg = "비밀번호가 변경되었습니다\n다시 로그인하세요";
							showToast(tempMsg);
						}
					});
					// 로그인 정보 초기화
					AppUtils.removeKey(UserInfoPwdChangeActivity.this,
							"LoginKey");
					// The stored "LoginKey" entry is removed just above and the in-memory session
					// is cleared here, both before the screen closes.
					LoginSession.clearLogin();
					finish();
				} else if (result == 100) {
					// Code 100 keeps the user on the screen with empty fields so that a different
					// password can be entered.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearFields();
							String tempMsg = "새로운 비밀번호를 입력하세요";
							showToast(tempMsg);
						}
					});
				} else if (result > 1) {
					Log.d("TEST_04", "111708");
					// Codes above 1 other than 100, such as 2, ask the user to contact the
					// administrator; 0, negative values and -1 land in the last branch, and both
					// clear the fields.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearFields();
							String tempMsg = "오류: 관리자에게 문의해주세요";
							showToast(tempMsg);
						}
					});
				} else {
					Log.d("TEST_05", "111708");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearFields();
							String tempMsg = "오류: 비밀번호 변경이 실패하였습니다";
							showToast(tempMsg);
						}
					});
				}
			}

			@Override
			public void onError(int code) {
				// A network error or cancel only dismisses the dialog; the fields and screen stay
				// as they were.
				hideLoading();
			}

			@Override
			public void onCancel() {
				hideLoading();
			}
		});

		requestTask.setRequestData(requestData);
		requestTask.execute();
	}
	
	private void bindViews() {
        context = this;

        pwdField = (EditText) findViewById(R.id.et_pwd_change);
        rePwdField = (EditText) findViewById(R.id.et_repwd_change);
		confirmButton = (TextView) findViewById(R.id.tv_btn_pwd_change);
        
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                	submitPassword();
                } catch (Exception e){

                }
            }
        });
	}
	
	private void hideLoading(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			try{
				loadingDialog.dismiss();
			}catch(Exception e){};
		}
	}
	
	private void submitPassword(){
		String pwd = pwdField.getText().toString();
		String repwd = rePwdField.getText().toString();
		
		// The checks run in a fixed order: empty, mismatch, then policy. Each failure clears both
		// fields, refocuses and returns before the loading dialog is shown.
		if(pwd == null || repwd == null || "".equals(pwd) || "".equals(repwd)){
			clearFields();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String tempMsg = "비밀번호를 입력하세요";
					showToast(tempMsg);
				}
			});
			return;
		}
		
		if(!pwd.equals(repwd)){
			clearFields();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String tempMsg = "재확인 비밀번호가 일치하지 않습니다";
					showToast(tempMsg);
				}
			});
			return;
		}
		
		// An empty string means the password passed; any other value is the message to show, which
		// is why it is displayed unchanged below.
		String isValidPwd = AuthUtils.validatePassword(LoginSession.userId,	pwd);
		
		if(!"".equals(isValidPwd)){
			clearFields();
			
			// Copied into a final local so the Runnable can capture it.
			final String errMessage = isValidPwd;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast(errMessage);
				}
			});
			return;
		}
		// 모든 항목을 만족하면 서버에 비밀번호 변경을 요청한다.
		IndicatorDialog tempIndi = loadingDialog;
		// From here on every early return must dismiss this dialog, and both failure branches
		// below do so.
		loadingDialog = IndicatorDialog.show(context, null, null);
		String shaPwd = "";
		try {
			// Only the hash reaches updatePasswordRequest; the plain text is not passed into the
			// request body built below.
			shaPwd = AuthUtils.sha256(pwd);
		}catch(Exception e){
			Log.d("Error", e.toString());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					String tempMsg = "오류";
					showToast(tempMsg);
				}
			});
			return;
		}
		
		String jsonDataMember = new ApiRequest(context).updatePasswordRequest(LoginSession.userId, shaPwd);
		// An empty body means the request could not be built, so no network call is made.
		if (!"".equals(jsonDataMember)) {
			// 요청 데이터 생성 성공. 서버에 비밀번호 변경 요청
			requestPwdChange(jsonDataMember);
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					String tempMsg = "오류";
					showToast(tempMsg);
				}
			});
			return;
		}
	}
	
	/**
	 * Leaves focus in the first field so the user can type both entries again.
	 */
	private void clearFields(){
		pwdField.setFocusable(true);
		pwdField.requestFocus();
		pwdField.setText("");
		rePwdField.setText("");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_userinfo_pwd_change);
		
		TopBar titleBar = (TopBar)findViewById(R.id.PwdChangeTopLayout);
		titleBar.setTitle(this, R.string.pwd_change_title);
		
		// When no user is logged in, bindViews is skipped, so the button never gets a listener
		// before finish takes effect.
		if( !LoginSession.isLoggedIn  || LoginSession.userId == null || "".equals(LoginSession.userId) ) {
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					String tempMsg = "로그인이 필요합니다";
					showToast(tempMsg);
				}
			});
			finish();
		}else{
			bindViews();
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}	
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// onCreate has already checked once; this repeat catches a session that ends while the
		// screen is in the background.
		if( !LoginSession.isLoggedIn  || LoginSession.userId == null || "".equals(LoginSession.userId) ) {
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					String tempMsg = "로그인이 필요합니다";
					showToast(tempMsg);
				}
			});
			finish();
		}

	}
}
