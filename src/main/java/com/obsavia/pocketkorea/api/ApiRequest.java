/*
 * Builds JSON request bodies for the server API as strings. Every public method first calls
 * buildHeader, which reloads device and user details into the shared header field. It then puts
 * its own arguments into a service_data object, adds a fixed service_name and the header under
 * pkh_msg_req, and serializes the whole object. The header is the only state shared between calls
 * and is rebuilt each time, so one instance can serve many requests. Failures while building are
 * printed and returned as an empty string rather than thrown.
 */
package com.obsavia.pocketkorea.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obsavia.pocketkorea.AppConstants;
import com.obsavia.pocketkorea.config.StoreConfig.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
    /**
     * These fields hold the values from the latest loadDeviceInfo call; they are overwritten
     * before every request, so values set here by any other means would not survive.
     */
    private String udid = "";
    private String appVersion = "";
    private String deviceType = "";
    private String deviceName = "";
    private String userId = "";
    private int devMode = 0;
    private String storeType = "";
    /**
     * A new object replaces this on each buildHeader call; each request method serializes right
     * after embedding it, so its string captures the header as it was at that moment.
     */
    private JSONObject header = null;

    /**
     * loadDeviceInfo reads preferences through this, so it must be set before buildHeader runs,
     * which is why the constructor assigns it first.
     */
    private Context context = null;

    public ApiRequest(Context activity) {
        context = activity;
        // Building the header here means a null activity fails at construction in loadDeviceInfo
        // instead of at the first request.
        buildHeader();
    }

    /**
     * Only userId comes from stored data, read from the private myInfoPref store and empty when
     * nothing was saved; udid and appVersion are always sent empty, and devMode becomes 0 when
     * ServerConfig.isLive() is true and 1 otherwise.
     */
    private void loadDeviceInfo() {
        SharedPreferences myInfo = context.getSharedPreferences("myInfoPref", Context.MODE_PRIVATE);

        // 단말 고유 ID : UDID(기기 ID)
        udid = "";

        // 앱 버전
        appVersion = "";

        // 기기 유형
        deviceType = "I";

        // 단말기 정보
        deviceName = Build.MODEL;

        // 유저 아이디
        userId = myInfo.getString("userId", "");

        // Store 정보
        storeType = "apple";

        // 서비스 모드 정보 : 1 = 테스트 모드, 0 = 라이브 모드
        devMode = ServerConfig.isLive() ? 0 : 1;
    }

    /**
     * A JSONException here is only printed, so the header may be left partly filled, and the
     * request methods still embed it.
     */
    private void buildHeader() {
        loadDeviceInfo();

        header = new JSONObject();
        try {
            header.put("udid", udid);
            header.put("device_name", deviceName);
            header.put("device_type", deviceType);
            header.put("app_ver",   appVersion);
            header.put("user_id",   userId);
            header.put("store_type",storeType);
            // dev_mode goes in as a number, while every other header value is a string.
            header.put("dev_mode",  devMode);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // get_special_lecture_list
    public String specialLectureListRequest(int version) {
        // Rebuilding here instead of relying on the constructor's header picks up a userId saved
        // to preferences after this instance was created.
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("version", version);

            // For version 3 the result is
            // {"pkh_msg_req":{"service_data":{"version":3},"service_name":"get_special_lecture_list","header":{...}}}.
            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "get_special_lecture_list");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            // An empty string, not an exception, signals failure, so callers must check for it
            // before sending.
            return "";
        }

        return json.toString();
    }

    /**
     * Sends the given address under the key email; nothing here checks its format, which
     * AuthUtils.isValidEmail can do beforehand.
     */
    public String userIdRequest(String emailUserIdRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("email", emailUserIdRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "get_userID");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Arguments map to userEmail, lectureNumber and lectureTitle; the number stays a JSON number,
     * not a string.
     */
    public String lectureNoteRequest(String userEmailRequested, int lectureNoRequested, String lectureNameRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userEmail", userEmailRequested);
            service_data.put("lectureNumber", lectureNoRequested);
            service_data.put("lectureTitle", lectureNameRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "send_lecture_note");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    public String updateEmailRequest(String userIdRequested, String emailRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", userIdRequested);
            service_data.put("email", emailRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "update_email");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * The current password goes under currPwd and the new one under pwd, the same key that
     * updatePasswordRequest and withdrawalRequest use for their single password.
     */
    public String updatePasswordMonthlyRequest(String usernameRequested, String passwordOldRequested, String passowrdNewRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", usernameRequested);
            service_data.put("currPwd", passwordOldRequested);
            service_data.put("pwd", passowrdNewRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "update_password_monthly");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Builds the sign-up request; the two agreement flags become the strings Y or N, and
     * permission is always sent as 0.
     */
    public String joinRequest(
            String idRequested,
            String emailRequested,
            String passwordRequested,
            int userTypeRequested,
            boolean agreementTermRequested,
            boolean agreementPrivacyRequested) {

        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();

            // Google = 1, TStore = 2, Samsung = 3, Naver = 4, 그 외 = 6

            int marketValue = AppConstants.store == StoreType.Google? 1 :
                    AppConstants.store == StoreType.TStore?  2 :
                            AppConstants.store == StoreType.Samsung? 3 :
                                    AppConstants.store == StoreType.Naver? 4 :  6;

            service_data.put("userID", idRequested);
            service_data.put("email", emailRequested);
            service_data.put("password", passwordRequested);
            service_data.put("userType", userTypeRequested);
            service_data.put("termAgreement",    agreementTermRequested? "Y" : "N");
            service_data.put("termPrivacy", agreementPrivacyRequested? "Y" : "N");
            service_data.put("permission", 0);
            service_data.put("market", marketValue);
            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "set_userjoin_market");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Both the plain temporary password and its hashed form are sent as given; no hashing happens
     * here, so the caller supplies both values.
     */
    public String getPwdRequest(String useridRequested, String userEmailRequested, String currentPwdRequested, String currentSHA256PwdRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", useridRequested);
            service_data.put("email", userEmailRequested);
            service_data.put("tempPwd", currentPwdRequested);
            service_data.put("tempSHA256Pwd", currentSHA256PwdRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "get_pwd");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    public String userInfoRequest(String usernameRequested, String passwordRequested, boolean keepLoginRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", usernameRequested);
            service_data.put("password", passwordRequested);
            // autoLogin is sent as a JSON boolean, unlike the Y or N strings used for the flags in
            // joinRequest.
            service_data.put("autoLogin", keepLoginRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "get_userinfo");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Sends only the login key, with no user ID or password; the header still adds userId from
     * preferences.
     */
    public String userInfoLoginKeyRequest(String loginKeyRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("loginkey", loginKeyRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "get_userinfo_loginkey");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Sends a single new password under pwd, with no current password alongside it.
     */
    public String updatePasswordRequest(String idRequested, String passwordRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", idRequested);
            service_data.put("pwd", passwordRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "update_password");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Carries only the user ID; nothing here checks its form, which AuthUtils.isValidId can do
     * first.
     */
    public String useridExistRequest(String usernameRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", usernameRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "get_userid_exist");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }

    /**
     * Same shape as updatePasswordRequest, but with service_name update_withdrawal_status.
     */
    public String withdrawalRequest(String idRequested, String passwordRequested) {
        buildHeader();

        JSONObject json = new JSONObject();
        JSONObject pkh_msg_req = new JSONObject();

        try {
            JSONObject service_data = new JSONObject();
            service_data.put("userID", idRequested);
            service_data.put("pwd", passwordRequested);

            pkh_msg_req.put("service_data", service_data);
            pkh_msg_req.put("service_name", "update_withdrawal_status");
            pkh_msg_req.put("header", header);

            json.put("pkh_msg_req", pkh_msg_req);
        }
        catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return json.toString();
    }
}
