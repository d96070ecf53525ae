/*
 * Drives a sign-up screen. On creation it lays an age popup over the form, and that popup can send
 * the user to identity verification; the form then collects id, email, password, a purpose code
 * and two consents. The id must pass a server duplicate check, whose flag is cleared whenever the
 * id text changes. The join button validates fields in a fixed order, hashes the password with
 * SHA-256 and sends the request through RequestTask. An optional receipt image, picked from the
 * gallery while the join-date box is checked, is decoded, saved under the user id and uploaded
 * after a successful join. The fields hold shared state: the loading dialog opened before each
 * request and closed by its callbacks, the receipt URI, the purpose code and the duplicate flag.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.network.UploadTask;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.network.listener.ResultCallback;
import com.obsavia.pocketkorea.network.client.ServiceClient;
import com.obsavia.pocketkorea.network.state.AppState;
import com.obsavia.pocketkorea.util.AuthUtils;
import com.obsavia.pocketkorea.util.ImageSaver;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public class JoinActivity extends Activity {

	/**
	 * Set in initViews to this activity; showToast, the dialogs and the requests all use it, so
	 * initViews must run before any of them.
	 */
	private Context context						= null;

	private ScrollView scrollView				= null;
	private EditText idEdit						= null;
	private EditText emailEdit					= null;
	private EditText pwdEdit					= null;
	private EditText repwdEdit					= null;
	private CheckBox agreementCheck				= null;
	private CheckBox privacyCheck				= null;
	private TextView agreementText				= null;
	private TextView privacyText				= null;
	private TextView joinButtonText				= null;
	private TextView agreementButtonText		= null;
	private TextView privacyButtonText			= null;
	private TextView detailButtonText			= null;

	private IndicatorDialog loadingDialog		= null;
	
	/**
	 * Purpose code set by typeSelected in the range 1 to 6; the initial 0 means nothing is picked,
	 * and attemptJoin refuses to send in that case.
	 */
	private int purposeType						= 0;

	private ViewGroup rootLayout				= null;
	private View agePopupView					= null;
	private View receiptGuideView				= null;
	private LinearLayout receiptCloseView		= null;
	private RadioGroup purposeGroup				= null;

	/**
	 * Filled from the verification cert code in onActivityResult; 0 when that code is not numeric.
	 */
	private int ivCount							= 0;

	private UploadTask uploadTask				= null;
	private CheckBox joinDateCheck				= null;
	private TextView joinDateText				= null;
	private TextView joinDateText2				= null;
	private LinearLayout receiptLayout			= null;
	private Button attachButton					= null;
	private View receiptNotiView				= null;
	private View attachNotiView					= null;
	private View receiptView					= null;

	private Bitmap receiptBitmap				= null;

	/**
	 * Non-null while a receipt image is attached. attemptJoin uses it to decide whether a
	 * confirmation alert comes first, and the join callback uses it to decide whether to upload.
	 */
	private Uri receiptUri						= null;
	private Bitmap decodedReceipt				= null;

	private TextView duplicateCheckButton		= null;

	/**
	 * True only after the server reported the current id as free. The id TextWatcher resets it on
	 * every edit, so a changed id must be checked again before attemptJoin accepts it.
	 */
	private boolean duplicateChecked			= false;

	private void showToast(String desc) {
		Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the prepared join request string and handles the reply in the callback; every outcome
	 * closes the loading dialog that attemptJoin opened.
	 */
	private void requestJoin(String result) {
		RequestTask requestTask = new RequestTask(this, new RequestTask.Callback() {
			@Override
			public void onStart() {
				Log.d("TEST", "onAsyncPreRequest");
			}

			@Override
			public void onError(int resultCode) {
				Log.d("TEST", "onAsyncRequestError");
				dismissLoading();
			}

			@Override
			public void onSuccess(String resultData) {
				Log.d("TEST_GET_JOIN", resultData);

				boolean result			= false;
				int availableId			= -1;
				String useridString		= "";

				// The three values sit under pkh_msg_res.service_data; a JSONException is
				// swallowed, leaving the defaults set above.
				try {
					JSONObject resultObject		= (JSONObject) new JSONTokener(resultData).nextValue();
					JSONObject resObject		= resultObject.getJSONObject("pkh_msg_res");
					JSONObject serviceDataObj	= resObject.getJSONObject("service_data");

					availableId					= serviceDataObj.getInt("availableID");
					result						= serviceDataObj.getBoolean("result");
					useridString				= serviceDataObj.getString("userID");
				} catch (JSONException e) {
					e.getStackTrace();
				}

				// 실패
				if (availableId != 0) {
					if (availableId == 200) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("해당 이메일 주소로 가입된 아이디가 존재합니다");
							}
						});
					} else if (availableId == 100) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("이미 존재하는 아이디입니다");
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("오류");
							}
						});
					}
				} else {
					if (result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("회원가입 되었습니다");
							}
						});
						
						// Stores the STOP_UPDATE_POPUP preference as true once the account has
						// been created.
						AppUtils.putBoolean(getApplicationContext(), "STOP_UPDATE_POPUP", true);
						
						// The receipt is decoded, saved and handed to UploadTask before finish,
						// with the user id from the reply as the file name prefix.
						if (receiptUri != null) {
							uploadReceiptImage(useridString);
						}
						
						finish();
					} else {
						Log.d("Error", "Fail to join in JoinActivity");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast("회원가입 오류");
							}
						});
					}
				}

				// Posted to the UI thread after every branch, so the dialog closes whether the
				// join succeeded or not.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
					}
				});
			}

			@Override
			public void onCancel() {
				Log.d("TEST", "onAsyncCancelRequest");
				dismissLoading();
			}
		});

		requestTask.setRequestData(result);
		requestTask.execute();
	}

	/**
	 * Decodes the picked image, writes it to local storage under a name built from the user id,
	 * then starts the upload of that file.
	 */
	private void uploadReceiptImage(String useridString) {
		try {
			AssetFileDescriptor afd		= this.getContentResolver().openAssetFileDescriptor(receiptUri, "r");
			BitmapFactory.Options opts	= new BitmapFactory.Options();
			// A sample size of 1 decodes the image at full resolution.
			opts.inSampleSize			= 1;

			decodedReceipt				= BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, opts);
			afd.close();
			String receiptPath			= receiptUri.toString();
			// The text after the last slash of the URI string becomes the name candidate.
			String saveUri				= receiptPath.substring(receiptPath.lastIndexOf("/") + 1);
			String filename				= "";

			// A segment without "jpg", such as a numeric media id, gives "id.<current
			// millis>.jpg"; a segment like "photo.jpg" gives "id.photo.jpg.jpg".
			if (saveUri.indexOf("jpg") < 0) {
				filename				= useridString + "." + String.valueOf(System.currentTimeMillis()) + ".jpg";
			} else {
				filename				= useridString + "." + saveUri + ".jpg";
			}

			// Saves into the pocketkorea folder under that name; uploadReceipt then passes the
			// same name to UploadTask as its file path.
			ImageSaver.saveBitmap(decodedReceipt, "pocketkorea", filename);

			uploadReceipt(filename);
		} catch (Exception e) {
			// Any failure while opening, decoding, saving or starting the upload ends here, and a
			// long toast is shown on the UI thread.
			e.getStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(JoinActivity.this, "영수증 전송에 실패하였습니다.\n관리자에게 문의해주세요.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Sends the id-exists request built by checkDuplicate. errorCode 0 marks the id as free and
	 * 100 as taken; anything else, including the -1 left by a parse failure, is an error.
	 */
	private void requestDuplicateCheck(String result) {
		RequestTask requestTask = new RequestTask(this, new RequestTask.Callback() {
			@Override
			public void onStart() { }

			@Override
			public void onError(int resultCode) {
				dismissLoading();
			}

			@Override
			public void onSuccess(String resultData) {
				Log.d("TEST_GET_JOIN", resultData);

				int errorCode	= -1;

				try {
					JSONObject resultObject		= (JSONObject) new JSONTokener(resultData).nextValue();
					JSONObject resObject		= resultObject.getJSONObject("pkh_msg_res");
					JSONObject serviceDataObj	= resObject.getJSONObject("service_data");

					errorCode					= serviceDataObj.getInt("errorCode");
				} catch (JSONException e) {
					e.getStackTrace();
				}

				// Cleared before the branches, so only errorCode 0 leaves the flag set.
				duplicateChecked = false;
				if (errorCode == 100) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("이미 존재하는 아이디입니다");
						}
					});
				} else if (errorCode == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("사용할 수 있는 아이디입니다");
						}
					});
					duplicateChecked = true;
				} else {
					Log.d("Error", "Fail to join in JoinActivity");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast("오류");
						}
					});
				}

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
		});

		requestTask.setRequestData(result);
		requestTask.execute();
	}

	/**
	 * Binds the views and wires the listeners. It also sets context and rootLayout, which
	 * showToast and showAgePopup rely on.
	 */
	private void initViews () {
		rootLayout				= (ViewGroup) findViewById(R.id.activity_join);
		context					= JoinActivity.this;

		scrollView				= (ScrollView)	findViewById(R.id.JoinScrollView);
		purposeGroup			= (RadioGroup)	findViewById(R.id.rg_purpose_of_use);

		idEdit					= (EditText)	findViewById(R.id.et_join_id);
		emailEdit				= (EditText)	findViewById(R.id.et_join_email);
		pwdEdit					= (EditText)	findViewById(R.id.et_join_pwd);
		repwdEdit				= (EditText)	findViewById(R.id.et_join_repwd);
		agreementCheck			= (CheckBox)	findViewById(R.id.cb_agreement);
		privacyCheck			= (CheckBox)	findViewById(R.id.cb_privacy);
		agreementText			= (TextView)	findViewById(R.id.txt_agreement);
		privacyText				= (TextView)	findViewById(R.id.txt_privacy);
		joinButtonText			= (TextView)	findViewById(R.id.tv_btn_join);
		agreementButtonText		= (TextView)	findViewById(R.id.tv_btn_agreement);
		privacyButtonText		= (TextView)	findViewById(R.id.tv_btn_privacy);
		joinDateCheck			= (CheckBox)	findViewById(R.id.cb_joindate);
		joinDateText			= (TextView)	findViewById(R.id.txt_joindate);
		joinDateText2			= (TextView)	findViewById(R.id.txt_joindate2);
		receiptLayout			= (LinearLayout)	findViewById(R.id.ll_attach_receipt);
		attachButton			= (Button)		findViewById(R.id.btn_attach_receipt);
		receiptNotiView			= findViewById(R.id.tvReceiptNoti);
		attachNotiView			= findViewById(R.id.tvAttachNoti);

		duplicateCheckButton	= (TextView) findViewById(R.id.tv_btn_check_duplicate);

		detailButtonText		= (TextView) findViewById(R.id.tv_btn_detail);
		detailButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first click inflates the guide into rootLayout; later clicks add the same
				// view again.
				if (receiptGuideView == null) {
					LayoutInflater layoutInflater	= (LayoutInflater)getLayoutInflater();
					receiptGuideView	= layoutInflater.inflate(R.layout.popup_receipt_guide, rootLayout, false);
					// Touching anywhere on the guide removes it, and returning true consumes the
					// touch.
					receiptGuideView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							rootLayout.removeView(receiptGuideView);
							return true;
						}
					});
					rootLayout.addView(receiptGuideView);

					// Looked up through the activity only after addView, because before that the
					// guide is not in the window's view tree.
					receiptCloseView	= (LinearLayout)findViewById(R.id.popup_receipt_close);
					receiptCloseView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								rootLayout.removeView(receiptGuideView);
							}
					});
				} else {
					rootLayout.addView(receiptGuideView);
				}
			}
		});

		// Both join-date labels toggle the checkbox and then sync the receipt section, just as a
		// direct click on the checkbox does.
		joinDateText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinDateCheck.setChecked(!joinDateCheck.isChecked());
				updateReceiptVisibility();
			}
		});
		joinDateText2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				joinDateCheck.setChecked(!joinDateCheck.isChecked());
				updateReceiptVisibility();
			}
		});

		agreementText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				agreementCheck.setChecked(!agreementCheck.isChecked());
			}
		});

		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyCheck.setChecked(!privacyCheck.isChecked());
			}
		});

		// Any edit to the id, even one that ends with the same text, voids the earlier duplicate
		// check.
		idEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				duplicateChecked	= false;
			}
		});

		joinDateCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateReceiptVisibility();
			}
		});

		// Exceptions thrown by attemptJoin are printed and not rethrown.
		joinButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					attemptJoin();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		duplicateCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					checkDuplicate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		agreementButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					openAgreementTerm();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		privacyButtonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					openPrivacyTerm();
				} catch (Exception e) {
					e.toString();
				}
			}
		});

		// One button with two roles: with an image attached it detaches it, otherwise it opens the
		// gallery picker.
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (receiptUri != null) {
						clearReceipt();
					} else {
						pickReceiptImage();
					}
				} catch (Exception e) {
					e.toString();
				}
			}
		});
	}

	/**
	 * Scrolls to the bottom and shows the receipt section only while the join-date box is checked.
	 * It always drops any attached image, so toggling the box discards the earlier pick.
	 */
	private void updateReceiptVisibility() {
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		try {
			if (!joinDateCheck.isChecked()) {
				receiptLayout.setVisibility(View.GONE);
			} else {
				receiptLayout.setVisibility(View.VISIBLE);
			}
			clearReceipt();
		} catch (Exception e) {
			e.toString();
		}
	}

	/**
	 * Puts the attach controls back in their empty state, reversing the four view changes
	 * onActivityResult makes after a valid pick.
	 */
	private void clearReceipt() {
		receiptUri = null;
		attachButton.setText("영수증 첨부");
		receiptNotiView.setVisibility(View.VISIBLE);
		attachNotiView.setVisibility(View.GONE);
		detailButtonText.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens JoinTermActivity with the agreement URL and title as extras, using a right-to-left
	 * slide.
	 */
	private void openAgreementTerm() {
		Intent intent	= new Intent(this, JoinTermActivity.class);
		intent.putExtra("url", getResources().getString(R.string.agreement_term_url));
		intent.putExtra("title", getResources().getString(R.string.agreement_term_title));
		startActivity(intent);
		overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}

	private void openPrivacyTerm() {
		Intent intent	= new Intent(this, JoinTermActivity.class);
		intent.putExtra("url", getResources().getString(R.string.privacy_shortterm_url));
		intent.putExtra("title", getResources().getString(R.string.privacy_term_title));
		startActivity(intent);
		overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure with a toast and focus on
	 * that field. Only when every check passes does it open the loading dialog, hash the password
	 * and send.
	 */
	private void attemptJoin() {
		if (!AuthUtils.checkNetworkAvailable(this)) return;

		// The id is lowercased and trimmed the same way as in checkDuplicate, so the id that was
		// checked matches the id that is submitted.
		String idStr		= idEdit.getText().toString().toLowerCase().trim();
		String emailStr		= emailEdit.getText().toString().trim();
		String pwdStr		= pwdEdit.getText().toString();
		String repwdStr		= repwdEdit.getText().toString();
		boolean agreementTerm	= agreementCheck.isChecked();
		boolean privacyPolicy	= privacyCheck.isChecked();

		// Check Id
		if (idStr == null || "".equals(idStr)) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디를 입력하세요");
			return;
		}

		// Check Length
		if (idStr.length() < 4 || idStr.length() > 16) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디는 4~16자의 영문 또는 숫자만 가능합니다");
			return;
		}

		// Check valid Id
		if (!AuthUtils.isValidId(idStr)) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디는 4~16자의 영문 또는 숫자만 가능합니다");
			return;
		}

		//Check duplicate
		if (!duplicateChecked) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디 중복확인이 필요합니다");
			return;
		}

		// Check Password
		if (pwdStr == null || repwdStr == null || "".equals(pwdStr) || "".equals(repwdStr)) {
			pwdEdit.setFocusable(true);
			pwdEdit.requestFocus();
			pwdEdit.setText("");
			repwdEdit.setText("");
			showToast("비밀번호를 입력하세요");
			return;
		}
		
		//Check Repassword
		if (!pwdStr.equals(repwdStr)) {
			pwdEdit.setFocusable(true);
			pwdEdit.requestFocus();
			pwdEdit.setText("");
			repwdEdit.setText("");
			showToast("재확인 비밀번호가 일치하지 않습니다");
			return;
		}

		// Validate password
		String validError = AuthUtils.validatePassword(idStr, pwdStr);
		if (!"".equals(validError)) {
			pwdEdit.setFocusable(true);
			pwdEdit.requestFocus();
			pwdEdit.setText("");
			repwdEdit.setText("");
			showToast(validError);
			return;
		}

		// Check Email
		if (emailStr == null || "".equals(emailStr)) {
			emailEdit.setFocusable(true);
			emailEdit.requestFocus();
			showToast("이메일 주소를 입력하세요");
			return;
		}

		// Check valid email
		if (!AuthUtils.isValidEmail(emailStr)) {
			emailEdit.setFocusable(true);
			emailEdit.requestFocus();
			showToast("이메일 형식이 맞지 않습니다");
			return;
		}

		//Check Purpose
		if (purposeType <= 0) {
			showToast("사용목적을 선택해주세요");
			return;
		}

		//Check Agreement Term
		if (!agreementCheck.isChecked()) {
			agreementCheck.setFocusable(true);
			agreementCheck.requestFocus();
			showToast("이용약관 동의가 필요합니다");
			return;
		}

		//Check Privacy Policy
		if (!privacyCheck.isChecked()) {
			privacyCheck.setFocusable(true);
			privacyCheck.requestFocus();
			showToast("개인정보처리방침 동의가 필요합니다");
			return;
		}

		// Opened before hashing and building the request; the callbacks in requestJoin close it.
		loadingDialog		= IndicatorDialog.show(context, null, null);

		String encryptedPwd		= "";
		try {
			// Only the SHA-256 hash of the password is passed to the request builder.
			encryptedPwd			= AuthUtils.sha256(pwdStr);
		} catch (Exception e) {
			Log.d("Error:SHA256", "Fail to encrypt the password in JoinActivity(" + e.toString() + ")");
			return;
		}

		ApiRequest apiRequest	= new ApiRequest(context);
		String result			= apiRequest.joinRequest(idStr, emailStr, encryptedPwd, purposeType, agreementTerm, privacyPolicy);

		// An empty string from joinRequest stops here with an error toast, and no request is sent.
		if ("".equals(result)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast("오류");
				}
			});
		} else {
			final String jsonString = result;
			// With a receipt attached, the user must confirm a non-cancelable alert before the
			// join is sent.
			if (receiptUri != null) {
				new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.alert_title_msg)
					.setMessage(R.string.alert_success_to_send_receipt).setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestJoin(jsonString);
						}
					}).show();
			} else {
				requestJoin(jsonString);
			}
		}
	}

	/**
	 * Does nothing when no dialog was opened or the dialog is already closed; exceptions thrown by
	 * dismiss are ignored.
	 */
	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the age popup once, starts a server time request whose callback fills the date label,
	 * wires the two answer buttons, and adds the popup over the form.
	 */
	private void showAgePopup() {
		if(agePopupView == null){
			LayoutInflater layoutInflater	= (LayoutInflater)getLayoutInflater();
			agePopupView	= layoutInflater.inflate(R.layout.popup_age, rootLayout, false);
		}

		Button agreeUpButton	= (Button)agePopupView.findViewById(R.id.agree_up);
		Button agreeDownButton	= (Button)agePopupView.findViewById(R.id.agree_down);
		final TextView agreeTimeView	= (TextView)agePopupView.findViewById(R.id.agree_time);

		ServiceClient client = new ServiceClient(this);
		client.setCallback(new ResultCallback() {
			@Override
			public void onStart(String message) {

			}

			@Override
			public void onFinish(String message) {

			}

			@Override
			public void onError(String message) {

			}

			@Override
			public void onResult(Object object) {
				String time = (String)object;
				showServerTime(time);
			}

			public void showServerTime(String time) {
				try {
					final Calendar calendar = Calendar.getInstance();
					// The label date is the device's current date minus 14 years plus one day;
					// Calendar.MONTH counts from zero, hence the +1 when formatting.
					calendar.add(Calendar.YEAR, -14);
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							agreeTimeView.setText(getString(R.string.time_iv
									, calendar.get(Calendar.YEAR)
									, calendar.get(Calendar.MONTH)+1
									, calendar.get(Calendar.DAY_OF_MONTH)));
							agreeTimeView.setVisibility(View.VISIBLE);
						}
					});
				} catch (Exception e) {

				}
			}
		});

		client.requestServerTime("GP");

		// Consuming every touch keeps the form underneath unreachable while the popup is on
		// screen.
		agePopupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		//만나이 팝업 - 만14세 이상입니다.
		agreeUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootLayout.removeView(agePopupView);
			}
		});

		//만나이 팝업 - 만14세 미만입니다.
		agreeDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the notice is confirmed, IVWebviewActivity is started with request code
				// 4444, which onActivityResult handles.
				new AlertDialog.Builder(v.getContext())
					.setMessage(R.string.notice_iv)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//인증창 이동
							Intent intent	= new Intent(JoinActivity.this, IVWebviewActivity.class);
							startActivityForResult(intent, 4444);
						}
					}).show();
			}
		});

		// Added last so it sits above all form views in rootLayout.
		rootLayout.addView(agePopupView);
	}

	/**
	 * Request code 10000 routes the picked image to onActivityResult.
	 */
	private void pickReceiptImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, 10000);
	}

	/**
	 * Applies the same id checks as attemptJoin, then builds the exists request. The loading
	 * dialog opens only when there is a request to send.
	 */
	private void checkDuplicate() {
		String idStr		= idEdit.getText().toString().toLowerCase().trim();

		// Check Id
		if (idStr == null || "".equals(idStr)) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디를 입력하세요");
			return;
		}

		// Check Length
		if (idStr.length() < 4 || idStr.length() > 16) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디는 4~16자의 영문 또는 숫자만 가능합니다");
			return;
		}

		// Check valid Id
		if (!AuthUtils.isValidId(idStr)) {
			idEdit.setFocusable(true);
			idEdit.requestFocus();
			showToast("아이디는 4~16자의 영문 또는 숫자만 가능합니다");
			return;
		}

		ApiRequest apiRequest	= new ApiRequest(context);
		String result			= apiRequest.useridExistRequest(idStr);

		Log.d("Check:duplicateCheck", result);

		if ("".equals(result)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast("오류");
				}
			});
		} else {
			loadingDialog		= IndicatorDialog.show(context, null, null);
			requestDuplicateCheck(result);
		}
	}
	
	/** 
	 * 저장된 영수증 파일 업로드
	 */
	protected void uploadReceipt(String receipt) {
		// The user hears about the upload only on cancel, through a long toast; the error callback
		// only logs.
		uploadTask = new UploadTask(context, new UploadTask.Callback() {
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSuccess(String registeredid) {
				
			}
			
			@Override
			public void onError(int errorCode) {
				Log.d("ErrorCheck", "onAsyncUploadRequestError");
			}
			
			@Override
			public void onCancel() {
				Log.d("ErrorCheck", "onAsyncUploadCancelRequest");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(JoinActivity.this, "영수증 전송에 실패하였습니다.\n관리자에게 문의해주세요.", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		
		uploadTask.setFilePath(receipt);
		uploadTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles the verification result for every result code. An unverified result, or a failed
		// age check, finishes the activity after a dialog; a verified result that passes removes
		// the popup.
		if(requestCode == 4444){
			if(AppState.identityVerified) {
				try {
					int birthDate = Integer.parseInt(TextUtils.join("", AppState.birthDate));
					Calendar calendar = Calendar.getInstance();
					// current packs today as year*10000 + month*100 + day, so subtracting 230000
					// moves it back 23 years. A birth value above that threshold shows error_iv2
					// and ends the screen.
					int current = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DATE);
					if(birthDate > current - 230000) {
						new AlertDialog.Builder(this)
								.setMessage(R.string.error_iv2)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										finish();
									}
								})
								.show();
						return;
					}
				} catch(NumberFormatException e) {

				}

				// A birth date that fails to parse skips the age check and continues here.
				try {
					// A non-numeric or null cert code leaves ivCount at 0.
					ivCount	= Integer.parseInt(AppState.certCode);
				} catch(NumberFormatException e) {
					ivCount	= 0;
				}
				Toast.makeText(this, R.string.success_iv, Toast.LENGTH_SHORT).show();
				// Removing the popup uncovers the form only after a verified result.
				rootLayout.removeView(agePopupView);
			} else {
				// Unverified results close the join screen once the dialog is confirmed.
				new AlertDialog.Builder(this)
					.setMessage(R.string.error_iv)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					})
					.show();
			}
		} else if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
			try {
				// The URI is stored before the type check and dropped again when it is no image. A
				// null URI ends here without changing the button state.
				receiptUri = data.getData();
				if (receiptUri == null) {
					return;
				}
				// Only a MIME type containing "image" is accepted; a null or any other type clears
				// the URI and shows an alert.
				String mimeType = this.getContentResolver().getType(receiptUri);
				Log.d("TEST:", String.valueOf(mimeType));
				// 첨부한 이미지가 아닌 경우
				if (mimeType == null || !mimeType.contains("image")) {
					receiptUri = null;
					new AlertDialog.Builder(this).setTitle(R.string.alert_title_msg).setMessage(R.string.alert_attachment_not_image).setNegativeButton(R.string.ok_msg, null).show();
					return;
				} else {
					// Switches the controls to the attached state; clearReceipt reverses these
					// four changes.
					attachButton.setText("첨부파일 삭제");
					receiptNotiView.setVisibility(View.GONE);
					attachNotiView.setVisibility(View.VISIBLE);
					detailButtonText.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Log.d("TEST:", e.toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the receipt guide when it is showing. indexOfChild returns -1 when the
		// guide was never inflated or is not attached, and then back acts normally.
		if (rootLayout.indexOfChild(receiptGuideView) >= 0) {
			rootLayout.removeView(receiptGuideView);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		// The layout must be set before initViews looks up views, and initViews must run before
		// showAgePopup, which needs rootLayout.
		setContentView(R.layout.activity_join);

		TopBar topBar = (TopBar)findViewById(R.id.JoinTopLayout);
		topBar.setTitle(this, R.string.join_title);

		initViews();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		showAgePopup();
	}

	/**
	 * Checks the clicked button in the group and maps its id to a purpose code from 1 to 6. An
	 * unknown id is still checked in the group but leaves purposeType unchanged.
	 */
	public void typeSelected(View v) {
		int type = 0;
		purposeGroup.check(v.getId());
		switch (v.getId()) {
			case R.id.rbtn_elementary :
				type		= 1;
				break;
			case R.id.rbtn_middle :
				type		= 2;
				break;
			case R.id.rbtn_high :
				type		= 3;
				break;
			case R.id.rbtn_univ :
				type		= 4;
				break;
			case R.id.rbtn_examinee :
				type		= 5;
				break;
			case R.id.rbtn_public :
				type		= 6;
				break;
			default :
				return;
		}
		purposeType = type;
	}
}
