/*
 * Navigation bar with a title and back and home buttons, filled in by configure rather than by the
 * constructors, which only pass through to RelativeLayout. setTitle resolves a string resource and
 * delegates to configure.
 */
package com.obsavia.pocketkorea.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsavia.pocketkorea.activity.InitActivity;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorealite.R;

public class TopBar extends RelativeLayout {

	public TopBar(Context context) {
		super(context);
	}

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTitle(Activity activity, int resid) {
		configure(activity, activity.getString(resid));
	}

	/**
	 * Inflates top_bar into this layout on each call, so it should run once per bar; a second call
	 * would add duplicate children, and findViewById would still return the first ones. The title
	 * uses the bold font named by fontname_bold.
	 */
	public void configure(final Activity activity, final String title) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(R.layout.top_bar, this);

		TextView titleText = (TextView) findViewById(R.id.naviBarTitle);
		Typeface typeface = AppUtils.getTypeface(activity, activity.getString(R.string.fontname_bold));
		titleText.setTypeface(typeface);
		titleText.setText(title);

		ImageButton backButton = (ImageButton) findViewById(R.id.naviBarBackButton);
		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back behaves exactly like the system back key of the host activity.
				activity.onBackPressed();
			}
		});
		ImageButton homeButton = (ImageButton) findViewById(R.id.naviBarHomeButton);
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, InitActivity.class);
				// CLEAR_TOP finishes the activities above an existing InitActivity, and SINGLE_TOP
				// delivers the intent to that instance instead of creating a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
				// Called right after startActivity so the fade replaces the default transition.
				activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		});
	}
}
