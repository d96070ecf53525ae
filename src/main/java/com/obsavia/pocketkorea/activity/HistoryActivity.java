/*
 * Lists history entries for one map region, picked by the integer "btnType" extra. Values 1 to 7
 * each select a title string, and any other value gives an empty title. onCreate resolves the
 * title, loads the entries from HistoryDatabase into items, then sets up the top bar and binds
 * HistoryAdapter to the list. Each row shows a center text between up to two linked titles.
 * Tapping a visible title checks the network, then either shows an alert or opens
 * HistoryWebActivity with that title's URL and the shared screen title.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.model.HistoryEntry;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.util.ArrayList;


public class HistoryActivity extends Activity {

	/**
	 * The adapter reads this field directly, and loadHistory replaces it wholesale, so the list
	 * shows whatever list was last assigned here.
	 */
	private ArrayList<HistoryEntry> items = new ArrayList<HistoryEntry>();
	/**
	 * Set once in onCreate and read later by the click listener, which forwards it to the web
	 * screen's top bar.
	 */
	private String title;
	
	@Override
	public void finish() {
		super.finish();
		// Plays the reverse of the slide used when this screen opens the web page, so going back
		// slides the other way.
		overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_history);
		
		Intent intent = getIntent();
		// A missing extra yields 0, which falls to the default branch: empty title and
		// loadHistory(0).
		int btnType = intent.getIntExtra("btnType",0);
		
		switch (btnType) {
			case 1:
				title = getResources().getString(R.string.history_map1);
				break;
				
			case 2:
				title = getResources().getString(R.string.history_map2);
				break;
				
			case 3:
				title = getResources().getString(R.string.history_map3);
				break;
				
			case 4:
				title = getResources().getString(R.string.history_map4);
				break;
				
			case 5:
				title = getResources().getString(R.string.history_map5);
				break;
				
			case 6:
				title = getResources().getString(R.string.history_map6);
				break;
				
			case 7:
				title = getResources().getString(R.string.history_map7);
				break;

			default:
				title = "";
				break;
		}
		
		// Loads before the adapter is attached, so the first getCount already sees the database
		// rows.
		loadHistory(btnType);
		
		//TopBar
		TopBar topBar = (TopBar) findViewById(R.id.historyListTopLayout);
		topBar.configure(this, title);
		
		ListView listView = (ListView) findViewById(R.id.historyListView);
		listView.setAdapter(new HistoryAdapter());
	}



	/**
	 * Opens, reads and closes the database on the calling thread, which is the UI thread when
	 * called from onCreate.
	 */
	private void loadHistory(int btnType) {		
		HistoryDatabase historyDatabase = new HistoryDatabase(HistoryActivity.this);
		historyDatabase.open();
		items = historyDatabase.getHistory(btnType);
		historyDatabase.close();
	}



	
	private class HistoryAdapter extends BaseAdapter {

		/**
		 * One listener is shared by every visible title view. It needs no row position because the
		 * target URL travels in the clicked view's tag.
		 */
		private View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int networkState = AppUtils.getNetworkType(HistoryActivity.this);
				// A negative network type is treated as no connection; the page is not opened and
				// only an OK alert is shown.
				if (networkState < 0) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							new AlertDialog.Builder(HistoryActivity.this)
							.setTitle(R.string.alert_title_msg)
							.setMessage(R.string.alert_download_nonet_msg)
							.setNegativeButton(R.string.ok_msg, null)
							.show();
						}
					});
					return;
				}
				
				// The tag holds the leftUrl or rightUrl that getView stored alongside the matching
				// title.
				String historyURL = v.getTag().toString();
				
				//go to web
				Intent intent = new Intent(HistoryActivity.this,HistoryWebActivity.class);
				intent.putExtra("url", historyURL);
				intent.putExtra("title", title);
				HistoryActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
			}
		};
			
			public HistoryAdapter() {
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				HistoryEntry history = items.get(position);
				// Inflates only when no recycled row is offered; otherwise every field below
				// overwrites what the previous entry left in the view.
				if (convertView == null) {
					convertView = View.inflate(HistoryActivity.this, R.layout.history_list_item, null);
				}
				
	
				TextView historyItem = (TextView) convertView.findViewById(R.id.historyItem1);
				// A null title hides the slot with INVISIBLE rather than GONE, so it keeps its
				// space and the center text stays in place.
				if (history.leftTitle != null) {
					historyItem.setText(history.leftTitle);
					historyItem.setTag(history.leftUrl);
					historyItem.setVisibility(View.VISIBLE);
					historyItem.setOnClickListener(listener);
				} else {
					historyItem.setText("");
					historyItem.setVisibility(View.INVISIBLE);
					// Replaces the shared listener a recycled view may still carry, so tapping a
					// hidden slot cannot open the previous entry's URL.
					historyItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
				}
				
				historyItem = (TextView) convertView.findViewById(R.id.historyItem2);
				historyItem.setText(history.centerText);
				
				
				// Same handling as the left slot, using rightTitle and rightUrl.
				historyItem = (TextView) convertView.findViewById(R.id.historyItem3);
				if (history.rightTitle != null) {
					historyItem.setText(history.rightTitle);
					historyItem.setTag(history.rightUrl);
					historyItem.setVisibility(View.VISIBLE);
					historyItem.setOnClickListener(listener);
				} else {
					historyItem.setText("");
					historyItem.setVisibility(View.INVISIBLE);
					historyItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
				}
				return convertView;
				
			}
	}
}
