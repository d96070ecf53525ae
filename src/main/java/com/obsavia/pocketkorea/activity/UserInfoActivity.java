/*
 * Account-settings menu with three entries: change email, change password and withdraw. Each entry
 * first opens UserInfoPwdCheckActivity and passes a different code in the "UserInfoActivity"
 * extra. onCreate wires the rows through bindButtons after setContentView. onResume closes the
 * screen whenever LoginSession lacks a logged-in user.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

// 회원정보 화면
public class UserInfoActivity extends Activity {
	private Context context = null;
	private RelativeLayout emailChangeButton = null;
	private RelativeLayout pwdChangeButton = null;
	private RelativeLayout withdrawalButton = null;
	
	private IndicatorDialog indicatorDialog = null;

	/**
	 * Must run after setContentView, because the rows are looked up in the inflated layout;
	 * exceptions thrown while opening a screen are caught and dropped.
	 */
	private void bindButtons(){
		context = this;
		emailChangeButton = (RelativeLayout) findViewById(R.id.rl_btn_userinfo_email_change);
		pwdChangeButton = (RelativeLayout) findViewById(R.id.rl_btn_userinfo_pwd_change);
		withdrawalButton = (RelativeLayout) findViewById(R.id.rl_btn_userinfo_withdrawal);
		
		emailChangeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					openEmailChange();
				} catch(Exception e) {
					e.toString();
				}
			}
		});
		
		pwdChangeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					openPwdChange();
				} catch(Exception e) {
					e.toString();
				}
			}
		});
		
		withdrawalButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					openWithdrawal();
				} catch(Exception e) {
					e.toString();
				}
			}
		});
	}
	
	// 이메일 변경 검증전 비밀번호 확인창
	private void openEmailChange(){
		Intent emailChange = new Intent(UserInfoActivity.this, UserInfoPwdCheckActivity.class);
		// All three open methods use the same extra key with different codes: 1001 here for email,
		// 1002 for password and 1003 for withdrawal.
		emailChange.putExtra("UserInfoActivity", 1001);
		startActivity(emailChange);
        // Applied right after startActivity so the new screen slides in from the right; the other
        // two open methods use the same pair.
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}
	
	// 비밀번호 변경 검증전 비밀번호 확인창
	private void openPwdChange(){
		Intent pwdChange = new Intent(UserInfoActivity.this, UserInfoPwdCheckActivity.class);
		pwdChange.putExtra("UserInfoActivity", 1002);
		startActivity(pwdChange);
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}
	
	// 탈퇴 검증전 비밀번호 확인창
	private void openWithdrawal(){
		Intent withdrawal = new Intent(UserInfoActivity.this, UserInfoPwdCheckActivity.class);
		withdrawal.putExtra("UserInfoActivity", 1003);
		startActivity(withdrawal);
        overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		
		TopBar titleBar = (TopBar)findViewById(R.id.UserInfoTopLayout);
		titleBar.setTitle(this, R.string.userinfo_title);
		
		bindButtons();
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// Checked on every resume, not only at creation, so a session that ended while another
		// screen was on top also closes this one.
		if( !LoginSession.isLoggedIn  || LoginSession.userId == null || "".equals(LoginSession.userId) ) {
			finish();
		}
	}
}
