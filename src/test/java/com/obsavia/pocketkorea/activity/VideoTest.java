/*
 * Covers lecture video download, deletion, streaming and playback through both lecture lists,
 * DownloadClient and MovieActivity. Each test starts from a fresh app with storage granted,
 * externalPath set to the external files folder, and the pocketkorea/avi folder created, which is
 * where downloads are saved under their database file names. A finished download is recorded as a
 * boolean preference named after the file. The tests wait on that flag with idleUntil, and
 * deleting the video sets it back to false.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.download.DownloadClient;
import com.obsavia.pocketkorea.view.CustomVideoView;
import com.obsavia.pocketkorea.view.LectureDownloadView;
import com.obsavia.pocketkorealite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** Lecture videos: download with quality choice, delete, stream, cancel, and the player. */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoTest {

    // lecture 1's v2 and v1 file names (HistoryDatabase.databaseNames)
    private static final String V2_LABEL = "koreaHistory_014289612.mp4";
    private static final String V1_LABEL = "koreaHistory011747130.mp4";
    private Context app;
    /**
     * Folder where both lists save videos and where MovieActivity is pointed for local files.
     */
    private File aviDir;

    @Before
    public void setUp() {
        app = AppTest.freshApp();
        ContentConfig.storageGranted = true;
        AppUtils.putString(app, "externalPath", app.getExternalFilesDir(null).getPath());
        aviDir = new File(app.getExternalFilesDir(null), "pocketkorea/avi");
        aviDir.mkdirs();
    }

    /**
     * Scrolls the position into view and lays the list out, because ListView children exist only
     * for visible rows and are indexed from the first visible one.
     */
    private View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, list.getWidth(), list.getHeight());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click runs the work the button posts before the next check.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Item 1 of the quality dialog is normal quality with its size, and that choice downloads from
     * the /mid/ path. Once the flag is set, the file exists, the player has been started with the
     * file's path, and the server saw exactly one request for it, so playback uses the saved file
     * and nothing is fetched twice. Pausing and resuming brings the list back, and the same button
     * then offers deletion.
     */
    @Test
    public void downloadInTheChosenQualityPlaysItAndDeleteRemovesIt() throws Exception {
        ActivityController<LectureListV2Activity> controller = Robolectric.buildActivity(LectureListV2Activity.class).setup();
        LectureListV2Activity list = controller.get();
        ListView listView = list.findViewById(R.id.lectureList);
        row(listView, 1).findViewById(R.id.listItemBtnDownload).performClick();

        AlertDialog quality = dialog();
        assertEquals("일반화질 (41.0MB)", quality.getListView().getAdapter().getItem(1).toString());
        shadowOf(quality).clickOnItem(1);
        press(quality, AlertDialog.BUTTON_POSITIVE);
        AppTest.idleUntil(() -> AppUtils.getBoolean(app, V2_LABEL), 15000);

        assertTrue(new File(aviDir, V2_LABEL).exists());
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(new File(aviDir, V2_LABEL).getPath(), play.getStringExtra("movie_path"));
        // fetched once, and that answer is the saved file
        assertEquals(1, stubserver.StubServer.start().requests.stream().filter(r -> r.endsWith("/mid/" + V2_LABEL)).count());

        // back on the list the row offers delete: confirm, the file and its flag go
        controller.pause().resume();
        row(listView, 1).findViewById(R.id.listItemBtnDownload).performClick();
        assertEquals(list.getString(R.string.alert_downloaded_mv_remove_msg), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        AppTest.idleUntil(() -> !AppUtils.getBoolean(app, V2_LABEL), 10000);
        assertFalse(new File(aviDir, V2_LABEL).exists());

        // and the download icon is back once the list has redrawn
        AppTest.idleUntil(() -> {
            // The button is clicked on every poll until a click opens the quality dialog again.
            // The row only switches back to offering a download once the list has rebound it, so
            // an earlier click could still reach the delete action.
            row(listView, 1).findViewById(R.id.listItemBtnDownload).performClick();
            return "화질 선택".equals(String.valueOf(shadowOf(dialog()).getTitle()));
        }, 10000);
    }

    /**
     * DownloadClient is used directly with GET, and its listener copies every chunk it is handed.
     * When the download completes, those chunks in order must equal the saved file byte for byte.
     */
    @Test
    public void downloadHandsOnTheBytesItSaves() throws Exception {
        java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
        File target = new File(aviDir, V1_LABEL);
        // A one-element array because the anonymous listener can only capture effectively final
        // variables; its entry also serves as the done flag for idleUntil.
        String[] completed = new String[1];
        DownloadClient client = new DownloadClient(new DownloadClient.ResponseListener() {
            @Override public void onSuccess(org.apache.http.HttpResponse response) { }
            @Override public void onFailure(org.apache.http.HttpResponse response) { }
        });
        client.setUsePost(false);
        client.download(ContentConfig.baseUrl + V1_LABEL, null, target, new DownloadClient.DownloadListener() {
            @Override public void onDataReceived(byte[] data, int len, int total) { received.write(data, 0, len); }
            @Override public void onComplete(String fileName) { completed[0] = fileName; }
        });
        AppTest.idleUntil(() -> completed[0] != null, 15000);
        assertTrue(target.length() > 0);
        assertArrayEquals(java.nio.file.Files.readAllBytes(target.toPath()), received.toByteArray());
    }

    /**
     * The row is opened first so that mvImageBtn can be reached. Declining the first dialog leads
     * to the quality dialog, where item 2 picks the low quality from the /low/ path. The URL is
     * passed in movie_url_path and reaches the video view unchanged.
     */
    @Test
    public void movieButtonWithoutTheFileStreamsTheChosenQuality() {
        LectureListV2Activity list = Robolectric.buildActivity(LectureListV2Activity.class).setup().get();
        ListView listView = list.findViewById(R.id.lectureList);
        listView.performItemClick(row(listView, 1), 1, 1);
        row(listView, 1).findViewById(R.id.mvImageBtn).performClick();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog quality = dialog();
        shadowOf(quality).clickOnItem(2);
        press(quality, AlertDialog.BUTTON_POSITIVE);

        Intent play = shadowOf(list).getNextStartedActivity();
        String url = "http://content.example/pocketKorea/v2//low/" + V2_LABEL;
        assertEquals(url, play.getStringExtra("movie_url_path"));
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, play).setup().get();
        ShadowVideoView video = shadowOf((CustomVideoView) movie.findViewById(R.id.movie_player));
        assertEquals(url, video.getVideoURIString());
    }

    /**
     * Confirming the quality starts a download, and its progress overlay shows. Back while it
     * shows asks first, and confirming hides the overlay and keeps the list open, so back cancels
     * the download instead of leaving the screen.
     */
    @Test
    public void backDuringADownloadAsksAndCancels() {
        LectureListV2Activity list = Robolectric.buildActivity(LectureListV2Activity.class).setup().get();
        ListView listView = list.findViewById(R.id.lectureList);
        row(listView, 1).findViewById(R.id.listItemBtnDownload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        LectureDownloadView overlay = null;
        // The overlay is the LectureDownloadView among rootView's direct children.
        android.view.ViewGroup root = list.findViewById(R.id.rootView);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof LectureDownloadView) overlay = (LectureDownloadView) root.getChildAt(i);
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());

        list.onBackPressed();
        assertEquals(list.getString(R.string.alert_downloading_mv_cancel_msg), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(list.isFinishing());
    }

    /**
     * With storage not granted, confirming the download only shows a toast, and the file's flag is
     * never set.
     */
    @Test
    public void downloadWithoutStoragePermissionOnlyTellsTheUser() {
        ContentConfig.storageGranted = false;
        LectureListV2Activity list = Robolectric.buildActivity(LectureListV2Activity.class).setup().get();
        ListView listView = list.findViewById(R.id.lectureList);
        row(listView, 1).findViewById(R.id.listItemBtnDownload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("저장 권한이 없어 콘텐츠를 다운로드 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.getBoolean(app, V2_LABEL));
    }

    /**
     * The older list saves lecture 1's v1 file and then starts the player with its path.
     */
    @Test
    public void oldLectureListDownloadsTheVersionOneFile() throws Exception {
        LectureListActivity list = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.lectureList);
        row(listView, 1).findViewById(R.id.listItemBtnDownload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        AppTest.idleUntil(() -> AppUtils.getBoolean(app, V1_LABEL), 15000);
        assertTrue(new File(aviDir, V1_LABEL).exists());
        // The request is fetched from directly under pocketKorea/, with no quality folder, and
        // StubServer records it as the method followed by host and path.
        assertTrue(stubserver.StubServer.start().requests.contains("GET content.example/pocketKorea/" + V1_LABEL));
        assertEquals(new File(aviDir, V1_LABEL).getPath(), shadowOf(list).getNextStartedActivity().getStringExtra("movie_path"));
    }

    /**
     * The activity starts playback from the prepared callback, which the test invokes itself
     * because Robolectric's video view never prepares on its own. The position is kept across a
     * pause: a seek to 0 while paused does not last, and resume seeks back to 5000 and plays
     * again. After completion the activity finishes, and destroying it unregisters the phone
     * listener, leaving LISTEN_NONE.
     */
    @Test
    public void playerPlaysTheFileKeepsItsPlaceAndFinishesOnCompletion() {
        String path = new File(aviDir, V2_LABEL).getPath();
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class,
                new Intent(app, MovieActivity.class).putExtra("movie_path", path)).setup();
        CustomVideoView view = controller.get().findViewById(R.id.movie_player);
        ShadowVideoView video = shadowOf(view);
        assertEquals(path, video.getVideoPath());
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(view.isPlaying());

        view.seekTo(5000);
        controller.pause();
        assertFalse(view.isPlaying());
        // This seek to 0 shows that resume restores the position saved at pause rather than
        // keeping the view's current one.
        view.seekTo(0);
        controller.resume();
        assertTrue(view.isPlaying());
        assertEquals(5000, view.getCurrentPosition());

        // a call that rings and ends while the player is in the background leaves it paused
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        controller.pause();
        // A call that rings and ends while the player is paused must not restart playback.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(view.isPlaying());
        controller.resume();

        video.getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());
        // a closed player no longer listens to calls
        controller.pause().stop().destroy();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    /**
     * With no movie_path, create is enough, because the activity shows the failure toast and
     * finishes there without being resumed. An empty file passes the path check, but when the
     * player reports error 1 the activity deletes the file and finishes, so a broken video is not
     * kept as if it had downloaded.
     */
    @Test
    public void playerWithoutAPathOrWithABrokenFileGivesUp() throws Exception {
        // finishing in onCreate, the screen is never resumed
        MovieActivity none = Robolectric.buildActivity(MovieActivity.class).create().get();
        assertEquals("동영상 재생에 실패했습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        File broken = new File(aviDir, V2_LABEL);
        broken.createNewFile();
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class,
                new Intent(app, MovieActivity.class).putExtra("movie_path", broken.getPath())).setup().get();
        shadowOf((CustomVideoView) movie.findViewById(R.id.movie_player)).getOnErrorListener().onError(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(broken.exists());
        assertTrue(movie.isFinishing());
    }
}
