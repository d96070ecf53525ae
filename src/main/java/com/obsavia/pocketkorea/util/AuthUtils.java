/*
 * Static helpers for account input and hashing. validatePassword returns an empty string when
 * every rule passes and otherwise the message of the first rule that fails, so callers test for
 * empty. isValidId and isValidEmail are plain pattern checks, and checkNetworkAvailable also shows
 * a dialog when there is no connection.
 */
package com.obsavia.pocketkorea.util;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorealite.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthUtils
{
	private static String secretKey = "SECRET_KEY_PLACEHOLDER";
	
	public static String identity(String text) {
		return text;
	}
	
	
	/**
	 * Draws from lowercase letters and digits only; a count of 0 gives an empty string, and a
	 * negative count throws from the StringBuilder constructor.
	 */
	public static String randomString(int count) {
		final String AB = "abcdefghijklmnopqrstuvwxyz0123456789";
		
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder(count);
		
		for( int i = 0; i < count; i++ ) {
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		}
		
		return sb.toString();
	}


	public static String validatePassword(String idRequested, String passwordRequested)
	{
		if (idRequested == null || "".equals(idRequested)) {
			return "아이디를 입력하세요";
		}

		if (passwordRequested == null || "".equals(passwordRequested)) {
			return "비밀번호를 입력하세요";
		}

		// Lowercasing both sides makes the ID check case-insensitive: the ID User1 rejects the
		// password xuser1zz!9.
		String password = passwordRequested.toLowerCase();
		if(password.contains(idRequested.toLowerCase())) {
			return "비밀번호에 아이디를 포함할 수 없습니다";
		}

		int conti = 0;
		int contiUp = 0;
		int SamePwd = 0;
		// Rejects three characters in a row that step by one code point either way: in abc, a to b
		// sets contiUp to 1 and b to c sets it to 2. Two steps are allowed, and a repeated
		// character leaves both counters unchanged, so abbc is rejected too.
		for(int idx = 0; idx < password.length(); idx++)
		{
			Character chr_pass_0 = password.charAt(idx);
			if (idx < password.length()-1)
			{
				Character chr_pass_1 = password.charAt(idx + 1);
				// 이전 비밀번호 문자와 다음 비밀번호 문자 같으면
				if(chr_pass_0 == chr_pass_1) {
					SamePwd++;
				}
				else if (SamePwd > 0)
				{
					SamePwd = 0;
				}

				Log.d("Utils: isValidPwd", "SamePass_0 = " + SamePwd);

				// 연속성 체크 (내림차순은 conti, 오름차순은 contiUp)
				if ( Character.codePointAt(chr_pass_0.toString(),0) - Character.codePointAt(chr_pass_1.toString(),0) == 1 )
				{
					conti++;
					contiUp = 0;
				}

				if ( Character.codePointAt(chr_pass_0.toString(),0) - Character.codePointAt(chr_pass_1.toString(),0) == -1 )
				{
					contiUp++;
					conti = 0;
				}

				if ( Character.codePointAt(chr_pass_0.toString(),0) - Character.codePointAt(chr_pass_1.toString(),0) < -1 ||
						Character.codePointAt(chr_pass_0.toString(),0) - Character.codePointAt(chr_pass_1.toString(),0) > 1 )
				{
					conti = 0;
					contiUp = 0;
				}

				if (conti > 1 || contiUp > 1)
				{
					return "연속성을 가진 문자열은 사용할 수 없습니다";
				}
			}
		}

		int count = 0;
		//문자 종류 카운트
		if(password.matches(".*[0-9].*"))
			count++;
		if(password.matches(".*[a-zA-Z].*"))
			count++;
		if(password.matches(".*[!@#$%^&*()_].*"))
			count++;

		Log.d("Utils: isInvalidPwd", "count = " + count);

		int pwdLen = password.length();
		if(count < 2) {
			return "비밀번호는 영문, 숫자, 특수문자 중 두 가지 이상 포함해야 합니다";
		}
		else if(count == 2) {
			if(pwdLen < 10) {
				return "두 가지 조합 비밀번호는 10~16자리이어야 합니다";
			}
		}
		else if(count > 2) {
			if(pwdLen < 8) {
				return "세 가지 조합 비밀번호는 8~16자리이어야 합니다";
			}
		}

		// The upper length limit of 16 and the allowed character set are checked only here, after
		// the kind and length checks.
		Pattern p = Pattern.compile("^[a-zA-Z0-9!@#$%^&*()_]{8,16}$");
		Matcher m = p.matcher(password);
		if(!m.matches()) {
			return "비밀번호는 숫자, 영문 대소문자, !@#$%^&*()_의 특수문자만 사용하실 수 있습니다.";
		}

		return "";
	}

	public static boolean checkNetworkAvailable(Context context) {
		if (AppUtils.getNetworkType(context) < 0) {

			new AlertDialog.Builder(context)
					.setCancelable(false)
					.setTitle("네트워크 오류")
					.setMessage("네트워크에 연결할 수 없습니다. 네트워크 환경(LTE/3G/Wi-Fi)을 확인하세요")
					.setPositiveButton(R.string.ok_msg, null)
					.show();

			return false;
		}

		return  true;
	}

	public static boolean isValidEmail(String emailRequested) {
		Pattern pattern = Pattern.compile("^\\w+(?:\\.\\w+)*@(?:\\w+\\.)+\\w+$");
		Matcher matcher = pattern.matcher(emailRequested);
		return matcher.matches();
	}

	public static boolean isValidId(String idRequested) {
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9]{4,16}$");
		Matcher matcher = pattern.matcher(idRequested);
		return matcher.matches();
	}

	public static String sha256(String base) throws NoSuchAlgorithmException{
		MessageDigest digest = MessageDigest.getInstance("SHA256");
		byte[] hash = digest.digest(base.getBytes());
		StringBuffer hexString = new StringBuffer();

		// 바이트마다 두 자리 16진수
		for (int i = 0; i < hash.length; i++) {
			// Adding 256 forces three hex digits and substring(1) drops the leading 1, so byte
			// 0x0a becomes 10a and then 0a, which keeps the output at 64 characters.
			hexString.append(Integer.toString((hash[i] & 0xff) + 256, 16).substring(1));
		}

		return hexString.toString();
	}

}
