/*
 * Shows a list of lecture rows read from HistoryDatabase, where title rows fold or unfold their
 * section and lecture rows play, download, stream or delete a video. onCreate loads lectureItems
 * and then attaches LectureAdapter, a swipe listener and an item click handler to the ListView.
 * getView binds each row by plistType and fills the position and section caches that the title
 * click handler reads, while sectionClosed keeps fold state across view recycling. Playback always
 * goes through MovieActivity, using either a path under externalPath or a URL. An item click can
 * set ContentConfig.reloadLectureList so that onResume rereads the list, and deletion runs on a
 * worker thread that reports back through a LifecycleListener.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obsavia.pocketkorea.AppConstants;
import com.obsavia.pocketkorea.config.ContentConfig;
import com.obsavia.pocketkorea.config.LicenseConfig.LicenseType;
import com.obsavia.pocketkorea.database.HistoryDatabase;
import com.obsavia.pocketkorea.lifecycle.LifecycleListener;
import com.obsavia.pocketkorea.model.LectureItem;
import com.obsavia.pocketkorea.model.TreeNode;
import com.obsavia.pocketkorea.download.AppUtils;
import com.obsavia.pocketkorea.view.LectureDownloadView;
import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

import java.io.File;
import java.util.Arrays;

public class LectureListActivity extends Activity {
    /**
     * Set true in onResume and false in onStop; playLocalMovie does nothing while it is false, so
     * a download that finishes after the screen is left does not open the player.
     */
    private boolean visible;
	/**
	 * The adapter reads this by list position: getCount is its size and getItem looks up the
	 * position as the key, so the keys are expected to run from 0 to size-1.
	 */
	private SparseArray<LectureItem> lectureItems;

	private ListView lectureList;
	/**
	 * Content layout of the view most recently bound at each list position; getView writes it for
	 * every row type.
	 */
	private SparseArray<RelativeLayout> itemLayouts = new SparseArray<RelativeLayout>();
	/**
	 * Title layout keyed by list position, filled only for type 1 rows and purged when that view
	 * is rebound to another row.
	 */
	private SparseArray<RelativeLayout> titleLayouts = new SparseArray<RelativeLayout>();
	/**
	 * One cache per section, indexed like sectionClosed; an entry stays null until the first
	 * lecture row of that section is bound.
	 */
	private SparseArray<RelativeLayout>[] sectionLayouts = new SparseArray[7];
	// Whether each section is closed; a title's arrows are only its view's copy of this.
	private boolean[] sectionClosed = new boolean[7];
	/**
	 * Only the most recently created download overlay is kept; onBackPressed asks it before
	 * leaving.
	 */
	private LectureDownloadView downloadView;
	private RelativeLayout bottomLayout;
	private LectureAdapter adapter;
	/**
	 * Read from the "externalPath" preference in onCreate; downloaded videos live under
	 * externalPath + "/pocketkorea/avi/".
	 */
	private String externalPath;
	private LectureItem selectedItem;
	/**
	 * Read from "S1_NO_OLD_NAME"; while false, a file under the older koreaHistoryNN.mp4 name also
	 * counts as downloaded.
	 */
	private boolean hideOldName;
	
	/**
	 * True until the first ACTION_MOVE of a gesture records touchDownY; ACTION_UP sets it back.
	 */
	boolean firstTouch = true;
	boolean scrolling = false;
	float touchDownY = 0f;
	float touchUpY = 0f;
	/**
	 * Default in pixels, replaced in onCreate by the checkScroll dimension.
	 */
	private float scrollThreshold = 10f;
	
    /**
     * Adds a new overlay to rootView on top of the list and wires the completion callback before
     * returning, so the caller's playEntry can report back.
     */
    private LectureDownloadView createDownloadView(LectureDownloadView.DownloadCompleteListener completeListener) {
    	LectureDownloadView view = new LectureDownloadView(this);
		Window window = this.getWindow();
		
		RelativeLayout parentLayout = (RelativeLayout)findViewById(R.id.rootView);
		parentLayout.addView(view);
		
		view.setDownloadCompleteListener(completeListener);
		
		return view;
    }
    
    /**
     * Used by a row click when no local file exists; the network type chooses the dialog, and only
     * when a network is present does it offer stream, download and cancel.
     */
    private void showDownloadDialog(final TreeNode node) {
		OnClickListener downClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Downloading is refused unless ContentConfig.storageGranted is set.
				if (!ContentConfig.storageGranted) {
					Toast.makeText(LectureListActivity.this, "저장 권한이 없어 콘텐츠를 다운로드 할 수 없습니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				downloadView = createDownloadView(new LectureDownloadView.DownloadCompleteListener() {
					@Override
					public void onDownloadFinished() {
						playLocalMovie(node);
					}
		        });
				
				downloadView.playEntry(node);
			}
		};

		OnClickListener streamingClick = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!ContentConfig.storageGranted) {
					Toast.makeText(LectureListActivity.this, "저장 권한이 없어 재생할 수 없습니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The stream address is ContentConfig.baseUrl followed by the node's file label.
				playMovieUrl(ContentConfig.baseUrl + node.label);
			}
		};
		
		// A negative value means no network and 1 means Wi-Fi; any other value gets the
		// mobile-data message.
		int connectStatus = AppUtils.getNetworkType(this);
		
        AlertDialog.Builder alertPop;
        if (connectStatus < 0) {
    	    alertPop = new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_title_msg)
    		.setMessage(R.string.alert_download_nonet_msg)
    		.setNegativeButton(R.string.ok_msg, null);
        } else if (connectStatus == 1){
    	    alertPop = new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_download_title)
    		.setMessage(R.string.alert_download_wifi_msg)
    		.setNegativeButton(R.string.streming_msg, streamingClick)
    		.setPositiveButton(R.string.down_msg, downClick)
    		.setNeutralButton(R.string.cancel_msg, null);
        } else { // 3G
    		alertPop = new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_download_title)
    		.setMessage(R.string.alert_download_3g_MV_msg)
    		.setNegativeButton(R.string.streming_msg, streamingClick)
    		.setPositiveButton(R.string.down_msg, downClick)
    		.setNeutralButton(R.string.cancel_msg, null);
        }
    	alertPop.show();
    }

    /**
     * The permission check runs before the dialog, so without storage access no dialog appears at
     * all.
     */
    private void confirmDelete(final String fileName, final LifecycleListener listener) {
		if (!ContentConfig.storageGranted) {
			Toast.makeText(LectureListActivity.this, "저장 권한이 없어 삭제 할 수 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}
		
    	new AlertDialog.Builder(this)
		    .setTitle(R.string.alert_title_msg)
			.setMessage(R.string.alert_downloaded_mv_remove_msg)
			.setNegativeButton(R.string.cancel_msg, null)
			.setPositiveButton(R.string.ok_msg, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// onStart runs on the UI thread before the worker starts; every later callback
					// runs on the worker thread.
					if (listener != null) listener.onStart();
					
					new Thread(new Runnable() {
						public void run() {
							try {
								// The preference flag below is cleared even when the file was
								// missing and nothing was deleted; only an exception skips it.
								deleteDownloadedFile(fileName);
								AppUtils.putBoolean(getApplicationContext(), fileName, false);
								if (listener != null) {
									// Success is reported as onPause then onStop, failure as
									// onResume then onStop; the adapter's listener refreshes the
									// list only on onPause.
									listener.onPause();
									listener.onStop();
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onResume();
									listener.onStop();
								}
							}
						}
					}).start();
				}
			})
			.show();
    }
    
    /**
     * Download state is a boolean preference keyed by file name, not a check of the file on disk.
     */
    private boolean isDownloaded(String fileName) {
    	return AppUtils.getBoolean(getApplicationContext(), fileName);
    }
    
    /**
     * Same flow as showDownloadDialog but with no streaming choice; opened from a row's download
     * icon.
     */
    private void showDownloadOptions(final TreeNode node) {
		OnClickListener downClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!ContentConfig.storageGranted) {
					Toast.makeText(LectureListActivity.this, "저장 권한이 없어 콘텐츠를 다운로드 할 수 없습니다.", Toast.LENGTH_SHORT).show();
					return;
				}

				downloadView = createDownloadView(new LectureDownloadView.DownloadCompleteListener() {
					@Override
					public void onDownloadFinished() {
						playLocalMovie(node);
					}
		        });
				
				downloadView.playEntry(node);
			}
		};

		OnClickListener streamingClick = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!ContentConfig.storageGranted) {
					Toast.makeText(LectureListActivity.this, "저장 권한이 없어 재생할 수 없습니다.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				playMovieUrl(ContentConfig.baseUrl + node.label);
			}
		};
		
		int connectStatus = AppUtils.getNetworkType(this);
		
        AlertDialog.Builder alertPop;
        if (connectStatus < 0) {
    	    alertPop = new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_title_msg)
    		.setMessage(R.string.alert_download_nonet_msg)
    		.setNegativeButton(R.string.ok_msg, null);
        } else if (connectStatus == 1){
    	    alertPop = new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_download_title)
    		.setMessage(R.string.alert_download_wifi_msg)
    		.setNegativeButton(R.string.cancel_msg, null)
    		.setPositiveButton(R.string.down_msg, downClick);
        } else { // 3G
    		alertPop = new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_download_title)
    		.setMessage(R.string.alert_download_3g_MV_msg)
    		.setNegativeButton(R.string.cancel_msg, null)
    		.setPositiveButton(R.string.down_msg, downClick);
        }
    	alertPop.show();
    }

    /**
     * The lite edition never changes the bottom bar, and a null bottomLayout is ignored.
     */
    private void setBottomLayoutVisible(boolean visible) {
    	if (AppConstants.liteEdition == LicenseType.lite) return;
    	
    	if (bottomLayout == null) return;
    	
		if (visible) { 
			bottomLayout.setVisibility(View.VISIBLE);
		} else {
			bottomLayout.setVisibility(View.GONE);
		}
    }
    
	private class LectureAdapter extends BaseAdapter {
		/**
		 * One database helper per adapter, opened and closed around each lecture row lookup in
		 * getView.
		 */
		HistoryDatabase dbHelper = new HistoryDatabase(LectureListActivity.this);
		public LifecycleListener deleteListener;
		
		public void setDeleteListener(LifecycleListener listener) {
			deleteListener = listener;
		}
		
		@Override
		public int getCount() {
			return lectureItems.size();
		}

		@Override
		public Object getItem(int position) {
			return lectureItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Reuses the holder kept in the view's tag, builds a click handler bound to that holder,
		 * removes the recycled view from the caches, then binds by plistType.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final LectureViewHolder holderRef;
			
			if (convertView == null) {
				holderRef = new LectureViewHolder();
				convertView = View.inflate(LectureListActivity.this, R.layout.lecture_list_item, null);
				convertView.setTag(holderRef);
				holderRef.idText = (TextView)convertView.findViewById(R.id.listItemLectureID);
				holderRef.upButton = (ImageButton)convertView.findViewById(R.id.listItemTitleUpBtn);
				holderRef.downButton = (ImageButton)convertView.findViewById(R.id.listItemTitleDownBtn);
				holderRef.titleText = (TextView)convertView.findViewById(R.id.listItemTitle);
				holderRef.thumbnail = (ImageView)convertView.findViewById(R.id.listItemThumImg);
				holderRef.contentText = (TextView)convertView.findViewById(R.id.listItemContentText);
				holderRef.contentLabel = (TextView)convertView.findViewById(R.id.listItemContentLabel);
				holderRef.downloadButton = (ImageView)convertView.findViewById(R.id.listItemBtnDownload);
				holderRef.contentLayout = (RelativeLayout)convertView.findViewById(R.id.listItemContentRelativeLO);
				holderRef.titleLayout = (RelativeLayout)convertView.findViewById(R.id.listItemTitleLayout);
			} else { 
				holderRef = (LectureViewHolder)convertView.getTag();
			}
			
			View.OnClickListener clicker = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position was stored as the tag of the clicked view when the title row
					// was bound.
					int posit = (int)((Integer)view.getTag());
					RelativeLayout layout = (RelativeLayout) titleLayouts.get(posit);
					
					int vis;
					// A visible up arrow means the section is expanded, so the click collapses it.
					// getView reads the state back from sectionClosed.
					if (holderRef.upButton.getVisibility() == View.VISIBLE) {
						holderRef.upButton.setVisibility(View.INVISIBLE);
						holderRef.downButton.setVisibility(View.VISIBLE);
						vis = View.GONE;
					} else {
						holderRef.upButton.setVisibility(View.VISIBLE);
						holderRef.downButton.setVisibility(View.INVISIBLE);
						vis = View.VISIBLE;
					}
					
					// ContentConfig.pageStarts must be sorted ascending for binarySearch, and each title
					// row's list position must equal one of its entries. A non-negative result is
					// the section index. Any other position only redraws the list.
					int section = Arrays.binarySearch(ContentConfig.pageStarts, posit);
					if (section >= 0) {
						sectionClosed[section] = (vis == View.GONE);
						// No content row of this section has been bound yet, so there is nothing
						// to toggle. Rebinding makes getView read sectionClosed and hide or
						// show the rows itself.
						if (sectionLayouts[section] == null) {
							adapter.notifyDataSetChanged();
							return;
						} else {
							for (int k=0; k<sectionLayouts[section].size(); k++) {
								// Only views that still show a row of this section are cached here;
								// the rows bound later read sectionClosed.
								RelativeLayout lay = (RelativeLayout)sectionLayouts[section].valueAt(k);
								if (lay != null) {
									lay.setVisibility(vis); 
								}
							}
						}
					}
					parent.invalidate();
				}
			};
			
			
			final LectureItem item = lectureItems.get(position);
			
			// A recycled view leaves the title and section caches of the row it showed before.
			int stale = titleLayouts.indexOfValue(holderRef.titleLayout);
			if (stale >= 0) titleLayouts.removeAt(stale);
			for (SparseArray<RelativeLayout> rows : sectionLayouts) {
				if (rows != null && (stale = rows.indexOfValue(holderRef.contentLayout)) >= 0) rows.removeAt(stale);
			}
			
			itemLayouts.put(position, holderRef.contentLayout);
			
			// Type 1 is a section title, type 2 a lecture row and type 3 a row with both parts
			// hidden.
			switch (item.plistType) {
			case 1:
				holderRef.contentLayout.setVisibility(View.GONE);
				
				holderRef.titleText.setText(item.plistText);
				holderRef.titleLayout.setVisibility(View.VISIBLE);
				titleLayouts.put(position, holderRef.titleLayout);
				// A title whose position is not in pageStarts is drawn as open.
				int titleSection = Arrays.binarySearch(ContentConfig.pageStarts, position);
				boolean closed = titleSection >= 0 && sectionClosed[titleSection];
				holderRef.upButton.setVisibility(closed ? View.INVISIBLE : View.VISIBLE);
				holderRef.downButton.setVisibility(closed ? View.VISIBLE : View.INVISIBLE);
				
				holderRef.titleLayout.setTag(Integer.valueOf(position));
				holderRef.titleLayout .setOnClickListener(clicker);
				holderRef.upButton.setTag(Integer.valueOf(position));
				holderRef.upButton.setOnClickListener(clicker);
				holderRef.downButton.setTag(Integer.valueOf(position));
				holderRef.downButton.setOnClickListener(clicker);
				break;

			case 2:
				// Shows plistLectureId followed by a fixed suffix, and the second text in
				// parentheses.
				holderRef.idText.setText(item.plistLectureId + "강");
				holderRef.contentText.setText(item.plistText);
				holderRef.contentLabel.setText("("+item.plistText2+")");
				holderRef.titleLayout.setVisibility(View.GONE);
				
				holderRef.contentLayout.setVisibility(View.VISIBLE);
				
				// find the section this item belongs to
				int section = 0;
				do {
					section++;
				} while (item.plistId > ContentConfig.pageStarts[section]);
				section--;
				
				// The row follows its section's state, not the view its title was last bound to.
				if (sectionClosed[section]) {
					holderRef.contentLayout.setVisibility(View.GONE);
				}
				
				if (sectionLayouts[section] == null) {
					sectionLayouts[section] = new SparseArray<RelativeLayout>();
				}
				// Keyed by plistId so the title click can find rows through ContentConfig.pageGroups.
				sectionLayouts[section].put(item.plistId, holderRef.contentLayout);
				
				// thumbnail
				String fileName = "drawable/" + item.plistImgUrl.replace(".png", "");
				int resID = getResources().getIdentifier(fileName, null, getPackageName());
				Drawable img = getResources().getDrawable(resID);
				holderRef.thumbnail.setImageDrawable(img);
				
				// download status
				dbHelper.open();
				// The node's label is the file name used for the download flag, the local path and
				// the streaming URL.
				final TreeNode node = dbHelper.getAviFile(item);
				dbHelper.close();
				
				// Three icon states: delete for the current file name, delete for the older name,
				// otherwise download.
				if (isDownloaded(node.label)) {
					Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_delete);			
					holderRef.downloadButton.setImageBitmap(_bitmap);		
					
					holderRef.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							confirmDelete(node.label, deleteListener);
						}
					});
				} else if (!hideOldName && isDownloaded(String.format("koreaHistory%02d.mp4", node.nodeId + 1))) {
					Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_delete);			
					holderRef.downloadButton.setImageBitmap(_bitmap);		
					
					holderRef.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							confirmDelete(String.format("koreaHistory%02d.mp4", node.nodeId + 1), deleteListener);
						}
					});
				} else {
					Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_down);			
					holderRef.downloadButton.setImageBitmap(_bitmap);		
			   
					holderRef.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// AlertDialog.show does not block, so the check below runs as soon as
							// the dialog opens; the icon changes here only if the flag was already
							// set, and otherwise only on a later rebind.
							showDownloadOptions(node);
							if (isDownloaded(node.label)) {
								Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_delete);			
								holderRef.downloadButton.setImageBitmap(_bitmap);		
								holderRef.downloadButton.invalidate();
								
								holderRef.downloadButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										confirmDelete(node.label, deleteListener);
									}
								});
							}
						}
					});
				}
				
				break;
			case 3:
				holderRef.titleLayout.setVisibility(View.GONE);
				holderRef.contentLayout.setVisibility(View.GONE);
				break;
			
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Held in each row view's tag so a recycled view skips the findViewById calls.
	 */
	public class LectureViewHolder {
	    public TextView idText;
	    public ImageButton upButton;
	    public ImageButton downButton;
	    public TextView titleText;
	    public RelativeLayout titleLayout;
	    public ImageView thumbnail;
	    public TextView contentText;
	    public TextView contentLabel;
	    public ImageView downloadButton;
	    public RelativeLayout contentLayout;
	}
	
	/**
	 * Plays the file from the download folder with no transition animation, and only while the
	 * activity is visible.
	 */
	private void playLocalMovie(TreeNode node) {
		if (!visible) return;
		
		Intent i = new Intent(this, MovieActivity.class);
		i.putExtra("movie_path", externalPath + "/pocketkorea/avi/" + node.label);
    	
    	startActivity(i);
    	overridePendingTransition(0, 0);
	}
	
	/**
	 * The player gets this under "movie_url_path"; a row click also passes a local path for an
	 * older-name file this way.
	 */
	private void playMovieUrl(String url) {
		Intent i = new Intent(this, MovieActivity.class);
		i.putExtra("movie_url_path", url);
    	
    	startActivity(i);
	}
	
	/**
	 * Returns false when the file does not exist or File.delete fails.
	 */
	private boolean deleteDownloadedFile(String fileName) {
    	File aviFile = new File(externalPath + "/pocketkorea/avi/" + fileName);
    	
    	boolean deleted = false;
    	if (aviFile.exists()) {
    		deleted = aviFile.delete();
    	} 
    	
    	return deleted;
    }
    
	public void onBackPressed() {
		// The activity only goes back when there is no download overlay or confirmCancel returns
		// false.
		if (downloadView == null || !downloadView.confirmCancel()) {
			super.onBackPressed();
		}
	}
	
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100); 
	}
	
	/**
	 * Order matters: the reload flag is cleared and the list is loaded before the adapter is
	 * attached, since getCount reads lectureItems.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_lecture_list);
		
		// Clearing the flag first stops the first onResume from rereading the list that was just
		// loaded.
		ContentConfig.reloadLectureList = false;
		
		externalPath = AppUtils.getString(this, "externalPath");
		
		loadLectures();
		
        scrollThreshold = getResources().getDimension(R.dimen.checkScroll);
		
		((TopBar) findViewById(R.id.lectureTopLayout)).setTitle(this, R.string.lecture_title);

		lectureList = (ListView)findViewById(R.id.lectureList);
		hideOldName = AppUtils.getBoolean(this, "S1_NO_OLD_NAME");
		
		adapter = new LectureAdapter();
		
		// Maps the deletion callbacks: onPause (success) refreshes the rows so the icon goes back
		// to download; the rest only log.
		adapter.setDeleteListener(new LifecycleListener() {
			public void onStart() {
				Log.d("TAG", "deleteStart");
			}
			public void onStop() {
				Log.d("TAG", "deleteEnd");
			}
			public void onPause() {
				Log.d("TAG", "deleteComplete");
				
				try {
					// onPause is called from the delete thread, so the refresh is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					Log.d("ERROR_CHECK", e.toString());
				}
			}
			public void onResume() {
				Log.d("TAG", "deleteFailed");
			}
		});
		
		
		lectureList.setAdapter(adapter);
		
		// Always returns false so the list still scrolls. A swipe longer than scrollThreshold
		// hides the bottom bar when the finger moves up and shows it when it moves down. With
		// first move at 300, lift at 250 and threshold 10, the gap is 50 and the bar is hidden.
		lectureList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (AppConstants.liteEdition == LicenseType.lite) return false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					touchUpY = event.getY();
		            firstTouch = true;
		            if (scrolling) {
		            	if ((touchDownY > touchUpY) && ((touchDownY - touchUpY) > scrollThreshold)) {
		            		if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
		            			runOnUiThread(new Runnable() {
		            				public void run() {
		                				setBottomLayoutVisible(false);
		                			}
		                		});
		            		}
		            	} else if ((touchDownY < touchUpY) && ((touchUpY - touchDownY) > scrollThreshold)) {
		            		if (bottomLayout != null && bottomLayout.getVisibility() == View.GONE) {
		            			runOnUiThread(new Runnable() {
		            				public void run() {
		                				setBottomLayoutVisible(true);
		                			}
		                		});
		            		}
		                } 
		            }
		            touchDownY = 0f; touchUpY = 0f;
	            	scrolling = false;
					break;
				case MotionEvent.ACTION_MOVE:
	            	scrolling = true;
		            if (firstTouch == true) {
		                // The start point is the first ACTION_MOVE, not ACTION_DOWN, so the
		                // distance slightly undercounts the gesture.
		                touchDownY = event.getY();
		                firstTouch = false;
		            }
					break;
				}
				return false;
			}
		});
		
		lectureList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
				// Title rows (type 1) do nothing here; their own title views handle folding.
				RelativeLayout layout = (RelativeLayout) itemLayouts.get(position);
				
				selectedItem = (LectureItem)lectureItems.get(position);
				switch (selectedItem.plistType) {
				case 1:
					break;
					
				case 2:
					HistoryDatabase dbHelper = new HistoryDatabase(LectureListActivity.this);
					dbHelper.open();
					final TreeNode node = dbHelper.getAviFile(selectedItem);
    				
					// Every status except 2 is set to 1 in the database and in memory.
					// reloadLectureList makes onResume reload the list when the player returns.
					if (selectedItem.plistStatus != 2) {
						dbHelper.updatePlistStatus(selectedItem.plistId, 1);
						ContentConfig.reloadLectureList = true;
						selectedItem.plistStatus = 1;
					}
					dbHelper.close();
					
					// Tries the current file name first, then the older name unless hideOldName is
					// set, and only then offers download or streaming.
					if (isDownloaded(node.label)) {
						playLocalMovie(node);
					} else if (!hideOldName && isDownloaded(String.format("koreaHistory%02d.mp4", node.nodeId + 1))) {
						playMovieUrl(externalPath + "/pocketkorea/avi/" + String.format("koreaHistory%02d.mp4", node.nodeId + 1));
					} else {
						showDownloadDialog(node);
					}
					break;
				}
            }
        });
	}
	
	/**
	 * Rereads the list only when a row click set reloadLectureList, and clears the flag first so
	 * one click gives one reload.
	 */
	protected void onResume() {
		super.onResume();
		
		visible = true;
		
		if (ContentConfig.reloadLectureList) {
			ContentConfig.reloadLectureList = false;
			
			if (lectureList != null) {
				readLectureList();
				
				// Refreshes through the adapter held by the list; any exception is only printed.
				try {
					((LectureAdapter)lectureList.getAdapter()).notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	protected void onStop() {
		super.onStop();
		
		visible = false;
	}

	/**
	 * Initial load path used by onCreate.
	 */
	private void loadLectures() {
		readLectureList();
	}

	/**
	 * On an exception lectureItems keeps its previous value, which is still null on the first
	 * load.
	 */
	private void readLectureList() {
		try {
			HistoryDatabase dbHelper = new HistoryDatabase(this);
			dbHelper.open();
			lectureItems = dbHelper.getStudyList();
			dbHelper.close();
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
