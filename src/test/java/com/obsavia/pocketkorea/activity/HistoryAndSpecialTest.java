/*
 * Follows the history map and the special-lecture list through the intents Robolectric captures. A
 * map button starts HistoryActivity, and a row's link starts HistoryWebActivity; each captured
 * intent is passed to the next buildActivity, so the screens chain with the same extras. List rows
 * are read only after idling the main looper, because the adapters fill after setup.
 * AppTest.setNetwork(-1) removes the network, after which the no-network alert must appear and no
 * activity may start. Special lectures come from StubServer, whose replies and lastHeader the
 * tests set and read.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.obsavia.pocketkorealite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

/** The history map (map button, list row, web page) and the special lectures from the API stand-in. */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HistoryAndSpecialTest {

    @Before
    public void setUp() {
        // Each test starts from a reset app.
        AppTest.freshApp();
    }

    /**
     * Clicks the given map button and builds HistoryActivity from the exact intent the map
     * started, so the map's extras reach the list screen.
     */
    private HistoryActivity openMapCategory(int button) {
        HistoryMapActivity map = Robolectric.buildActivity(HistoryMapActivity.class).setup().get();
        map.findViewById(button).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    @Test
    public void mapButtonListsItsRowsAndALinkOpensThePage() {
        HistoryActivity history = openMapCategory(R.id.historymapSecLineBtn1);
        ListView list = history.findViewById(R.id.historyListView);
        // The rows are filled by posted work, so the looper must idle before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // This map category yields three rows.
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("고려시대 1", ((TextView) first.findViewById(R.id.historyItem1)).getText().toString());
        assertEquals("고려시대의 1번째 장면", ((TextView) first.findViewById(R.id.historyItem2)).getText().toString());
        // the second row has no right side: hidden and inert
        View second = list.getChildAt(1);
        // The second row's right view is INVISIBLE, and clicking it must start nothing.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.historyItem3).getVisibility());
        second.findViewById(R.id.historyItem3).performClick();
        assertNull(shadowOf(history).getNextStartedActivity());

        // The first row's link must carry the page url and the category title as extras.
        first.findViewById(R.id.historyItem3).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals("http://content.example/pocketKorea/history/110.html", intent.getStringExtra("url"));
        assertEquals("고려시대", intent.getStringExtra("title"));
        HistoryWebActivity web = Robolectric.buildActivity(HistoryWebActivity.class, intent).setup().get();
        assertEquals("http://content.example/pocketKorea/history/110.html",
                shadowOf((WebView) web.findViewById(R.id.historyWebView)).getLastLoadedUrl());

        // the top bar: home goes back to the existing start screen, back closes the page
        web.findViewById(R.id.naviBarHomeButton).performClick();
        Intent home = shadowOf(web).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP together with SINGLE_TOP brings back the existing InitActivity instead of
        // creating one, and the flags must be exactly this pair.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        web.findViewById(R.id.naviBarBackButton).performClick();
        // The back button finishes the page.
        assertTrue(web.isFinishing());
    }

    @Test
    public void linkWithoutNetworkShowsTheAlertInstead() {
        HistoryActivity history = openMapCategory(R.id.historymapFirstLineBtn1);
        ListView list = history.findViewById(R.id.historyListView);
        shadowOf(Looper.getMainLooper()).idle();
        // The network is removed only after the list has loaded, so only the row click sees it
        // missing.
        AppTest.setNetwork(-1);
        list.getChildAt(0).findViewById(R.id.historyItem1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a network the row starts nothing and shows the no-network alert instead.
        assertNull(shadowOf(history).getNextStartedActivity());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.alert_download_nonet_msg), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void specialLecturesComeNewestFirstAndARowOpensItsVideo() throws Exception {
        SpecialLectureActivity activity = Robolectric.buildActivity(SpecialLectureActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvSpecialLectures);
        // The request starts after a delay that 700 ms of main-looper time covers; the test then
        // waits for the answer to set an adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        AppTest.idleUntil(() -> list.getAdapter() != null, 10000);
        // The list is measured and laid out by hand so that it creates child rows the test can
        // read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);

        assertEquals(3, list.getAdapter().getCount());
        // the request carries the app's header
        assertEquals(0, new org.json.JSONObject(StubServer.start().lastHeader).getInt("dev_mode"));
        View top = list.getChildAt(0);
        // Row 0 shows number 3, so the list runs newest first.
        assertEquals("3", ((TextView) top.findViewById(R.id.tvSpecialLectureNumber)).getText().toString());
        assertEquals("인물로 보는 조선", ((TextView) top.findViewById(R.id.tvSpecialLectureTitle)).getText().toString());
        assertEquals("지도로 보는 삼국시대", ((TextView) list.getChildAt(1).findViewById(R.id.tvSpecialLectureTitle)).getText().toString());

        // A row click must open that lecture's video as an ACTION_VIEW intent.
        top.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.youtube.com/watch?v=stubVideo003", intent.getDataString());
    }

    @Test
    public void specialLecturesLeaveNoLoadingBehindOnABadAnswerOrAnEarlyBack() throws Exception {
        // An empty JSON object as the reply is a bad answer: the loading dialog must close and no
        // adapter may be set.
        StubServer.start().replies.put("get_special_lecture_list", "{}");
        SpecialLectureActivity activity = Robolectric.buildActivity(SpecialLectureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // After the delayed start, the latest dialog is the loading dialog.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        AppTest.idleUntil(() -> !loading.isShowing(), 10000);
        assertNull(((ListView) activity.findViewById(R.id.lvSpecialLectures)).getAdapter());

        // closed before the request was to start: it does not start
        ShadowDialog.reset();
        // Finishing right after setup, before the delayed start, must keep the request and its
        // loading dialog from appearing.
        Robolectric.buildActivity(SpecialLectureActivity.class).setup().get().finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // No dialog at all means the request never started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void specialLectureButtonWithoutNetworkShowsTheAlert() {
        AppTest.setNetwork(-1);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Dialogs from the start screen are cleared, so the latest dialog is the one the click
        // opens.
        ShadowDialog.reset();
        init.findViewById(R.id.goSpecialLectureButton).performClick();
        // Without a network the button opens the alert and starts nothing.
        assertNull(shadowOf(init).getNextStartedActivity());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(init.getString(R.string.alert_download_nonet_msg), shadowOf(alert).getMessage().toString());
        assertTrue(alert.isShowing());
    }
}
