/*
 * Plays one video full screen. The source is a local file path from the "movie_path" extra or,
 * when that is null or blank, a URL from "movie_url_path". The playback position lives in
 * savedPosition. onPause, the view's pause callback and playOrPause write it, and resume code
 * reads it back to seek before starting again. A call-state listener pauses on ringing and resumes
 * on idle, and onDestroy removes it. The activity closes itself when playback completes or the
 * player reports an error.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;

import com.obsavia.pocketkorea.view.CustomVideoView;
import com.obsavia.pocketkorealite.R;

import java.io.File;

public class MovieActivity extends Activity {

	private CustomVideoView videoView;
	private String moviePath;
	private boolean isUrl = false;
	
	private TelephonyManager telephonyManager;	
	private PhoneStateListener phoneStateListener;
	private boolean inCall;
	private boolean paused;
	private PowerManager powerManager;
	private int savedPosition;
	
	/**
	 * With bPlay true, the method seeks first only when a position was saved, so a fresh start
	 * plays from 0. With bPlay false, it records the position only while playing, so pausing an
	 * already paused view keeps the earlier value. Example: ringing at 42000 ms stores 42000, and
	 * the later IDLE call runs seekTo(42000) and then start().
	 */
	private void playOrPause(boolean bPlay) {
		if (videoView == null) {
			return;
		}
		
		if (bPlay) {
			if (savedPosition > 0) {
				videoView.seekTo(savedPosition);
			}
			videoView.start();
		} else {
			if (videoView.isPlaying()) {
				if (videoView.getCurrentPosition() > 0) {
					savedPosition = videoView.getCurrentPosition();
				}
				videoView.pause();
			}
		}
	}
	
	/**
	 * This registers only once per instance, because a non-null telephonyManager skips it, and
	 * onDestroy removes the listener. RINGING pauses and IDLE resumes whatever the state before the
	 * call was, unless the screen is paused, and OFFHOOK leaves playback alone. Exceptions are
	 * swallowed so the player still opens if this fails.
	 */
	private void registerPhoneListener() {
		try {
			inCall = false;
			if (telephonyManager == null) {
				telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					phoneStateListener = new PhoneStateListener() {
						@Override
						public void onCallStateChanged(int state, String incomingNumber) {
							String nNewMsg = "";
							switch (state) {
								case TelephonyManager.CALL_STATE_IDLE :
									
									// paused is true between onPause and onResume, so a call that
									// ends while the activity is in the background does not
									// restart playback; onResume does that instead.
									if (!paused) playOrPause(true);
									
									nNewMsg = "onCallStateChanged CALL_STATE_IDLE";
									break;
								case TelephonyManager.CALL_STATE_OFFHOOK :
									nNewMsg = "onCallStateChanged CALL_STATE_OFFHOOK";
									break;
								case TelephonyManager.CALL_STATE_RINGING :
									
									playOrPause(false);
									
									nNewMsg = "onCallStateChanged CALL_STATE_RINGING";
									break;
								default :
									// Unknown states return here, so nothing is logged for them.
									return;
							}
							Log.i("test", nNewMsg);
						}
					};
					telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Placed after super.finish(), passing 0 and 0 removes the exit animation for every path
		// that closes the player, including the completion and error listeners.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The full-screen request runs before super.onCreate. Below API 16 it uses the window
		// flag; from 16 on it uses system UI flags on the decor view.
		if (Build.VERSION.SDK_INT < 16) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
        									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		super.onCreate(savedInstanceState);
		Log.i("test", "onCreate");
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		// get video path
		Intent intent = getIntent();
		try {
			moviePath = intent.getStringExtra("movie_path");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The URL extra is read only when the file path is null or only whitespace. isUrl then
		// selects setVideoURI instead of setVideoPath below.
		if (moviePath == null || "".equals(moviePath.trim())) {
			try {
				moviePath = intent.getStringExtra("movie_url_path");
				isUrl = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (moviePath == null) {
			Toast.makeText(this, "동영상 재생에 실패했습니다.", Toast.LENGTH_LONG).show();
			finish();
		}

		// When neither extra gave a value, the activity finishes with RESULT_CANCELED. The return
		// keeps setContentView and all player setup from running.
		if (moviePath == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		setContentView(R.layout.activity_movie);

		// open video
		videoView = (CustomVideoView) findViewById(R.id.movie_player);

		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				finish();
			}
		});

		// Only positive positions overwrite savedPosition, so a zero report never discards a
		// position that was already saved.
		videoView.setCustomVideoViewListner(new CustomVideoView.OnPauseListener() {

			@Override
			public void onPaused(int MSecond) {
				if (MSecond > 0) {
					savedPosition = MSecond;
				}
			}
		});

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);

		if (isUrl == false) {
			videoView.setVideoPath(moviePath);
		} else {
			videoView.setVideoURI(Uri.parse(moviePath));
		}
		videoView.setMediaController(mediaController);
		
		registerPhoneListener();
		
		// The position is reset after listener registration so that onPrepared auto-starts only
		// while nothing has been saved yet. Once a position exists, onResume or the IDLE call
		// state restarts playback with a seek instead.
		savedPosition = 0;
		
		videoView.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				
				Log.i("test", "setOnPreparedListener onPrepared");
				
				if (savedPosition == 0) {
					videoView.requestFocus();
					videoView.start();
				}
			}
		});

		// 재생오류시 이벤트 핸들러를 설정하여 팝업으로 처리
		videoView.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// 파일 삭제
				final File f = new File(moviePath);
				// On any player error, the file at moviePath is deleted when it exists. Then a
				// short toast is posted to the UI thread and the activity finishes.
				if (f != null && f.exists()) {
					try {
						f.delete();
					} catch (Exception ex) {
						ex.getStackTrace();
					}
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(MovieActivity.this, "동영상을 재생에 실패하였습니다.", Toast.LENGTH_SHORT).show();
					}
				});

				finish();

				// 파라미터는 error를 발생하였을 때 파라미터에 의해서 무조건 onCompletion이 발생하는지
				// 그렇지 않은지를 결정하는 부울 변수이다.
				// onError 함수안에서 확실하게 finish() 처리를 해 두어야 한다.
				return false;
			}
		});
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		// This flag gates the resume in the phone listener's IDLE branch.
		paused = true;
		
		if (videoView != null && videoView.isPlaying()) {
			int currentPosition = videoView.getCurrentPosition();
			// A zero position is not stored, so a pause before playback has advanced keeps the
			// previous saved value.
			if (currentPosition > 0) {
				savedPosition = currentPosition;
			}
			Log.i("test", "onPause pause = " + videoView.getCurrentPosition());
			videoView.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		Log.i("test", "onResume");
		
        if (powerManager != null) {
        	
        	boolean bIsScreenOn = powerManager.isScreenOn();
        	// isScreenOn is used up to API 19, and isInteractive replaces it above that. Playback
        	// restarts only when the screen is on, the view is not already playing and a positive
        	// position was saved.
        	if (Build.VERSION.SDK_INT > 19) {
        		bIsScreenOn = powerManager.isInteractive();
        	}
            Log.i("test", "onResume isScreenOn = " + bIsScreenOn);
            
        	Log.i("test", "onResume video.isPlaying = " + videoView.isPlaying());
			if (videoView != null && videoView.isPlaying() == false && bIsScreenOn) {
				Log.i("test", "video != null && !video.isPlaying() && isScreenOn currentPosition = " + savedPosition);
				if (savedPosition > 0) {
					Log.i("test", "onResume currentPosition = " + savedPosition);
					videoView.seekTo(savedPosition);
					videoView.start();
				}
			}
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (telephonyManager != null && phoneStateListener != null) {
			// LISTEN_NONE detaches the listener registered in registerPhoneListener, so call
			// events stop reaching this destroyed activity.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The flags are rebuilt on every focus gain, so the bars hide again after the window
		// regains focus.
		if (hasFocus) {
			View decorView = getWindow().getDecorView();
			int flags = 0;
            // The flags depend on the API level. API 19 and up gets layout, hide and fullscreen
            // flags plus sticky immersive. API 16–18 gets the same set without sticky. API 14–15
            // gets only hide-navigation. API 11–13 keeps flags at 0, which resets visibility to
            // default.
            if (Build.VERSION.SDK_INT >= 11) {
                
                if (Build.VERSION.SDK_INT >= 19) {
                    // Immersive Mode
                	flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                	flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                	flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                	flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                	flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                	// Sticky Immersive Mode
                	flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;                	
                } else if (Build.VERSION.SDK_INT >= 16) {
                	// Immersive Mode
                	flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                	flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                	flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                	flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                	flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                } else if (Build.VERSION.SDK_INT >= 14) {
                	flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }

                decorView.setSystemUiVisibility(flags);
            }

		}
	}
}
