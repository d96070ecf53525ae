/*
 * Builds and shows a dialog, styled with indicatorDialog, whose only content is a wrap-size
 * spinning ProgressBar. The shorter show overloads fill in defaults and end in the full overload:
 * not cancelable and no cancel listener. The caller keeps the returned dialog and must dismiss it
 * when the work ends.
 */
package com.obsavia.pocketkorea.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.obsavia.pocketkorealite.R;

public class IndicatorDialog extends Dialog {
	public IndicatorDialog(Context context) {
		super(context, R.style.indicatorDialog);
	}

	public static IndicatorDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static IndicatorDialog show(Context context, CharSequence title, CharSequence message, boolean verticalCenter) {
		return show(context, title, message, verticalCenter, false, null);
	}

	/**
	 * With cancelable false the back key cannot close the dialog, so the cancel listener only
	 * matters when cancelable is true.
	 */
	public static IndicatorDialog show(Context context, CharSequence title, CharSequence message, boolean verticalCenter, boolean cancelable, OnCancelListener cancelListener) {
		IndicatorDialog dialog = new IndicatorDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if(dialog.isShowing())
			dialog.dismiss();
		dialog.show();

		return dialog;
	}
}
