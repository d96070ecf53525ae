/*
 * Fetches the special-lecture list from the server, shows it in descending lecture-number order,
 * and opens a lecture's video when its row is tapped. onCreate builds the request and a
 * RequestTask callback, then a delayed Runnable shows the loading dialog and runs the task. On
 * success the JSON array becomes Lecture objects, which are sorted and handed to LectureAdapter on
 * the UI thread. Parse failure, success, error and cancel all end by dismissing the loading dialog
 * through hideLoading.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavia.pocketkorea.api.ApiRequest;
import com.obsavia.pocketkorea.network.RequestTask;
import com.obsavia.pocketkorea.model.Lecture;
import com.obsavia.pocketkorea.view.IndicatorDialog;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpecialLectureActivity extends Activity {
	private IndicatorDialog loadingDialog = null;
	private ListView lectureList = null;
	private ApiRequest serviceApi = null;
	private RequestTask serviceTask = null;
	private String requestParams = "";
	
	/**
	 * Reuses the current dialog while it is still showing, so a second call does not stack another
	 * one.
	 */
	private void showLoading(){
		if(loadingDialog == null || !loadingDialog.isShowing()){
			loadingDialog = IndicatorDialog.show(this, null, null);
		}
	}
	/**
	 * Exceptions from dismiss are swallowed, so hiding never aborts the callback that calls it,
	 * and a call with no dialog does nothing.
	 */
	private void hideLoading(){
		if(loadingDialog != null && loadingDialog.isShowing()){
			try{
				loadingDialog.dismiss();
			}catch(Exception e){};
		}
	}
	@Override
	public void finish(){
		// Pairs every close of this screen with a slide-out animation, since any path that closes
		// it goes through here.
		super.finish();        
        overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_lecture);
		TopBar titleBar = (TopBar) findViewById(R.id.lectureTopLayout);
		titleBar.setTitle(this, R.string.special_title);
		
		lectureList = (ListView)findViewById(R.id.lvSpecialLectures);
		
		serviceApi = new ApiRequest(this);
		requestParams = serviceApi.specialLectureListRequest(2);
		
		serviceTask = new RequestTask(this, new RequestTask.Callback() {
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSuccess(String data) {
				// Filled on the callback and only read inside the UI-thread Runnable after parsing
				// has finished.
				final List<Lecture> lectures = new LinkedList<Lecture>();
				// A missing key anywhere in the response ends parsing here. The return skips the
				// list update, so no adapter is set; only the loading dialog goes.
				try {
					JSONArray result = ((JSONObject) new JSONTokener(data)
							.nextValue()).getJSONObject("pkh_msg_res")
							.getJSONObject("service_data").getJSONArray("special_lectures"); 
					
					for(int i = 0; i < result.length(); i++) {
						JSONObject tmpObj = (JSONObject) result.get(i);
						// Each element must have LEC_NUM as an int and the title and video id as
						// strings; one bad element discards the whole list through the catch
						// below.
						lectures.add(new Lecture(tmpObj.getInt("LEC_NUM"), tmpObj.getString("LEC_TITLE"), tmpObj.getString("LEC_YOUTUBE_VIDEO_ID")));
					}
				} catch (JSONException e) {
					e.getStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					});
					return;
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sorting happens before the adapter is built, so rows appear in
						// descending lecture number, and the adapter keeps this same list.
						Collections.sort(lectures, new LectureNumberComparator());
						LectureAdapter lectureAdapter = new LectureAdapter(SpecialLectureActivity.this,
								R.layout.special_lecture_list_item, lectures);
						lectureList.setAdapter(lectureAdapter);
						hideLoading();
					}
				});
			}
			
			@Override
			public void onError(int code) {
				hideLoading();
			}
			
			@Override
			public void onCancel() {
				hideLoading();
			}
		});
		 
		// The request type and the argument to specialLectureListRequest are passed as given and
		// interpreted by RequestTask and ApiRequest.
		serviceTask.setRequestType(0);
		serviceTask.setRequestData(requestParams);
		
		// The request starts 700 ms after onCreate, and the loading dialog appears only at that
		// point; a screen closed before then sends none.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) return;
				showLoading();
				serviceTask.execute();
			}
		}, 700);
	}
	
	/**
	 * Orders lectures from highest number to lowest; equal numbers compare as 0, and
	 * Collections.sort is stable, so they keep their parsed order.
	 */
	private class LectureNumberComparator implements Comparator<Lecture> {

		public int compareByNumberDesc(Lecture lec1, Lecture lec2) {
			if (lec1.number > lec2.number)
				return -1;
			else if (lec1.number == lec2.number)
				return 0;
			else
				return 1;
		}

		@Override
		public int compare(Lecture lec1, Lecture lec2) {
			return compareByNumberDesc(lec1, lec2);
		}
	}
	
	/**
	 * Binds each Lecture to a row with a number label and a title in a bold asset font, and turns
	 * a tap into a view intent for that lecture's video.
	 */
	private class LectureAdapter extends ArrayAdapter<Lecture> {
		private Context context;
		private int layoutId;
		private List<Lecture> lectures;
		LayoutInflater inflater;
		
		// 현재 액티비티의 폰트 변경을 위한 변수
private String fontName = null;
private Typeface typeface = null;
	
		private class ViewHolder {
			public TextView numberView;
			public TextView titleView;
		}

		public LectureAdapter(Context c, int layoutId, List<Lecture> lectures) {
			super(c, layoutId, lectures);
			
		// 폰트 변경을 위한 변수 초기화 및 폰타입 변경
		fontName = SpecialLectureActivity.this.getResources().getString(R.string.fontname_bold);
		// The font is loaded once per adapter from the asset file named by the string resource,
		// then reused for every row.
		typeface = Typeface.createFromAsset(SpecialLectureActivity.this.getResources().getAssets(), fontName);

			this.context = c;
			this.layoutId = layoutId;
			this.lectures = lectures;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(layoutId, null);
				holder.numberView = (TextView) convertView
						.findViewById(R.id.tvSpecialLectureNumber);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.tvSpecialLectureTitle);
				convertView.setTag(holder);
			}

		// 폰트 설정
		holder.numberView.setTypeface(typeface);
		holder.titleView.setTypeface(typeface);
		
			// The label counts down from the list size instead of showing the lecture number: with
			// numbers 9, 7 and 5 after sorting, the rows read 3, 2 and 1.
			int number = lectures.size() - position;
			
			// 넘버링 부여 && 역순정렬
			holder.numberView.setText(Integer.toString(number));
			holder.titleView.setText(lectures.get(position).title);

			// A new listener is set on every bind, so a recycled row opens the video for its
			// current position, not the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String movieID = lectures.get(position).videoId;

					// Builds a YouTube watch address from the video id and lets the system choose
					// which app handles it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + movieID));
					
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
