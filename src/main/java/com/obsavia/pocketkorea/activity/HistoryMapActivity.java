/*
 * Shows seven region buttons, each tagged with an integer from 1 to 7. One shared listener reads
 * the tapped button's tag and starts HistoryActivity with it as the "btnType" extra, which picks
 * the title and history list there. Opening slides right to left, and finish plays the reverse.
 */
package com.obsavia.pocketkorea.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obsavia.pocketkorea.view.TopBar;
import com.obsavia.pocketkorealite.R;

public class HistoryMapActivity extends Activity {
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.anim_custom_lefttocenter_m100_0, R.anim.anim_custom_centertoright_0_100);
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.activity_history_map);
			
		Button btn;
		
		// A single listener serves all seven buttons; it tells them apart only by their tags.
		MapButtonListener mapBtnListener = new MapButtonListener(this);
			
		//TopBar
		TopBar topBar = (TopBar) findViewById(R.id.lectureTopLayout);
		topBar.setTitle(this, R.string.history_title);
			
		//set click listener and tag
		btn = (Button)findViewById(R.id.historymapFirstLineBtn1);
		// Tags must match the cases in HistoryActivity's switch. For example, tag 4 shows the
		// history_map4 title, and a value outside 1 to 7 gives an empty title.
		btn.setTag(1);
		btn.setOnClickListener(mapBtnListener);
				
		btn = (Button)findViewById(R.id.historymapFirstLineBtn2);
		btn.setTag(2);
		btn.setOnClickListener(mapBtnListener);
			
		btn = (Button)findViewById(R.id.historymapFirstLineBtn3);
		btn.setTag(3);
		btn.setOnClickListener(mapBtnListener);
			
		btn = (Button)findViewById(R.id.historymapSecLineBtn1);
		btn.setTag(4);
		btn.setOnClickListener(mapBtnListener);
			
		btn = (Button)findViewById(R.id.historymapSecLineBtn2);
		btn.setTag(5);
		btn.setOnClickListener(mapBtnListener);
			
		btn = (Button)findViewById(R.id.historymapSecLineBtn3);
		btn.setTag(6);
		btn.setOnClickListener(mapBtnListener);	
			
		btn = (Button)findViewById(R.id.historymapThirdLineBtn1);
		btn.setTag(7);
		btn.setOnClickListener(mapBtnListener);
	}
		
	private class MapButtonListener implements View.OnClickListener {
		private Context context;
		
		public MapButtonListener(Context context){
			this.context = context;
		}
		
		@Override
        public void onClick(View v) {
			// The cast works because setTag stored autoboxed ints; a button tagged with any other
			// type would throw ClassCastException here.
			int btnType = (Integer)v.getTag();
			
			Intent intent = new Intent(HistoryMapActivity.this,HistoryActivity.class);
			intent.putExtra("btnType",btnType);
			HistoryMapActivity.this.startActivity(intent);
			
			overridePendingTransition(R.anim.anim_custom_righttocenter_100_0, R.anim.anim_custom_centertoleft_0_m100);
		}
	}
}
