/*
 * Runs a quiz over one lecture's problems, which are loaded from HistoryDatabase and filtered by
 * the calling view. Each question uses either the short layout (two buttons, or four when there
 * are more than two choices) or the long layout when choices are long. Tapping a choice marks the
 * correct button and plays the sound or vibration the settings allow. The result (1 correct, 0
 * wrong) is stored in both the database and the in-memory list. After 1000 ms,
 * hideFeedbackRunnable shows the explanation and the next button. Arrows, swipes and the next
 * button go through goToNext or goToPrevious, which release sounds and reset the view before
 * showQuestion. Stepping past the last question opens ResultActivity with the whole list.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.ProblemItem;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionActivity extends Activity
{
    private LectureItem lectureItem;
    private int questionIndex;
    private String fromView;
    private ArrayList<ProblemItem> questions;
    private ProblemItem currentQuestion;
    private TextView questionText;
    private RelativeLayout shortLayout;
    private RelativeLayout shortBtnLayout;
    private RelativeLayout longLayout;
    private RelativeLayout quizLayout;
    private Button[] shortButtons;
    private Button[] longButtons;
    /**
     * The width 172.7 dp converted to pixels. resetView restores it to long buttons that
     * showQuestion widened to full width.
     */
    private int maxButtonWidth;
    /**
     * Original text size of the long buttons in pixels, read before any resize. Mode 2 uses 0.9
     * times this value, and resetView restores it.
     */
    private float buttonTextSize;
    private ImageView okImage;
    private ImageView wrongImage;
    private LinearLayout leftArrow;
    private LinearLayout rightArrow;
    private ScrollView scrollView;
    private RelativeLayout scrollWrapper;
    private TextView explainText;
    private RelativeLayout explainLayout;
    private View explainTitleGap;
    private int defaultTextColor;
    private int explainDefaultHeight;
    private RelativeLayout nextButton;
    /**
     * The button currently highlighted purple. This is the correct answer's button on both
     * branches; resetView restores its style and clears this field.
     */
    private Button selectedButton;
    private TextView lectureNumText;
    private MediaPlayer correctSound = null;
    private MediaPlayer feedbackSound = null;
    /**
     * Set on the first tap of a question and cleared by showQuestion, so only one answer per
     * showing counts.
     */
    private boolean answered;
    private int savedVolume = 0;
    /**
     * Ensures ResultActivity is started at most once even if goToNext runs again before this
     * activity is gone.
     */
    private boolean finished;
    private GestureDetector gestureDetector;
    /**
     * True from an answer tap until hideFeedbackRunnable runs. While set, goToNext and
     * goToPrevious return without moving.
     */
    private boolean busy = false;

    private ArrayList<ProblemItem> filterQuestions(List<ProblemItem> questions)
    {
        ArrayList<ProblemItem> filteredQuestions = new ArrayList<ProblemItem>();
        // The names are compared case-insensitively. When from_view is "LectureListView" or
        // "LectureView", every problem is kept. Otherwise only problems whose result is 0 remain.
        // Example: results [1, 0, 0] from another view give 2 questions.
        boolean showAll = (fromView != null && (fromView.equalsIgnoreCase("LectureListView") || fromView.equalsIgnoreCase("LectureView")));
        for (ProblemItem problem : questions) {
            if (!showAll && problem.result != 0) continue;
            filteredQuestions.add(problem);
        }
        return filteredQuestions;
    }

    private List<ProblemItem> loadQuestions(LectureItem item)
    {
        // Each call opens its own database handle and closes it before returning the list.
        HistoryDatabase db = new HistoryDatabase(this);
        db.open();
        List<ProblemItem> problems = db.getProblems(item.plistLectureId);
        db.close();
        return problems;
    }

    /**
     * The answered flag ignores further taps on this question. busy blocks swipes and arrows until
     * hideFeedbackRunnable clears it 1000 ms later. The tag holds ContentConfig.tabIds[i] and is
     * compared with answer.
     */
    private void onAnswerSelected(View view)
    {
        if (answered) {
            return;
        }
        answered = true;
        busy = true;
        int chosenIndex = ((Integer) view.getTag()).intValue();

        AudioManager aMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedVolume = aMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        aMgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

        if (chosenIndex == currentQuestion.answer)
        {
            selectedButton = (Button) view;
            selectedButton.setBackgroundResource(R.drawable.question_fill_purple_17);
            selectedButton.setTextColor(Color.WHITE);
            okImage.setVisibility(View.VISIBLE);
            wrongImage.setVisibility(View.INVISIBLE);


            boolean useSound = AppUtils.getBoolean(this, "set_sound");
            if (useSound) {
                if (feedbackSound != null) {
                    feedbackSound.release();
                }
                feedbackSound = MediaPlayer.create(this, R.raw.ok);
                feedbackSound.start();
            }

            HistoryDatabase db = new HistoryDatabase(this);
            db.open();
            db.updateProblemResult(currentQuestion.id, 1);
            db.close();
            // The in-memory list is updated to match the database, so ResultActivity receives the
            // current outcome.
            questions.get(questionIndex).result = 1;

            Handler handler = new Handler();
            // Handler() binds to the UI thread's looper here, so the feedback runnable later
            // touches views on that thread.
            handler.postDelayed(hideFeedbackRunnable, 1000);
        }
        else
        {
            // highlight the correct answer's button
            if (shortLayout.getVisibility() == View.VISIBLE)
            {
                // A wrong tap still highlights the correct button, found at answer minus one. This
                // assumes answer runs from 1 to 4. Example: answer 3 highlights shortButtons[2].
                selectedButton = shortButtons[(currentQuestion.answer - 1)];
            }
            else if (longLayout.getVisibility() == View.VISIBLE)
            {
                selectedButton = longButtons[(currentQuestion.answer - 1)];
            }

            selectedButton.setBackgroundResource(R.drawable.question_fill_purple_17);
            selectedButton.setTextColor(Color.WHITE);
            view.invalidate();
            okImage.setVisibility(View.INVISIBLE);
            wrongImage.setVisibility(View.VISIBLE);

            // The previous player is released here even when sound is off. In the correct branch,
            // it is released only when sound is on.
            if (feedbackSound != null) {
                feedbackSound.release();
            }
            boolean useSound = AppUtils.getBoolean(this, "set_sound");
            if (useSound)
            {
                feedbackSound = MediaPlayer.create(this, R.raw.no);
                feedbackSound.start();
            }

            boolean useVib = AppUtils.getBoolean(this, "set_vib");
            if (useVib)
            {
                Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 500 ms, only when the "set_vib" setting is true.
                vibe.vibrate(500);
            }

            HistoryDatabase db = new HistoryDatabase(this);
            db.open();
            db.updateProblemResult(currentQuestion.id, 0);
            db.close();
            questions.get(questionIndex).result = 0;

            Handler handler = new Handler();
            handler.postDelayed(hideFeedbackRunnable, 1000);
        }
    }

    private void showQuestion(ProblemItem question)
    {
        answered = false;
        // The question text may hold HTML markup, which Html.fromHtml renders.
        questionText.setText(Html.fromHtml(question.question));

        int mode = optionLayoutMode(question);
        Button[] optionButtons;
        // The long layout is used only when there are choices and any choice is longer than 5
        // characters. Mode 2 also stretches the long buttons to match their parent and shrinks
        // their text. Example: "banana tree" (11 chars) gives mode 2.
        if (question.choiceCount > 0 && mode > 0)
        {
            shortLayout.setVisibility(View.INVISIBLE);
            shortBtnLayout.setVisibility(View.GONE);
            longLayout.setVisibility(View.VISIBLE);
            optionButtons = longButtons;
            if (mode > 1)
            {
                for (int i = 0; i < longButtons.length; ++i)
                {
                    ViewGroup.LayoutParams params = longButtons[i].getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    longButtons[i].setLayoutParams(params);
                    longButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.9f * buttonTextSize);
                }
            }

            explainTitleGap.setVisibility(View.GONE);
        }
        else
        {
            longLayout.setVisibility(View.GONE);
            shortLayout.setVisibility(View.VISIBLE);
            // The second row of short buttons appears only with more than two choices, so a
            // two-choice or true/false question shows one row.
            shortBtnLayout.setVisibility((question.choiceCount > 2) ? View.VISIBLE : View.GONE);
            optionButtons = shortButtons;
        }

        // choiceCount 0 means a true/false question. The first two short buttons get the ok and
        // not-ok labels, and their visibility is left as it was.
        if (question.choiceCount == 0) {
            shortButtons[0].setText(R.string.quiz_ok);
            shortButtons[1].setText(R.string.quiz_notok);
        }
        else {
            // This loop requires four option buttons and at least choiceCount entries in choices.
            // Slots beyond choiceCount stay invisible but keep their space in the layout.
            for (int i = 0; i < 4; ++i) {
                if (i < question.choiceCount) {
                    optionButtons[i].setText(question.choices[i]);
                    optionButtons[i].setVisibility(View.VISIBLE);
                } else {
                    optionButtons[i].setVisibility(View.INVISIBLE);
                }
            }
        }

        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);

        // The arrows are hidden at the ends of the list; with a single question, both are hidden.
        if (questionIndex >= (questions.size() - 1))
        {
            rightArrow.setVisibility(View.INVISIBLE);
        }
        if (questionIndex == 0)
        {
            leftArrow.setVisibility(View.INVISIBLE);
        }

        // Every time a question is shown, its stored result is reset to 0. A revisited question
        // therefore counts as wrong until it is answered correctly again.
        HistoryDatabase db = new HistoryDatabase(this);
        db.open();
        db.updateProblemResult(question.id, 0);
        db.close();
        questions.get(questionIndex).result = 0;
    }

    // 0: all choices short, 1: some longer than 5 chars, 2: some longer than 10 chars
    private int optionLayoutMode(ProblemItem problemItem)
    {
        int result = 0;
        String[] options = problemItem.choices;
        int count = options.length;
        // The loop has no condition; it exits through a return. null choices are skipped. Example:
        // {"cat", "elephant", null} returns 1, and any choice over 10 characters returns 2 at
        // once.
        for (int i = 0; ; ++i)
        {
            if (i >= count)
            {
                return result;
            }
            String option = options[i];
            if (option != null)
            {
                int len = option.length();
                if (len > 10) {
                    return 2;
                }
                else if (len > 5) {
                    result = 1;
                }
            }
        }
    }

    private void goToNext()
    {
        if (busy) return;
        releaseSounds();
        resetView();

        if (questionIndex >= (questions.size() - 1))
        {
            // On the last question, this branch launches the result screen instead of advancing.
            // The finished flag stops a second launch.
            if (finished) return;
            finished = true;
            Intent intent = new Intent(this, ResultActivity.class);
            intent.putExtra("lecture_item", lectureItem);
            // The full list, including results written during this session, is passed as a
            // Serializable extra.
            intent.putExtra("problem_items", this.questions);
            startActivity(intent);
            finish();
        }
        else
        {
            ++questionIndex;
            currentQuestion = questions.get(questionIndex);
            showQuestion(currentQuestion);
        }
    }

    private void goToPrevious()
    {
        // Returns at the first question before releasing or resetting anything, so the current
        // feedback stays visible.
        if (busy || questionIndex <= 0) return;
        releaseSounds();
        resetView();
        if (questionIndex > 0)
        {
            --questionIndex;
            currentQuestion = questions.get(questionIndex);
            showQuestion(currentQuestion);
        }
    }

    private void releaseSounds()
    {
        if (feedbackSound != null) {
            feedbackSound.release();
            feedbackSound = null;
        }

        if (correctSound != null) {
            correctSound.release();
            correctSound = null;
        }
    }

    private void resetView()
    {
        okImage.setVisibility(View.INVISIBLE);
        wrongImage.setVisibility(View.INVISIBLE);
        explainLayout.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        explainTitleGap.setVisibility(View.INVISIBLE);

        // getWidth gives the laid-out width, so only buttons widened by mode 2 are shrunk back to
        // maxButtonWidth and their original text size.
        if (longButtons[0].getWidth() > maxButtonWidth)
        {
            for (int i = 0; i < longButtons.length; ++i)
            {
                ViewGroup.LayoutParams params = longButtons[i].getLayoutParams();
                params.width = maxButtonWidth;
                longButtons[i].setLayoutParams(params);
                longButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
            }

        }

        // This branch runs only when scrollWrapper's parent is scrollView. It restores the
        // explanation text height that hideFeedbackRunnable may have set to WRAP_CONTENT, then
        // scrolls back to the top.
        if (((ViewGroup) scrollWrapper.getParent()).equals(scrollView))
        {
            RelativeLayout.LayoutParams explainParams = (RelativeLayout.LayoutParams) explainLayout.getLayoutParams();
            explainLayout.setLayoutParams(explainParams);
            ((RelativeLayout.LayoutParams) explainText.getLayoutParams()).height = explainDefaultHeight;
            explainLayout.setLayoutParams(explainParams);
            scrollView.scrollTo(0, 0);
        }

        explainText.setText("");
        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.k_con_quiz_btn_draw);
            selectedButton.setTextColor(defaultTextColor);
            selectedButton = null;
        }

        getWindow().getDecorView().invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        Intent intent = getIntent();
        lectureItem = (LectureItem) intent.getSerializableExtra("lecture_item");
        questionIndex = intent.getIntExtra("question_index", 0);
        fromView = intent.getStringExtra("from_view");

        boolean fromListView = intent.getBooleanExtra("from_list_view", false);
        // Questions are loaded only when one of these extras is present. questionIndex must then
        // fall within the filtered list for the get below to succeed.
        if (fromListView || fromView != null) {
            List<ProblemItem> list = loadQuestions(lectureItem);
            questions = filterQuestions(list);
        }
        currentQuestion = questions.get(questionIndex);

        View.OnClickListener selectListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onAnswerSelected(view);
            }

        };
        // A fling counts only when horizontal travel exceeds 200 px and speed exceeds 300 px/s. A
        // rightward fling goes back. A leftward fling advances unless this is the last question,
        // where it is consumed without action.
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
            {
                float deltaX = Math.abs(event1.getX() - event2.getX());
                if (deltaX > 200)
                {
                    if (velocityX > 300) {
                        goToPrevious();
                        return true;
                    }
                    if (velocityX < -300) {
                        if (questionIndex < (questions.size() - 1)) {
                            goToNext();
                            return true;
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent event)
            {
                // Returning true from onDown lets the detector receive the rest of the gesture, so
                // onFling can fire.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event)
            {
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
            {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event)
            {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event)
            {
                return false;
            }
        });

        ((TopBar) findViewById(R.id.lectureTopLayout)).setTitle(this, R.string.lecture_question);
        ((TextView) findViewById(R.id.lectureSecTitle)).setText(lectureItem.plistText);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollWrapper = (RelativeLayout) findViewById(R.id.scroll_wrapper);
        questionText = (TextView) findViewById(R.id.quizQuestion);

        shortLayout = (RelativeLayout) findViewById(R.id.quizFirstShortLayout);
        shortBtnLayout = (RelativeLayout) findViewById(R.id.quizSecShortBtnLayout);
        longLayout = (RelativeLayout) findViewById(R.id.quizLongLayout);
        quizLayout = (RelativeLayout) findViewById(R.id.quiz_layout);
        shortButtons = new Button[4];
        longButtons = new Button[4];
        shortButtons[0] = (Button) findViewById(R.id.quizShortBtn01);
        shortButtons[1] = (Button) findViewById(R.id.quizShortBtn02);
        shortButtons[2] = (Button) findViewById(R.id.quizShortBtn03);
        shortButtons[3] = (Button) findViewById(R.id.quizShortBtn04);
        longButtons[0] = (Button) findViewById(R.id.quizLongBtn01);
        longButtons[1] = (Button) findViewById(R.id.quizLongBtn02);
        longButtons[2] = (Button) findViewById(R.id.quizLongBtn03);
        longButtons[3] = (Button) findViewById(R.id.quizLongBtn04);
        for (int i = 0; i < 4; ++i) {
            // Short and long buttons at the same position share the same ContentConfig.tabIds tag.
            // An answer compares the same way whichever layout is visible.
            shortButtons[i].setTag(Integer.valueOf(ContentConfig.tabIds[i]));
            longButtons[i].setTag(Integer.valueOf(ContentConfig.tabIds[i]));

            shortButtons[i].setOnClickListener(selectListener);
            longButtons[i].setOnClickListener(selectListener);
        }

        maxButtonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 172.7f, getResources().getDisplayMetrics());
        // Captured here, before showQuestion can rescale the long buttons.
        buttonTextSize = longButtons[0].getTextSize();
        okImage = (ImageView) findViewById(R.id.quizOKImg);
        wrongImage = (ImageView) findViewById(R.id.quizWrongImg);
        leftArrow = (LinearLayout) findViewById(R.id.quizLeftArrowBtn);
        leftArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                goToPrevious();
            }
        });
        rightArrow = (LinearLayout) findViewById(R.id.quizRightArrowBtn);
        rightArrow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The right arrow never leaves the last question; only the next button reaches the
                // result screen through goToNext.
                if (questionIndex >= (questions.size() - 1)) return;
                goToNext();
            }
        });
        explainLayout = (RelativeLayout) findViewById(R.id.explain_layout);
        explainText = (TextView) findViewById(R.id.explain_text);
        explainText.setMovementMethod(new ScrollingMovementMethod());
        explainTitleGap = (View) findViewById(R.id.explain_title_gap);
        lectureNumText = (TextView) findViewById(R.id.lectureNum);
        lectureNumText.setText(lectureItem.plistLectureId + "강");

        // Saved before any change so resetView can restore the explanation's original height.
        explainDefaultHeight = explainText.getLayoutParams().height;
        nextButton = (RelativeLayout) findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                nextRunnable.run();
            }
        });
        // Must match the buttons' normal text color, because resetView restores it after a
        // highlight.
        defaultTextColor = Color.parseColor("#444444");

        showQuestion(currentQuestion);
    }

    private Runnable nextRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            goToNext();
        }
    };

    private Runnable hideFeedbackRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            okImage.setVisibility(View.INVISIBLE);
            wrongImage.setVisibility(View.INVISIBLE);
            // When the quiz area's bottom overlaps the explanation's top, the explanation is moved
            // below quiz_layout and its text wraps its content.
            if (quizLayout.getBottom() > explainLayout.getTop())
            {
                RelativeLayout.LayoutParams explainLayoutParams = (RelativeLayout.LayoutParams) explainLayout.getLayoutParams();
                explainLayoutParams.addRule(RelativeLayout.BELOW, R.id.quiz_layout);
                explainLayout.setLayoutParams(explainLayoutParams);
                RelativeLayout.LayoutParams expainTextParams = (RelativeLayout.LayoutParams) explainText.getLayoutParams();
                expainTextParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                explainText.setLayoutParams(expainTextParams);
            }

            explainText.setText(currentQuestion.explanation);
            explainLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            // Clearing busy here is the only way navigation unlocks after an answer.
            busy = false;
        }
    };

    @Override
    protected void onDestroy()
    {
        // Players are released before super.onDestroy so no feedback sound outlives the activity.
        releaseSounds();
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Touches go to the gesture detector first, and the default handler sees only events the
        // detector did not consume.
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
