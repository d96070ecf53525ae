/*
 * Lets a logged-in user replace their email address. The confirm button runs submitEmail, which
 * checks that the field is filled and well formed, shows the loading dialog, builds the request
 * body with ApiRequest and passes it to requestEmailChange. That method sends the body with
 * RequestTask, maps the server's result code to a toast, and finishes the screen only on success.
 * onResume closes the screen with a toast when LoginSession has no logged-in user id.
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
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 이메일 변경 화면
public class UserInfoEmailChangeActivity extends Activity {
	private Context context = null;
	private EditText emailField = null;
	private TextView confirmButton = null;
	
	private IndicatorDialog loadingDialog = null;

	/**
	 * Uses the context field, so it only works after bindViews has set it.
	 */
	private void showToast(String message){
    	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // 이메일 변경 요청을 서버에 보내고 결과를 토스트로 알린다.
	private void requestEmailChange(String requestData) {
		
		RequestTask requestTask = new RequestTask(this, new RequestTask.Callback() {
					
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSuccess(String data) {
				Log.d("TEST_GET_JOIN", data);
				JSONObject json;
				// Stays -1 when the response can't be parsed, which falls through to the generic
				// failure toast below.
				int result = -1;
				try {
					json = (JSONObject) new JSONTokener(data).nextValue();
					result = json.getJSONObject("pkh_msg_res").getJSONObject(
							"service_data").getInt("result");
				} catch (JSONException e) {
					e.getStackTrace();
				}
				
				// The dialog is dismissed before any outcome is reported, whatever the code.
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						hideLoading();				
					}
				});
				Log.d("EMAIL_RESULT", ""+result);
				// 1 성공, 100 사용 중인 이메일, 그 외 오류, 파싱 실패 시 -1
				if(result == 1){
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							String tempMsg = "이메일 주소가 변경되었습니다";
							showToast(tempMsg);
						}
					});
					// Only the success code closes the screen; every other code leaves the entered
					// address in place for another try.
					finish();
				}else if(result == 100){
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							String tempMsg = "현재 사용 중인 이메일입니다";
							showToast(tempMsg);
						}
					});
				}else if(result > 1){
					// Any other code above 1, for example 2, asks the user to contact the
					// administrator; 0, negative values and the -1 parse default reach the last
					// branch.
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							String tempMsg = "오류: 관리자에게 문의해주세요";
							showToast(tempMsg);
						}
					});
				}else{
					runOnUiThread(new Runnable() {				
						@Override
						public void run() {
							String tempMsg = "오류: 이메일 주소 변경이 실패하였습니다";
							showToast(tempMsg);
						}
					});
				}
			}
			
			@Override
			public void onError(int code) {
				// On a network error or cancel only the loading dialog is cleared, and no message
				// is shown.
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

        emailField = (EditText) findViewById(R.id.et_email_change);
		confirmButton = (TextView) findViewById(R.id.tv_btn_email_change);
        
        // Exceptions from submitEmail are caught and dropped here, so a failure leaves the screen
        // as it was.
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    submitEmail();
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
    private void submitEmail(){
    	String email = emailField.getText().toString();
    	
    	// Empty input is rejected before the format check, so each case gets its own message and
    	// the field takes focus again.
    	if(email == null || "".equals(email)){
			emailField.setFocusable(true);
			emailField.requestFocus();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String tempMsg = "이메일 주소를 입력하세요";
					showToast(tempMsg);
				}
			});
    		return;
    	}
    	if(!AuthUtils.isValidEmail(email)){
    		emailField.setFocusable(true);
			emailField.requestFocus();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String tempMsg = "이메일 형식이 맞지 않습니다";
					showToast(tempMsg);
				}
			});
    		return;
    	}
    	IndicatorDialog tempIndi = loadingDialog;
    	// The dialog is shown before the request body is built, so the empty-body branch and the
    	// network callbacks must both dismiss it.
    	loadingDialog = IndicatorDialog.show(context, null, null);
		String jsonDataMember = new ApiRequest(context).updateEmailRequest(LoginSession.userId, email);
		Log.d("Check:Join-json", jsonDataMember);
		// An empty string from updateEmailRequest counts as a failure to build the request, and no
		// network call is made.
		if (!"".equals(jsonDataMember)) {
			// 요청 데이터 생성 성공. 서버에 이메일 변경 요청
			requestEmailChange(jsonDataMember);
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_userinfo_email_change);
		
		TopBar titleBar = (TopBar)findViewById(R.id.EmailChangeTopLayout);
		titleBar.setTitle(this, R.string.email_change_title);
		
		bindViews();
		// Stops the soft keyboard from opening automatically when the screen appears.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	
	@Override
	public void onResume(){
		super.onResume();

		// Rechecked on every resume, so a session that ended while this screen was in the
		// background also closes it.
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
