/*
 * Extends the platform video view so that every pause() call reports the playback position, in
 * milliseconds, to one optional listener before playback stops.
 */
package com.obsavia.pocketkorea.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	public interface OnPauseListener
	{
		public void onPaused(int position);
	}
	private OnPauseListener pauseListener;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void pause() {
		// The position is read before super.pause(), so the listener sees where playback stood at
		// the moment of pausing.
		int position = getCurrentPosition();
		if (pauseListener != null)
			pauseListener.onPaused(position);
		super.pause();
	}

	/**
	 * Replaces any earlier listener; passing null turns reporting off.
	 */
	public void setCustomVideoViewListner(CustomVideoView.OnPauseListener listener)
	{
		pauseListener = listener;
	}
}
