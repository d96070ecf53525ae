/*
 * Shows the score of a finished quiz. It reads the lecture and the answered problems from the
 * launching intent, draws a correct or wrong mark for each problem in ten fixed slots, prints the
 * percentage and writes the lecture's status to HistoryDatabase. The retry button reopens
 * QuestionActivity for the same lecture and sets clearOnDestroy to false, so onDestroy keeps the
 * stored results. Leaving any other way resets the correctly answered problems to 0.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.ProblemItem;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.util.ArrayList;

public class ResultActivity extends Activity {
	/**
	 * Answered problems from the intent, where a result of 1 counts as correct. onDestroy reads
	 * them again.
	 */
	private ArrayList<ProblemItem> problemItems;

	private LectureItem lectureItem;
	
	/**
	 * Only the retry button clears this. While it is true, onDestroy sets every correctly answered
	 * problem's result back to 0.
	 */
	private boolean clearOnDestroy = true;

	/**
	 * Shows exactly one of a slot's two marks: the correct mark when res is true, the wrong mark
	 * otherwise.
	 */
	private void setMarkVisibility(ImageView correct, ImageView wrong, boolean res) {
		correct.setVisibility(res ? View.VISIBLE : View.INVISIBLE);
		wrong.setVisibility(res ? View.INVISIBLE : View.VISIBLE);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		Intent intent = getIntent();
		lectureItem = (LectureItem) intent.getSerializableExtra("lecture_item");
		problemItems = intent.getParcelableArrayListExtra("problem_items");

		((TopBar) findViewById(R.id.lectureTopLayout)).setTitle(this,
				R.string.result_title);

		final Button retryBt = (Button) findViewById(R.id.resultRetryBtn);
		retryBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Keeps the stored answers, since the finish() below leads to onDestroy.
				clearOnDestroy = false;
				
				Intent i = new Intent(ResultActivity.this,
						QuestionActivity.class);
				i.putExtra("lecture_item", lectureItem);
				i.putExtra("from_list_view", true);
				startActivity(i);
				finish();
			}
		});

		Button okButton = (Button) findViewById(R.id.resultOkBtn);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		ImageView[] correct = new ImageView[10];
		ImageView[] wrong = new ImageView[10];

		correct[0] = (ImageView) findViewById(R.id.result_img1_ok);
		wrong[0] = (ImageView) findViewById(R.id.result_img1_wrong);
		correct[1] = (ImageView) findViewById(R.id.result_img2_ok);
		wrong[1] = (ImageView) findViewById(R.id.result_img2_wrong);
		correct[2] = (ImageView) findViewById(R.id.result_img3_ok);
		wrong[2] = (ImageView) findViewById(R.id.result_img3_wrong);
		correct[3] = (ImageView) findViewById(R.id.result_img4_ok);
		wrong[3] = (ImageView) findViewById(R.id.result_img4_wrong);
		correct[4] = (ImageView) findViewById(R.id.result_img5_ok);
		wrong[4] = (ImageView) findViewById(R.id.result_img5_wrong);
		correct[5] = (ImageView) findViewById(R.id.result_img6_ok);
		wrong[5] = (ImageView) findViewById(R.id.result_img6_wrong);
		correct[6] = (ImageView) findViewById(R.id.result_img7_ok);
		wrong[6] = (ImageView) findViewById(R.id.result_img7_wrong);
		correct[7] = (ImageView) findViewById(R.id.result_img8_ok);
		wrong[7] = (ImageView) findViewById(R.id.result_img8_wrong);
		correct[8] = (ImageView) findViewById(R.id.result_img9_ok);
		wrong[8] = (ImageView) findViewById(R.id.result_img9_wrong);
		correct[9] = (ImageView) findViewById(R.id.result_img10_ok);
		wrong[9] = (ImageView) findViewById(R.id.result_img10_wrong);

		int k = 0;
		// Hide all ten slots first, so slots past the last problem stay blank.
		while (k < 10) {
			correct[k].setVisibility(View.INVISIBLE);
			wrong[k].setVisibility(View.INVISIBLE);
			k += 1;
		}

		int correctCount = 0;
		int markIndex = 0;
		for (ProblemItem item : problemItems) {
			boolean success = item.result == 1;
			
			if (success) {
				correctCount++;
			}
			
			// only ten marks are shown; the index wraps around
			if (markIndex == 10) {
				markIndex = 0;
			}
			// Once ten marks are drawn, later problems reuse the slots from the start. Example:
			// with 12 problems, the 11th and 12th overwrite slots 0 and 1.
			setMarkVisibility(correct[markIndex], wrong[markIndex], success);
			markIndex++;
		}

		TextView res = (TextView) findViewById(R.id.resultValue);
		// Integer percentage, truncated. Example: 7 of 10 gives 70, and 2 of 3 gives 200 / 3 = 66.
		int per = correctCount * 100 / problemItems.size();
		if (per == 100) {
			// At 100 this listener replaces the retry listener, so retry only shows a toast,
			// neither restarts the quiz nor clears clearOnDestroy.
			retryBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Toast toastView = Toast.makeText(ResultActivity.this, "틀린 문제가 없습니다.", Toast.LENGTH_SHORT);
					toastView.show();
				}
			});
		}
		HistoryDatabase db = new HistoryDatabase(this);
		db.open();
		// Writes status 2 for this lecture's plistId on every result screen, whatever the score.
		db.updatePlistStatus(lectureItem.plistId, 2, 2);
		db.close();

		// Sets the static reloadLectureList flag in ContentConfig, which any screen reading that
		// class can see.
		ContentConfig.reloadLectureList = true;
		
		res.setText(per + "점");
	}

	@Override
	protected void onDestroy() {
		// resets the correctly answered problems unless the quiz is retried
		if (clearOnDestroy) {
			HistoryDatabase db = new HistoryDatabase(this);
			db.open();
			// Only results of 1 are reset; wrong answers keep their stored value.
			for (int i = 0; i < problemItems.size(); i++) {
				if (problemItems.get(i).result == 1) {
					db.updateProblemResult(problemItems.get(i).id, 0);
				}
			}
			db.close();
		}
		
		super.onDestroy();
	}
}
