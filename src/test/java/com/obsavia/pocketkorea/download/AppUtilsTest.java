package com.obsavia.pocketkorea.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obsavia.pocketkorea.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.obsavia.pocketkorea.StubRunner;

@RunWith(StubRunner.class)
public class AppUtilsTest {

    @Test
    public void networkTypeFollowsTheConnection() {
        Context app = AppTest.freshApp();
        AppTest.setNetwork(-1);
        assertEquals(-1, AppUtils.getNetworkType(app));
        AppTest.setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, AppUtils.getNetworkType(app));
        AppTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(0, AppUtils.getNetworkType(app));
    }
}
