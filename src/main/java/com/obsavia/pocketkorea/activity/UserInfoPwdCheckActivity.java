/*
 * Asks the logged-in user to re-enter their password before one of three actions, chosen by the
 * int extra "UserInfoActivity": 1001 opens UserInfoEmailChangeActivity, 1002 opens
 * UserInfoPwdChangeActivity, 1003 withdraws the account. submitPassword hashes the input and sends
 * a user-info request through verifyPassword, whose onResponse accepts the password when id, email
 * and permission come back non-empty. For 1001 and 1002 it opens the next screen and finishes. For
 * 1003, startWithdrawal hashes the still-entered password again and sends a withdrawal request
 * that handleWithdrawal resolves. A single loadingDialog field is replaced by each step and hidden
 * by the task callbacks.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserInfoPwdCheckActivity extends Activity {
	
	private Context context = null;
	
	private EditText pwdEdit = null;
	private TextView actionButton = null;
	
	private IndicatorDialog loadingDialog = null;
	
	/**
	 * Read in onCreate before initViews, which labels the button from it; 1001 is email change,
	 * 1002 password change, 1003 withdrawal, and any other value makes initViews finish the
	 * screen.
	 */
	private int checkType; //이메일 변경, 비밀번호 변경, 회원탈퇴 요청 구분지을 변수
	
	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	private void verifyPassword(String requestData) {

		// onResponse runs on the main thread once the answer is in, after the dismiss that
		// onSuccess posted, so a withdrawal's own dialog is not the one dismissed.
		RequestTask task = new RequestTask(context, new RequestTask.Callback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onError(int code) {
				dismissLoading();
			}

			@Override
			public void onSuccess(String response) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissLoading();
					}
				});
			}

			@Override
			public void onCancel() {
				dismissLoading();
			}
		}) {
			@Override
			protected void onResponse(String response) {
				try {
					// 성공 / 에러 판결
					boolean isSuccess = false;

					// A reply missing any of the three keys, or with an empty value, counts as a
					// wrong password; a JSONException simply leaves isSuccess false.
					try {
						JSONTokener tokener = new JSONTokener(response);
						JSONObject item = (JSONObject)tokener.nextValue();
						JSONObject messageResult = item.getJSONObject("pkh_msg_res");				
						JSONObject serviceData = messageResult.getJSONObject("service_data");

						String id = serviceData.getString("id");
						String email = serviceData.getString("email");
						String permission = serviceData.getString("permission");

						if (id != null && email != null && permission != null
								&& !"".equals(id) && !"".equals(email) && !"".equals(permission)) {
							isSuccess = true;
						}
					} catch (JSONException e) {
						e.getStackTrace();
					}
			
					if (isSuccess) {

						// For 1003 it returns before finish, leaving this screen open with the
						// password still in pwdEdit, because startWithdrawal reads that field
						// again.
						if(checkType == 1001) {
							Intent intent = new Intent(UserInfoPwdCheckActivity.this, UserInfoEmailChangeActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.anim_custom_righttocenter_100_0,
									R.anim.anim_custom_centertoleft_0_m100);
						}
						else if(checkType == 1002) {
							Intent intent = new Intent(UserInfoPwdCheckActivity.this, UserInfoPwdChangeActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.anim_custom_righttocenter_100_0,
									R.anim.anim_custom_centertoleft_0_m100);
						}
						else if(checkType == 1003) {
							startWithdrawal();
							return;
						}
						finish();
					} else {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// 데이터 에러
								showToast("비밀번호가 일치하지 않습니다");
							}
						});

						// Clearing and refocusing the field lets the user retype at once.
						pwdEdit.setText("");
						pwdEdit.setFocusable(true);
						pwdEdit.requestFocus();
					}
				} catch (Exception e) {
					showToast("오류");
				}
			}
		};
		task.setRequestData(requestData);
		task.execute();
	}
	
	/**
	 * Results 1 and 2 both count as a completed withdrawal: the session is cleared and the screen
	 * finishes. pwdEdit is cleared right after execute, without waiting for the reply; the request
	 * already carries the hash.
	 */
	private void handleWithdrawal(String requestData) {
		RequestTask task = new RequestTask(this, new RequestTask.Callback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onError(int code) {
				dismissLoading();
			}

			@Override
			public void onSuccess(String response) {
				Log.d("TEST_GET_JOIN", response);
				
				// Stays -1 if the reply cannot be parsed, which ends in the "not withdrawn"
				// message below.
				int resultCode = -1;
				
				try {
					JSONTokener tokener = new JSONTokener(response);
					JSONObject item = (JSONObject)tokener.nextValue();
					JSONObject messageResult = item.getJSONObject("pkh_msg_res");				
					JSONObject serviceData = messageResult.getJSONObject("service_data");
					
					resultCode = serviceData.getInt("result");
				} catch (JSONException e) {
					e.getStackTrace();
				}
				
				final int resultCodeFinal = resultCode;
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissLoading();
					}
				});
				
				if(resultCodeFinal == 1 || resultCodeFinal == 2) { //회원 탈퇴 성공
					
					// 로그인 정보 삭제 (탈퇴로 회원 정보가 사라짐)
					LoginSession.clearLogin();
					
					// 제이슨 결과 처리 및 안내
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast("회원탈퇴 되었습니다");
						}
					});
					
					finish();
				} else { //회원 탈퇴 때 에러 발생
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// For example 3 or 500 gives the contact-admin message, while 0 or the
							// -1 fallback gives the not-withdrawn message.
							if(resultCodeFinal > 2) { //회원 탈퇴 때 에러 발생
								showToast("오류: 관리자에게 문의해주세요");
							} else {
								showToast("오류: 회원탈퇴가 되지 않았습니다");
							}
						}
					});
				}
			}

			@Override
			public void onCancel() {
				dismissLoading();
			}
		});
		task.setRequestData(requestData);
		task.execute();
		
		pwdEdit.setText("");
	}

	private void initViews() {

		context = this;

		pwdEdit = (EditText)findViewById(R.id.et_pwd_check);
		actionButton = (TextView)findViewById(R.id.tv_btn_pwd_check);
		// When the type is unknown, finish is called but the listener below is still attached; the
		// screen closes anyway.
		if(checkType == 1001)
			actionButton.setText("이메일 주소 변경");
		else if(checkType == 1002)
			actionButton.setText("비밀번호 변경");
		else if(checkType == 1003)
			actionButton.setText("회원탈퇴");
		else
			this.finish();
		actionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					submitPassword();
				} catch(Exception e) {}
			}
		});
	}

	/**
	 * Null and isShowing checks make extra calls harmless; dismiss failures are swallowed.
	 */
	private void dismissLoading() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
			} catch(Exception e) {}
		}
	}

	/**
	 * An empty field only refocuses it and shows a toast; no dialog is shown and no request is
	 * sent.
	 */
	private void submitPassword() {

		String password = pwdEdit.getText().toString();

		if (password != null && !"".equals(password)) {

			// The dialog is shown before hashing so it covers the whole round trip, and
			// verifyPassword's callbacks hide it.
			IndicatorDialog prevDialog = loadingDialog;
			loadingDialog = IndicatorDialog.show(context, null, null);
			
			String pwdEncoded;
			
			try {
				pwdEncoded = AuthUtils.sha256(password);
			} catch(Exception e) {
				Log.d("Error", e.toString());
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast("오류");
					}
				});
				return;
			}

			ApiRequest apiRequest = new ApiRequest(context);
			// Carries the user id and the hashed password; an empty result means the request could
			// not be built, so nothing is sent.
			String requestJson = apiRequest.userInfoRequest(LoginSession.userId, pwdEncoded, false);
			
			if("".equals(requestJson)) {
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast("오류");
					}
				});
				return;
			}
			
			verifyPassword(requestJson);
		} else {
			pwdEdit.setFocusable(true);
			pwdEdit.requestFocus();

			showToast("비밀번호를 입력하세요");
		}
	}
	
	/**
	 * Reached only from onResponse after a successful check with type 1003. It hashes the field's
	 * text again instead of reusing the first hash, so pwdEdit must still hold the verified
	 * password, which holds because the success path does not clear it.
	 */
	private void startWithdrawal() {
		IndicatorDialog prevDialog = loadingDialog;
		loadingDialog = IndicatorDialog.show(context, null, null);
		
		String password = pwdEdit.getText().toString();
		
		String pwdEncoded;
		
		try {
			pwdEncoded = AuthUtils.sha256(password);
		} catch(Exception e) {
			Log.d("Error", e.toString());
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showToast("오류");
				}
			});
			return;
		}
		
		ApiRequest apiRequest = new ApiRequest(context);
		String requestJson = apiRequest.withdrawalRequest(LoginSession.userId, pwdEncoded);
		
		if("".equals(requestJson)) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showToast("오류");
				}
			});
			return;
		}
		
		handleWithdrawal(requestJson);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_pwd_check);

		TopBar topBar = (TopBar)findViewById(R.id.PwdCheckTopLayout);
		topBar.setTitle(this, R.string.pwd_check_title);
		
		//변경 유형 체크 받기  (변경 요청 타입 받는단에서는 변수 담아 놓기)
		Intent ii = getIntent();
		Bundle bb = ii.getExtras();
		// Bundle.getInt returns 0 when the key is absent, which initViews treats as an unknown
		// type and closes the screen.
		checkType = bb.getInt("UserInfoActivity");
		
		initViews();

		// 화면이 보여지면서 키패드가 바로 나타나지 않도록
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 예외처리
		if(!LoginSession.isLoggedIn || LoginSession.userId == null || "".equals(LoginSession.userId)) {
			// Unlike the monthly change screen, the screen closes here without a toast.
			finish();
			return;
		}
	}
}
