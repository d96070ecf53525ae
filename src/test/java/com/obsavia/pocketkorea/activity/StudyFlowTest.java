/*
 * Exercises the lecture lists, the summary page, the quiz and the result screen against a fresh
 * app that has its content folder and storage permission set up before each test. The row helper
 * scrolls a list position into view and lays the list out so that getChildAt can reach it, and
 * column reads a single number from the app's KoreaHistoryDB. Many tests check both the screen and
 * what the app wrote to the database. For example, PLIST_STATUS goes to 1 when the summary opens
 * and to 2 when a quiz result is shown, and ProblemTable.Result holds 1 or 0 for each answer.
 */
package com.obsavia.pocketkorea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavia.pocketkorea.AppTest;
import com.obsavia.pocketkorea.StubRunner;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.ProblemItem;
import com.obsavia.pocketkorea.util.LoginSession;
import com.obsavia.pocketkorealite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

/** The study flow from the lecture list: sections, the lite lock, the summary page, quiz and result. */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StudyFlowTest {

    /**
     * The application context that freshApp returns, used here for preferences, intents and system
     * services.
     */
    private Context app;
    /**
     * The folder the app reads lecture pages from; externalPath names its parent.
     */
    private File contentDir;

    /**
     * Storage is marked granted and the content folder is created before any activity is built.
     * externalPath is set to the folder's parent because the app adds "/pocketkorea/" to that path
     * to find files, as the summary URL check below shows.
     */
    @Before
    public void setUp() throws Exception {
        app = AppTest.freshApp();
        ContentConfig.storageGranted = true;
        contentDir = new File(app.getExternalFilesDir(null), "pocketkorea");
        contentDir.mkdirs();
        AppUtils.putString(app, "externalPath", contentDir.getParent());
    }

    private LectureListV2Activity openList() {
        return Robolectric.buildActivity(LectureListV2Activity.class).setup().get();
    }

    /** The row view of a list position, scrolled into view first. */
    private View row(ListView list, int position) {
        // setSelection only moves the list on the next layout pass, so the looper is idled and the
        // list is laid out again at its current size before its children are read.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.layout(0, 0, list.getWidth(), list.getHeight());
        // A ListView has child views only for its visible rows, indexed from the first visible
        // position. For position 10 with row 8 first on screen, the row is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(ListView list, int position) {
        View view = row(list, position);
        // Passing the row's own view, with its position used as the id too, reaches the activity's
        // item click listener the way a tap would; idling then runs whatever the click posts.
        list.performItemClick(view, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the database read-only for every query and always closes it, returning the first
     * column of the first row. The query must return at least one row, because the cursor is read
     * after moveToFirst without checking its result.
     */
    private int column(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppTest.DATABASE_DIR, "KoreaHistoryDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    /**
     * Row 0 is a section title and row 1 is its first lecture. lecture1 keeps the view read before
     * the clicks, which holds because nothing scrolls in between. Tapping the title hides that row
     * and a second tap shows it again. Tapping a lecture opens its buttons, tapping another
     * lecture moves the buttons there, and tapping the open row once more closes it, so at most
     * one row has its buttons open.
     */
    @Test
    public void sectionHeaderClosesAndOpensItsLecturesAndOneRowIsOpenAtATime() {
        LectureListV2Activity activity = openList();
        ListView list = activity.findViewById(R.id.lectureList);
        View header = row(list, 0);
        View lecture1 = row(list, 1).findViewById(R.id.listItemContentRelativeLO);
        assertEquals("구석기와 신석기", ((TextView) row(list, 1).findViewById(R.id.listItemContentText)).getText().toString());

        header.findViewById(R.id.listItemTitleLayout).performClick();
        assertEquals(View.GONE, lecture1.getVisibility());
        header.findViewById(R.id.listItemTitleLayout).performClick();
        assertEquals(View.VISIBLE, lecture1.getVisibility());

        tapRow(list, 1);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.listItemBtnsLayout).getVisibility());
        tapRow(list, 2);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.listItemBtnsLayout).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.listItemBtnsLayout).getVisibility());
        tapRow(list, 2);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.listItemBtnsLayout).getVisibility());

        assertOnlyItsOwnRowsClose(list, 18, 27, ContentConfig.pageStartsV2);
    }

    /**
     * Scrolls back up from the row after the title at titlePosition, so that the rows above are
     * bound on views that showed the title's section, taps that title, and checks that exactly
     * its rows (up to nextTitle) are closed, also once they are bound again.
     */
    private void assertOnlyItsOwnRowsClose(ListView list, int titlePosition, int nextTitle, int[] titles) {
        // Scrolling first to the row after the title and then two row heights back up means the
        // views above were last bound while the title's section was on screen. That is where a
        // closed state could carry over onto rows of other sections.
        row(list, titlePosition + 1);
        list.scrollListBy(-2 * list.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // The title's child index is its position minus the first visible position, the same
        // mapping that row uses.
        int up = list.getFirstVisiblePosition();
        list.getChildAt(titlePosition - up).findViewById(R.id.listItemTitleLayout).performClick();
        // The rows are checked from the top, then again after scrolling to just below the title,
        // then from the top once more, so every row is seen both freshly bound and bound on a
        // reused view.
        for (int first : new int[]{up, titlePosition + 2, up}) {
            row(list, first);
            for (int p = first; p <= list.getLastVisiblePosition(); p++) {
                View content = list.getChildAt(p - first).findViewById(R.id.listItemContentRelativeLO);
                // binarySearch needs titles sorted ascending and returns a negative number for a
                // position that is not a title, so only lecture rows are checked. With
                // titlePosition 18 and nextTitle 27, rows 19 to 26 must be GONE and every other
                // lecture row VISIBLE.
                if (java.util.Arrays.binarySearch(titles, p) < 0) {
                    assertEquals("row " + p, p > titlePosition && p < nextTitle ? View.GONE : View.VISIBLE, content.getVisibility());
                }
            }
        }
        // A closed section's title row shows listItemTitleDownBtn.
        assertEquals(View.VISIBLE, row(list, titlePosition).findViewById(R.id.listItemTitleDownBtn).getVisibility());
    }

    /** Seol list: a section title reaches only its own rows, also once the row views are recycled. */
    @Test
    public void seolListTitleClosesOnlyItsOwnRowsAfterScrolling() {
        LectureListActivity activity = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        // The older list uses ContentConfig.pageStarts, where the section after position 18 begins
        // at 28, so rows 19 to 27 must close.
        assertOnlyItsOwnRowsClose(activity.findViewById(R.id.lectureList), 18, 28, ContentConfig.pageStarts);
    }

    /**
     * In the lite edition, tapping position 9 opens the purchase prompt and leaves the row's
     * buttons GONE. The prompt's positive button starts an ACTION_VIEW intent for a Google Play
     * store details page.
     */
    @Test
    public void liteEditionLocksRowsFromPositionNineBehindThePurchasePrompt() {
        LectureListV2Activity activity = openList();
        ListView list = activity.findViewById(R.id.lectureList);
        tapRow(list, 9);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("무료버전"));
        assertEquals(View.GONE, row(list, 9).findViewById(R.id.listItemBtnsLayout).getVisibility());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("https://play.google.com/store/apps/details"));
    }

    /**
     * Empty files are enough here, because the button only looks for the lecture page, the script
     * and the style sheet; the test after the quiz ones shows the case where they are missing.
     * Opening the summary loads a file URL built from externalPath and sets the lecture's
     * PLIST_STATUS to 1.
     */
    @Test
    public void summaryButtonOpensTheDownloadedSummaryPage() throws Exception {
        for (String name : new String[]{"v2_lecture01.html", "pocketkorea.js", "pocketkorea.css"}) {
            new File(contentDir, name).createNewFile();
        }
        LectureListV2Activity list = openList();
        ListView listView = list.findViewById(R.id.lectureList);
        tapRow(listView, 1);
        row(listView, 1).findViewById(R.id.sumImageBtn).performClick();

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(LectureActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is used here to
        // build LectureActivity directly.
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, intent).setup().get();
        assertEquals("1강", ((TextView) lecture.findViewById(R.id.lectureTitleID)).getText().toString());
        WebView webView = lecture.findViewById(R.id.lectureWebView);
        assertEquals("file:///" + contentDir.getParent() + "/pocketkorea/v2_lecture01.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, column("select PLIST_STATUS from StudyListData_v2 where PLIST_ID = 1"));
    }

    /**
     * LectureActivity is built straight from a LectureItem extra. The lite edition hides the send
     * button. While the page's URL ends in "#popup", back reloads the plain page and keeps the
     * activity open. In the paid edition with a saved login, confirming the send dialog mails the
     * note, and the server's last note carries lecture number 1 and the login's email. The finally
     * block restores the lite licence.
     */
    @Test
    public void summaryPageReloadsFromAPopupAndThePaidEditionMailsTheNote() throws Exception {
        LectureItem item = new LectureItem();
        item.plistId = 1;
        item.plistLectureId = 1;
        item.plistText = "구석기와 신석기";
        Intent intent = new Intent(app, LectureActivity.class).putExtra("lecture_item", item);
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class, intent).setup().get();
        assertEquals(View.GONE, lecture.findViewById(R.id.ll_btn_send_lecture).getVisibility());
        WebView webView = lecture.findViewById(R.id.lectureWebView);
        String page = shadowOf(webView).getLastLoadedUrl();
        webView.loadUrl(page + "#popup");
        lecture.onBackPressed();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertFalse(lecture.isFinishing());

        LicenseConfig.defaultLicense = LicenseConfig.LicenseType.payed;
        try {
            LoginSession.saveLogin("noteuser", "note@example.com", "", false);
            LectureActivity paid = Robolectric.buildActivity(LectureActivity.class, intent).setup().get();
            paid.findViewById(R.id.ll_btn_send_lecture).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTest.idleUntil(() -> "요약 정리 파일이 이메일로 전송되었습니다".equals(ShadowToast.getTextOfLatestToast()), 15000);
            // lectureNotes keeps notes in the order they arrive, so its last entry is the one this
            // send produced.
            String note = StubServer.start().lectureNotes.get(StubServer.start().lectureNotes.size() - 1);
            assertTrue(note.contains("\"lectureNumber\":1") && note.contains("note@example.com"));
        } finally {
            LicenseConfig.defaultLicense = LicenseConfig.LicenseType.lite;
        }
    }

    /**
     * The lecture's version 2 row in AviFileNameTable is deleted after the activity is built but
     * before the button is pressed. The button therefore finds no video for lecture 1 and answers
     * with a toast instead of starting the player.
     */
    @Test
    public void summaryMovieButtonOfALectureWithoutAVideoSaysSo() {
        LectureItem item = new LectureItem();
        item.plistId = 1;
        item.plistLectureId = 1;
        LectureActivity lecture = Robolectric.buildActivity(LectureActivity.class,
                new Intent(app, LectureActivity.class).putExtra("lecture_item", item)).setup().get();
        new com.obsavia.pocketkorea.database.HistoryDatabase(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppTest.DATABASE_DIR, "KoreaHistoryDB").getPath(), null, 0);
        db.delete("AviFileNameTable", "lecture_id = 1 and version = 2", null);
        db.close();
        lecture.findViewById(R.id.lectureBottomMvBtn).performClick();
        assertEquals("동영상이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without the lecture files on disk, the summary button starts no activity and only shows a
     * toast that names the summary file.
     */
    @Test
    public void summaryButtonWithoutTheFilesOnlyTellsTheUser() {
        LectureListV2Activity list = openList();
        ListView listView = list.findViewById(R.id.lectureList);
        tapRow(listView, 1);
        row(listView, 1).findViewById(R.id.sumImageBtn).performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("요약정리 파일"));
    }

    /**
     * Sound and vibration are switched on so the answer effects run. The media info provider gives
     * every sound a 200 ms length and no preparation delay. Lecture 1's quiz has three problems,
     * an O/X question, four short choices and long choices, and each answer writes 1 or 0 to
     * ProblemTable.Result at once. One second of looper time after an answer brings up the
     * explanation and the next button.
     */
    @Test
    public void quizMarksAnswersStoresResultsAndTheResultMarksTheLectureDone() throws Exception {
        AppUtils.putBoolean(app, "set_sound", true);
        AppUtils.putBoolean(app, "set_vib", true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        LectureListV2Activity list = openList();
        ListView listView = list.findViewById(R.id.lectureList);
        tapRow(listView, 1);
        row(listView, 1).findViewById(R.id.questImageBtn).performClick();
        Intent quizIntent = shadowOf(list).getNextStartedActivity();
        ActivityController<QuestionActivity> quizController = Robolectric.buildActivity(QuestionActivity.class, quizIntent).setup();
        QuestionActivity quiz = quizController.get();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // 1: O/X, the answer is O
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quizFirstShortLayout).getVisibility());
        assertEquals("O", ((TextView) quiz.findViewById(R.id.quizShortBtn01)).getText().toString());
        quiz.findViewById(R.id.quizShortBtn01).performClick();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quizOKImg).getVisibility());
        // A right answer stores 1 and does not vibrate.
        assertEquals(1, column("select Result from ProblemTable where ID = 1"));
        assertEquals(false, shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.explain_layout).getVisibility());
        quiz.findViewById(R.id.next_btn).performClick();

        // 2: four short choices, the answer is 2; a wrong one vibrates and marks the right button
        quiz.findViewById(R.id.quizShortBtn01).performClick();
        // A wrong answer shows the wrong mark, vibrates and stores 0 for the problem.
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quizWrongImg).getVisibility());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(0, column("select Result from ProblemTable where ID = 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        quiz.findViewById(R.id.next_btn).performClick();

        // 3: long choices in the long layout, the answer is 2
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.quizLongLayout).getVisibility());
        quiz.findViewById(R.id.quizLongBtn02).performClick();
        assertEquals(1, column("select Result from ProblemTable where ID = 3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        quiz.findViewById(R.id.next_btn).performClick();

        // After the last problem, next starts ResultActivity with all three answered ProblemItems
        // in problem_items.
        Intent resultIntent = shadowOf(quiz).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), resultIntent.getComponent().getClassName());
        ArrayList<ProblemItem> results = resultIntent.getParcelableArrayListExtra("problem_items");
        assertEquals(3, results.size());
        ActivityController<ResultActivity> resultController = Robolectric.buildActivity(ResultActivity.class, resultIntent).setup();
        ResultActivity result = resultController.get();
        // Two right answers out of three give 66, not 67, so the score is 2 * 100 / 3 with the
        // fraction dropped.
        assertEquals("66점", ((TextView) result.findViewById(R.id.resultValue)).getText().toString());
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_img1_ok).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_img2_wrong).getVisibility());
        // There are only three problems, so the fourth result mark stays INVISIBLE.
        assertEquals(View.INVISIBLE, result.findViewById(R.id.result_img4_ok).getVisibility());
        // Showing the result moves the lecture's PLIST_STATUS from 1 to 2.
        assertEquals(2, column("select PLIST_STATUS from StudyListData_v2 where PLIST_ID = 1"));

        // OK leaves without retry: the correct answers are reset; the list shows "done"
        result.findViewById(R.id.resultOkBtn).performClick();
        // After OK and a full teardown, the right answer's Result is back to 0 in ProblemTable.
        resultController.pause().stop().destroy();
        assertEquals(0, column("select Result from ProblemTable where ID = 1"));
        Robolectric.buildActivity(LectureListV2Activity.class).setup();
        ActivityController<LectureListV2Activity> back = Robolectric.buildActivity(LectureListV2Activity.class).setup();
        ListView again = back.get().findViewById(R.id.lectureList);
        // The reopened list reads status 2 as done and shows listItemEnd on lecture 1.
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.listItemEnd).getVisibility());
    }

    /**
     * ResultActivity is built from two ProblemItems with one of them right, so 1 of 2 gives 50.
     * The right answer's database row is then set to 1, as a quiz would leave it. Retry starts
     * QuestionActivity with from_list_view true. Unlike OK, tearing the result screen down here
     * keeps Result at 1, and the retry intent is enough to build a QuestionActivity.
     */
    @Test
    public void retryAsksTheQuestionsAgainAndKeepsTheResults() {
        LectureItem item = new LectureItem();
        item.plistId = 1;
        item.plistLectureId = 1;
        item.plistText = "구석기와 신석기";
        ArrayList<ProblemItem> problems = new ArrayList<>();
        ProblemItem right = new ProblemItem();
        right.id = 1;
        right.result = 1;
        ProblemItem wrong = new ProblemItem();
        wrong.id = 2;
        problems.add(right);
        problems.add(wrong);
        Intent intent = new Intent(app, ResultActivity.class).putExtra("lecture_item", item).putExtra("problem_items", problems);
        ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
        assertEquals("50점", ((TextView) controller.get().findViewById(R.id.resultValue)).getText().toString());
        // the first problem's result as the quiz stored it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppTest.DATABASE_DIR, "KoreaHistoryDB").getPath(), null, 0);
        db.execSQL("update ProblemTable set Result = 1 where ID = 1");
        db.close();

        controller.get().findViewById(R.id.resultRetryBtn).performClick();
        Intent retry = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("from_list_view", false));
        controller.pause().stop().destroy();
        assertEquals(1, column("select Result from ProblemTable where ID = 1"));
        assertNotNull(Robolectric.buildActivity(QuestionActivity.class, retry).setup().get());
    }
}
