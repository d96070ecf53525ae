/*
 * Lets a logged-in monthly member change their password. The change button runs validateAndChange,
 * which checks the three fields in a fixed order and runs the new password through
 * AuthUtils.validatePassword. It then hashes both passwords with sha256 and passes the request
 * JSON to requestPasswordChange, which sends it with RequestTask and turns the server's result
 * code into UI feedback. On code 1 the stored "LoginKey" is removed, LoginSession is cleared and
 * the screen finishes. onCreate and onResume both close the screen when LoginSession holds no
 * logged-in user, and fields are bound only by initViews after that check passes.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

/**
 * [비밀번호 변경] 월 회비회원 로그인 상태에서 비밀번호 변경화면
 */
public class UserInfoPwdChangeMonthlyActivity extends Activity {
	
	/**
	 * Set to this activity in initViews and used for toasts, the loading dialog and ApiRequest.
	 */
	private Context context = null;
		
	private EditText currentPwdEdit = null;
	private EditText newPwdEdit = null;
	private EditText newRepwdEdit = null;
	private TextView changeButton = null;
	
	/**
	 * Shown by validateAndChange just before the request is built; the error, cancel and success
	 * callbacks of the task each call dismissLoading to hide it.
	 */
	private IndicatorDialog loadingDialog = null;
		
	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	private void requestPasswordChange(String requestData) {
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
				// Stays -1 when the reply cannot be parsed or lacks pkh_msg_res, service_data or
				// result, which sends it into the "< 1" failure branch below.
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
				
				// Only code 1 is success: after the toast is posted, the stored login key and the
				// session are dropped, so the user must log in again, and the screen closes.
				if(resultCode == 1) { //비밀번호 변경 성공
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast("비밀번호가 변경되었습니다\n다시 로그인하세요");
						}
					});
					
					// 인증정보 삭제
					AppUtils.removeKey(UserInfoPwdChangeMonthlyActivity.this, "LoginKey");
					
					// 로그인정보 삭제
					LoginSession.clearLogin();
					
					// 페이지 종료
					finish();
					
				} else {
					
					// Codes below 1, including the -1 parse fallback, clear both new-password
					// fields as a failed change; 200 means the current password was wrong and
					// clears only that field; any other value, for example 2 or 500, clears the
					// new fields and shows the contact-admin message.
					Runnable action;
					
					if(resultCodeFinal < 1) { //비밀번호 변경 실패
						action = new Runnable() {
							
							@Override
							public void run() {
								clearNewPwdFields();
								showToast("오류: 비밀번호 변경이 실패하였습니다");
							}
						};
					} else if(resultCodeFinal == 200) { //현재 비밀번호 불일치
						action = new Runnable() {
							
							@Override
							public void run() {
								clearCurrentPwd();
								showToast("현재 비밀번호가 일치하지 않습니다");
							}
						};
					} else { //오류
						action = new Runnable() {
							
							@Override
							public void run() {
								clearNewPwdFields();
								showToast("오류: 관리자에게 문의해주세요");
							}
						};
					}
					
					runOnUiThread(action);
				}
			}

			@Override
			public void onCancel() {
				dismissLoading();
			}
		});
		// The JSON must be set before execute so the task sends it.
		task.setRequestData(requestData);
		task.execute();
	}

	private void initViews() {
		context = this;
		currentPwdEdit = (EditText)findViewById(R.id.et_current_pwd);
		newPwdEdit = (EditText)findViewById(R.id.et_new_pwd);
		newRepwdEdit = (EditText)findViewById(R.id.et_new_repwd_change);
		
		changeButton = (TextView)findViewById(R.id.tv_btn_pwd_change);
		// Any exception from validation, hashing or request building is turned into a generic "오류"
		// toast instead of escaping the click handler.
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					validateAndChange();
				} catch(Exception e) {
					showToast("오류");
				}
			}
		});
	}
	
	/**
	 * The null and isShowing checks make repeated calls from several callbacks harmless, and
	 * dismiss failures are swallowed.
	 */
	private void dismissLoading() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Checks stop at the first failure: empty current, empty new, empty re-entry, new equal to
	 * current, new differing from re-entry. For example current "abc1" and new "abc1" fail the
	 * fourth check and clear both new fields even when the re-entry matches. Only when all pass
	 * does validatePassword decide, with an empty returned message meaning the password is
	 * acceptable.
	 */
	private void validateAndChange() { //비밀번호 관련 정보 유효성 검사
		
		String currentPwd = currentPwdEdit.getText().toString();
		String newPwd = newPwdEdit.getText().toString();
		String newRepwd = newRepwdEdit.getText().toString();
		
		String message;
		Runnable action = null;	
		
		if(currentPwd == null || "".equals(currentPwd)) {
			
			// Field clearing happens right away, while the toast is kept in action and posted once
			// at the end of the method.
			clearCurrentPwd();
			action = new Runnable() {
				
				@Override
				public void run() {
					showToast("현재 비밀번호를 입력하세요");
				}
			};
			
		} else if(newPwd == null || "".equals(newPwd)) {
			
			clearNewPwdFields();
			action = new Runnable() {
				
				@Override
				public void run() {
					showToast("새로운 비밀번호를 입력하세요");
				}
			};
			
		} else if(newRepwd == null || "".equals(newRepwd)) {
			
			clearNewPwdFields();
			action = new Runnable() {
				
				@Override
				public void run() {
					showToast("새로운 비밀번호를 다시 입력하세요");
				}
			};
			
		} else if(newPwd.equals(currentPwd)) {
			
			// 새 비밀번호가 현재 비밀번호와 같은 경우
			clearNewPwdFields();
			action = new Runnable() {
				
				@Override
				public void run() {
					showToast("새로운 비밀번호를 입력하세요");
				}
			};
			
		} else if(!newPwd.equals(newRepwd)) {
			
			clearNewPwdFields();
			action = new Runnable() {
				
				@Override
				public void run() {
					showToast("재확인 비밀번호가 일치하지 않습니다");
				}
			};
			
		} else {
			
			message = AuthUtils.validatePassword(LoginSession.userId, newPwd);
			
			// Every path that sends the request, or fails while building it, returns early, so the
			// final runOnUiThread(action) only runs on the validation-failure paths, each of which
			// has set action.
			if("".equals(message)) { //신규 비밀번호가 보안 규칙에 부합할 경우
				
				IndicatorDialog prevDialog = loadingDialog;
				loadingDialog = IndicatorDialog.show(context, null, null);
				
				String pwdEncodedCurrent; //현재 비밀번호 encrypted
				String pwdEncodedNew; //신규 비밀번호 encrypted
				
				try {
					// Only SHA-256 hashes of the two passwords go into the request.
					pwdEncodedCurrent = AuthUtils.sha256(currentPwd);
					pwdEncodedNew = AuthUtils.sha256(newPwd);
				} catch(Exception e) {
					Log.d("Error", e.toString());
					
					action = new Runnable() {
						
						@Override
						public void run() {
							showToast("오류");
						}
					};
					runOnUiThread(action);
					return;
				}
				
				ApiRequest apiRequest = new ApiRequest(context);
				String requestJson = apiRequest.updatePasswordMonthlyRequest(LoginSession.userId, pwdEncodedCurrent, pwdEncodedNew); //암호화 된 정보가 요청 정보에 포함됨
				
				// An empty string from ApiRequest means the request could not be built, so nothing
				// is sent.
				if("".equals(requestJson)) {
					
					action = new Runnable() {
						
						@Override
						public void run() {
							showToast("오류");
						}
					};
					runOnUiThread(action);
					return;
				}

				requestPasswordChange(requestJson);
				return;
			} else { //신규 비밀번호에 보안 규칙 위반 사항이 있을 경우
				
				clearNewPwdFields();
				
				final String messageFinal = message;
				action = new Runnable() {
					
					@Override
					public void run() {
						showToast(messageFinal);
					}
				};
			}
		}
		
		runOnUiThread(action);
	}
	
	/**
	 * The field is made focusable before requestFocus so that it can take focus.
	 */
	private void clearCurrentPwd() {
		
		currentPwdEdit.setFocusable(true);
		currentPwdEdit.requestFocus();
		currentPwdEdit.setText("");
	}
	
	/**
	 * The re-entry field is cleared together with the new one so the pair must be typed again as a
	 * match.
	 */
	private void clearNewPwdFields() { //새로운 비밀번호 (및 재확인 비밀번호) 지움
		newPwdEdit.setFocusable(true);
		newPwdEdit.requestFocus();
		newPwdEdit.setText("");
		newRepwdEdit.setText("");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_pwd_change_monthly);

		TopBar topBar = (TopBar)findViewById(R.id.PwdChangeMonthlyTopLayout);
		topBar.setTitle(this, R.string.pwd_change_title);
				
		// (예외처리)
		if(!LoginSession.isLoggedIn || LoginSession.userId == null || "".equals(LoginSession.userId)) { //로그인 중 아닐 경우 종료
			// Returning here skips initViews, so the fields are never bound for this instance and
			// the screen just closes.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showToast("로그인이 필요합니다");
				}
			});
			finish();
			return;
		}
		
		initViews();

		// 화면이 보여지면서 키패드가 바로 나타나지 않도록
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// (예외처리)
		if(!LoginSession.isLoggedIn || LoginSession.userId == null || "".equals(LoginSession.userId)) { //로그인 중 아닐 경우 종료
			// Repeating the check on resume closes the screen if the login was cleared while it
			// was in the background.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showToast("로그인이 필요합니다");
				}
			});
			finish();
			return;
		}
	}
}
