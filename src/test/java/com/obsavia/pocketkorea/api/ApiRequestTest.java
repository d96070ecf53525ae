package com.obsavia.pocketkorea.api;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.obsavia.pocketkorea.StubRunner;

@RunWith(StubRunner.class)
public class ApiRequestTest {

    @Test
    public void joinRequestCarriesTheGoogleMarketAndTheAgreements() throws Exception {
        String body = new ApiRequest(RuntimeEnvironment.getApplication())
                .joinRequest("hong1234", "hong@example.com", "hash", 3, true, false);

        JSONObject request = new JSONObject(body).getJSONObject("pkh_msg_req");
        assertEquals("set_userjoin_market", request.getString("service_name"));
        JSONObject data = request.getJSONObject("service_data");
        assertEquals("hong1234", data.getString("userID"));
        assertEquals(1, data.getInt("market"));
        assertEquals("Y", data.getString("termAgreement"));
        assertEquals("N", data.getString("termPrivacy"));
        assertEquals(3, data.getInt("userType"));
    }
}
