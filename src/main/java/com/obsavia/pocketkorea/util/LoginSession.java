/*
 * Turns a login response into a result code and, on success, fills static session fields shared
 * across the process. parseLoginResponse stores through saveLogin, and clearLogin resets the same
 * fields; both act on one static session.
 */
package com.obsavia.pocketkorea.util;

import android.content.Context;
import android.util.Log;

import com.obsavia.pocketkorea.download.AppUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginSession {

    public static boolean isActive   = true;
    public static boolean isLoggedIn = false;

    public static String  userId     = "";
    public static String  email      = "";
    public static boolean hasPermission = false;
    public static String  loginKey   = "";

    /**
     * Returns 100 when the JSON cannot be parsed, when any of the eight keys is missing, or when
     * market is not a number; otherwise it starts from resultcode. Example: resultcode 0, market 3
     * and pwdreissue 1 save the session and return 1.
     */
    public static int parseLoginResponse(Context context, String responseString) {
        int retValue = 100;
        // These locals shadow the static fields of the same names, which is why assignments to the
        // session go through the class name.
        String userId     = "";
        String email      = "";
        String perm       = "";
        String loginKey   = "";
        boolean autoLogin = false;
        String pwdReissue = "";
        String market     = "";

        try {
            JSONObject json_data = (JSONObject) new JSONTokener(responseString).nextValue();
            JSONObject pkh_msg_res = json_data.getJSONObject("pkh_msg_res");
            JSONObject service_data = pkh_msg_res.getJSONObject("service_data");
            retValue    = service_data.getInt("resultcode");
            userId      = service_data.getString("id");
            email       = service_data.getString("email");
            perm        = service_data.getString("permission");
            loginKey    = service_data.getString("loginkey");
            autoLogin   = service_data.getBoolean("autologin");
            pwdReissue  = service_data.getString("pwdreissue");
            market      = service_data.getString("market");

            int errorID = 0;
            if (retValue == errorID && userId != null && email != null && perm != null &&
                    !"".equals(userId) && !"".equals(email) && !"".equals(perm)) {

                // An empty market with resultcode 0 returns 0 without saving the session.
                if (!"".equals(market)) {
                    int marketNo;
                    try {
                        marketNo = Integer.valueOf(market).intValue();
                    }
                    catch(Exception ex) {
                        return 100;
                    }

                    // Accepted market numbers are 0 to 4 and 6 to 9; 5, negatives and 10 or more
                    // give 500 and save nothing.
                    if (marketNo < 0 || marketNo == 5 || marketNo >= 10) {
                        retValue = 500;
                    }
                    else {
                        LoginSession.isLoggedIn = true;
                        LoginSession.saveLogin(userId, email, loginKey, "1".equals(perm));

                        // The login key is written to storage only when the server reports
                        // autologin as true.
                        if (autoLogin) {
                            AppUtils.putString(
                                    context, "LoginKey",AuthUtils.identity(loginKey));
                        }

                        if ("1".equals(pwdReissue)) {
                            retValue++;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d("ERROR: ", e.toString());
            retValue = 100;
        }

        return retValue;
    }

    /**
     * The LoginKey saved to storage and isActive are left as they are.
     */
    public static void clearLogin() {
        LoginSession.isLoggedIn = false;
        LoginSession.userId = "";
        LoginSession.email = "";
        LoginSession.hasPermission = false;
        LoginSession.loginKey = "";
    }

    public static void saveLogin(String userId, String email, String loginKey, boolean hasPermission) {
        LoginSession.isLoggedIn = true;

        LoginSession.userId = userId;
        LoginSession.email = email;
        LoginSession.loginKey = loginKey;
        LoginSession.hasPermission = hasPermission;
    }
}
