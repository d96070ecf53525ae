/*
 * Helps a user recover an account on two tabs. Find-ID sends an email address. Find-password sends
 * an ID, an email, and a newly generated temporary password together with its hash. The int extra
 * "LoginActivity" set by the caller decides which tab shows first. Each send validates the input,
 * opens the progress dialog, builds the request with ApiRequest and runs a RequestTask. Its JSON
 * reply, read from pkh_msg_res.service_data, decides which toast appears and whether the screen
 * closes. Switching tabs restyles both tab buttons and clears every input.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginForgotUserActivity extends Activity {
	
	/**
	 * Assigned in initViews. showToast, IndicatorDialog and ApiRequest all use it, so initViews
	 * must run before any send.
	 */
	private Context context = null;
	
	private TextView forgotIdTab = null;
	private TextView forgotPwdTab = null;
	
	private RelativeLayout forgotIdLayout = null;
	private EditText emailForForgotId = null;
	private TextView forgotIdButton = null;
	
	private RelativeLayout forgotPwdLayout = null;
	private EditText idForForgotPwd = null;
	private EditText emailForForgotPwd = null;
	private TextView forgotPwdButton = null;
	
	/**
	 * Opened by each send method and closed by the request callbacks through dismissProgress.
	 */
	private IndicatorDialog progressDialog = null;
	
	private void showToast (String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Success means service_data holds a non-empty id and a non-empty date. Any parse failure
	 * leaves both null, which shows the no-account toast instead of an error.
	 */
	private void requestForgotId (String xmlString) {
		RequestTask requestForgotId = new RequestTask(context, new RequestTask.Callback() {
			@Override
			public void onStart() {
				Log.d("TEST1", "0");
			}

			@Override
			public void onError(int errorCode) {	
				// Only closes the dialog. No message is shown and the inputs are kept.
				dismissProgress();
			}
			
			@Override
			public void onSuccess(String xmlResult) {
				Log.d("TEST_GET_INFO", xmlResult);
				String id = null;
				String forgotDate = null;
				try{
					
					JSONObject resultJsonObject = (JSONObject) new JSONTokener(xmlResult).nextValue();
					// getJSONObject and getString throw JSONException when a key is missing, and
					// the catch below then leaves id and forgotDate as null.
					JSONObject tResponse = resultJsonObject.getJSONObject("pkh_msg_res");
					JSONObject tData = tResponse.getJSONObject("service_data");
					id = tData.getString("id");
					forgotDate = tData.getString("date");				
				} catch (JSONException e) {
					e.getStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();						
					}
				});
				
				if (id != null && forgotDate != null 
								&& !"".equals(id) && !"".equals(forgotDate)){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("이메일로 아이디가 발송되었습니다");						
						}
					});
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("해당 이메일로 가입한 내역이 없습니다");
						}
					});
				}
			}
			
			@Override
			public void onCancel() {
				dismissProgress();
			}
		});
		requestForgotId.setRequestData(xmlString);
		requestForgotId.execute();
	}
	
	/**
	 * Unlike find-ID, this reads a single integer result. Its sign and value choose the toast and
	 * whether the screen closes.
	 */
	private void requestForgotPwd (String xmlString) {
		RequestTask requestForgotPwd = new RequestTask(context, new RequestTask.Callback() {
			@Override
			public void onStart() {
				
			}

			@Override
			public void onError(int errorCode) {	
				dismissProgress();
			}
			
			@Override
			public void onSuccess(String xmlResult) {
				Log.d("TEST_GET_INFO", xmlResult);
				// -200 is the fallback value. If parsing fails, result stays -200 and the user
				// sees the Error 200 message.
				int result = -200;
		
				try{
					JSONObject resultJsonObject = (JSONObject) new JSONTokener(xmlResult).nextValue();
					JSONObject tResponse = resultJsonObject.getJSONObject("pkh_msg_res");
					JSONObject tData = tResponse.getJSONObject("service_data");
					result = tData.getInt("result");					
				} catch (JSONException e) {
					e.getStackTrace();
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();						
					}
				});
				
				// Any positive value counts as success and 0 means no matching member. The listed
				// negative codes map to fixed messages, and any other value, for example -700,
				// falls through to Error 900.
				String msgStr = null;
				if (result > 0) 			msgStr = "이메일로 임시 비밀번호가 발송되었습니다";
				else if (result == 0)		msgStr = "" +
													"정보와 일치하는 회원이 존재하지 않습니다";
				else if (result == -500)	msgStr = "Error 500: 오류: 다시 시도해주세요";
				else if (result == -400)	msgStr = "Error 400: 오류: 다시 시도해주세요";
				else if (result == -200)	msgStr = "Error 200: 오류: 관리자에게 문의해주세요";
				else if (result == -100)	msgStr = "Error 100: 오류: 관리자에게 문의해주세요";
				else if (result == -300)	msgStr = "Error 300: 오류: 다시 시도해주세요";
				else 						msgStr = "Error 900: 오류: 다시 시도해주세요";
				
				final String resultStr = msgStr;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast(resultStr);							
					}
				});
								
				// On failure both fields are cleared on the UI thread so the user enters them
				// again. On success the screen closes.
				if (result > 0) {
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							emailForForgotPwd.setText("");
							idForForgotPwd.setText("");
						}
					});
				}
			}
			
			@Override
			public void onCancel() {
				dismissProgress();
			}
		});
		requestForgotPwd.setRequestData(xmlString);
		requestForgotPwd.execute();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_forgot_user);	
	
		TopBar topBar = (TopBar) findViewById(R.id.ForgotUserTopLayout);
		topBar.setTitle(this, R.string.id_forgot_title);
		
		initViews();
		
		// Keeps the soft keyboard hidden on entry even though a tab requests focus inside
		// initViews.
		this.getWindow().setSoftInputMode(
	              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
	            );
	}
	
	private void initViews () {
		context = this;
		
		forgotIdLayout = (RelativeLayout)findViewById(R.id.rl_forgot_id);
		emailForForgotId = (EditText) findViewById(R.id.et_email_for_forgot_id);
		forgotPwdLayout = (RelativeLayout)findViewById(R.id.rl_forgot_pwd);
		idForForgotPwd = (EditText) findViewById(R.id.et_id_for_forgot_pwd);
		emailForForgotPwd = (EditText) findViewById(R.id.et_email_for_forgot_pwd);
		
		forgotIdTab = (TextView) findViewById(R.id.tv_btn_forgot_id);
		forgotIdTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotIdTab();
			}
		});
		forgotPwdTab = (TextView) findViewById(R.id.tv_btn_forgot_pwd);
		forgotPwdTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotPwdTab();
			}		
		});
		
		forgotIdButton = (TextView) findViewById(R.id.tv_btn_for_forgot_id);
		forgotIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendForgotIdEmail();
			}
		});
		
		forgotPwdButton = (TextView) findViewById(R.id.tv_btn_for_forgot_pwd);
		forgotPwdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendForgotPwdEmail();
			}			
		});
		
		// The caller chooses which tab is shown first
		int activityNum = getIntent().getExtras().getInt("LoginActivity");
		// Any value other than 2002 leaves the ID tab visible. That includes an absent key, which
		// getInt reads as 0. This path does not call showForgotIdTab, so the tab styling stays as
		// the layout defines it.
		if (activityNum == 2002) {
			showForgotPwdTab();
		} else {
			forgotIdLayout.setVisibility(View.VISIBLE);
			forgotPwdLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirrors showForgotPwdTab. The chosen tab gets the accent colour, bold type and the clicked
	 * background, while the other tab is reset. All inputs are cleared before focusing the first
	 * visible field.
	 */
	private void showForgotIdTab () {
		forgotPwdLayout.setVisibility(View.GONE);
		forgotIdLayout.setVisibility(View.VISIBLE);
		
		forgotIdTab.setTextColor(Color.parseColor("#7254cd"));
		// Passing the current typeface keeps its family while adding bold. The inactive tab gets
		// null, the default family, at normal weight.
		forgotIdTab.setTypeface(forgotIdTab.getTypeface(), Typeface.BOLD);
		forgotIdTab.setBackgroundResource(R.drawable.tab_shape_button_clicked);
		
		forgotPwdTab.setTypeface(null, Typeface.NORMAL);
		forgotPwdTab.setTextColor(Color.parseColor("#444444"));
		forgotPwdTab.setBackgroundResource(R.drawable.tab_shape_button);
		clearInputs();
		emailForForgotId.setFocusable(true);
		emailForForgotId.requestFocus();
	}
	
	private void showForgotPwdTab () {
		forgotIdLayout.setVisibility(View.GONE);
		forgotPwdLayout.setVisibility(View.VISIBLE);
		
		forgotPwdTab.setTextColor(Color.parseColor("#7254cd"));
		forgotPwdTab.setTypeface(forgotPwdTab.getTypeface(), Typeface.BOLD);
		forgotPwdTab.setBackgroundResource(R.drawable.tab_shape_button_clicked);
		
		forgotIdTab.setTypeface(null, Typeface.NORMAL);
		forgotIdTab.setTextColor(Color.parseColor("#444444"));
		forgotIdTab.setBackgroundResource(R.drawable.tab_shape_button);
		
		clearInputs();
		idForForgotPwd.setFocusable(true);
		idForForgotPwd.requestFocus();
	}
	
	/**
	 * Clears the fields of both tabs, so switching tabs discards anything already typed.
	 */
	private void clearInputs () {
		emailForForgotId.setText("");
		emailForForgotPwd.setText("");
		idForForgotPwd.setText("");
	}
	
	private void sendForgotIdEmail () {
		// 1. check network
		if(AuthUtils.checkNetworkAvailable(this) == false) {
			return;
		}
		
		String email = emailForForgotId.getText().toString();
		
		// 2.1 check the format of email
		if (email == null || "".equals(email)) {
			emailForForgotId.setFocusable(true);
			emailForForgotId.requestFocus();
			showToast("이메일 주소를 입력하세요");
			return;
		}
		if (AuthUtils.isValidEmail(email) == false){
			emailForForgotId.setFocusable(true);
			emailForForgotId.requestFocus();
			showToast("이메일 형식이 맞지 않습니다");
			return;
		}
		
		//2.2 display the progress dialog
		progressDialog = IndicatorDialog.show(context, null, null);
		
		// 3. send request.
		String requestId = new ApiRequest(context).userIdRequest(email);
		Log.d("TEST_forgotID", requestId);
		requestForgotId(requestId);
	}
	
	private void sendForgotPwdEmail() {
		// 1. check network
		if(AuthUtils.checkNetworkAvailable(this) == false) {
			return;
		}
		
		// 2. get the text from the editText and check the format.
		String email = emailForForgotPwd.getText().toString();
		String id = idForForgotPwd.getText().toString();
		
		// Checks run in order: empty ID, empty email, ID length 4–16 and format, then email
		// format. The two format failures show the same no-match toast a server miss would,
		// without sending any request.
		if (id == null || "".equals(id)) {
			idForForgotPwd.setFocusable(true);
			idForForgotPwd.requestFocus();
			showToast("아이디를 입력하세요");
			return;
		}
		if (email == null || "".equals(email)) {
			emailForForgotPwd.setFocusable(true);
			emailForForgotPwd.requestFocus();
			showToast("이메일 주소를 입력하세요");
			return;
		}
		if (id.length() < 4 || id.length() > 16 
				|| AuthUtils.isValidId(id) == false) {	//user id format
			idForForgotPwd.setFocusable(true);
			idForForgotPwd.requestFocus();
			showToast("정보와 일치하는 회원이 존재하지 않습니다");
			return;
		}
		if (AuthUtils.isValidEmail(email) == false){
			emailForForgotPwd.setFocusable(true);
			emailForForgotPwd.requestFocus();
			showToast("정보와 일치하는 회원이 존재하지 않습니다");
			return;
		}
		
		//3. display the progress dialog
		progressDialog = IndicatorDialog.show(context, null, null);
		
		// 4. generate a temporary password and hash it
		String pwd = AuthUtils.randomString(10);
		String encryptedPwd = null;
		try {
			encryptedPwd = AuthUtils.sha256(pwd);
		} catch (Exception e) {
			Log.d("Error:SHA256", "Fail to encrypt the password in LoginForgotActivity("+e.toString()+")");
			return;
		}
		
		//5. send request.
		String requestPwd = new ApiRequest(context).getPwdRequest(id, email, pwd, encryptedPwd);
		requestForgotPwd(requestPwd);
		
	}
	
	private void dismissProgress()
	{
		// Same guard as the login screen: it skips when no dialog was opened or one is already
		// closed, and ignores failures from dismiss.
		if(progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch(Exception ex) {
				// ignored
			}
		}
	}

	
}
