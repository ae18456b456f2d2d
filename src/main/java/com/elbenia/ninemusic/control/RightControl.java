/*
 * Runs the settings side panel. It offers a mobile-data switch stored as the wifi_switch
 * preference that MainControl reads, a sleep timer whose remaining time shows in a label, a cache
 * size display with a clear action, the about screen, and a close button. One WifiDialog serves
 * both confirmations, told apart by its type (0 is the mobile-data warning, 1 is clear cache), and
 * the wifiSwitch callback applies the answer.
 */
package com.elbenia.ninemusic.control;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.Song;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.music.utlis.Utils;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.activity.AboutActivity;
import com.elbenia.ninemusic.activity.MainActivity;
import com.elbenia.ninemusic.view.TimerDialog;
import com.elbenia.ninemusic.view.WifiDialog;
import com.lidroid.xutils.exception.DbException;

public class RightControl implements View.OnClickListener{
	
	private MainActivity mActivity;
	private CheckBox mWifiCheckBox;
	private CheckBox mTimerCheckBox;
	private TextView mSizeTextView;
	private RelativeLayout mClearRelative;
	private RelativeLayout mAboutLayout;
	private WifiDialog wifiDialog;
	private TimerDialog mTimerDialog;
	
	private TextView mTimerTextView;

	public RightControl(MainActivity mActivity) {
		super();
		this.mActivity = mActivity;
		initControl();
		initView();
	}
	
	public void close(){
		// Stops the sleep timer through its dialog.
		mTimerDialog.closeTimer();
	}
	
	/**
	 * Recomputes the cache folder size and shows it formatted. Any failure is printed and leaves
	 * the old text.
	 */
	public void update(){
		try {
			long size=Utils.getFolderSize(Utils.getCacheDir()); 
			String temp=Utils.getFormatSize(size);
			mSizeTextView.setText(temp);												
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initControl() {
		mWifiCheckBox=(CheckBox) mActivity.findViewById(R.id.switch_wifi);
		mTimerCheckBox=(CheckBox) mActivity.findViewById(R.id.ib_timer);
		mSizeTextView=(TextView) mActivity.findViewById(R.id.cache_size);
		mClearRelative=(RelativeLayout) mActivity.findViewById(R.id.clear_cache);
		mAboutLayout=(RelativeLayout) mActivity.findViewById(R.id.about_elbenia);
		mTimerTextView=(TextView) mActivity.findViewById(R.id.setting_timer);
	}

	private void initView() {

		// Both dialogs are built once with their callbacks. The callback fields are field
		// initialisers, so they already exist when this constructor code runs.
		wifiDialog=new WifiDialog(mActivity, R.style.dialog, wifiSwitch);
		mTimerDialog=new TimerDialog(mActivity, R.style.dialog, timerShowEvent);
		
		mActivity.findViewById(R.id.close_setting).setOnClickListener(this);
		mClearRelative.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);
		mActivity.findViewById(R.id.timer_select).setOnClickListener(this);

		mWifiCheckBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch listener runs before this tap's click toggles the box, and returning
				// false lets that toggle happen. So isChecked() shows the state before the tap:
				// checked means the user is allowing mobile playback, which needs confirmation,
				// and unchecked means turning it off again, which is stored at once.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mWifiCheckBox.isChecked()) {
						wifiDialog.setContent("当前网络非Wi-Fi,继续播放电台可能会被运营商收取流量费用。");
						wifiDialog.setType(0);
						wifiDialog.show();
					} else {
						PreferencesUtils.putSharePre("wifi_switch", false);
					}
				}
				return false;
			}

		});

		mTimerCheckBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Uses the same before-toggle state. A checked box is being switched off, so
					// the timer stops and its label hides; otherwise the timer dialog opens.
					if(mTimerCheckBox.isChecked()){
						mTimerDialog.closeTimer();
						mTimerTextView.setVisibility(View.GONE);
					}else{
						mTimerDialog.show();
					}
				}
				return false;
			}
		});
		
		mTimerCheckBox.setChecked(false);
		mWifiCheckBox.setChecked(true);
		// The box is checked when wifi_switch is false, so a checked box means playback on mobile
		// data is not allowed.
		boolean b=PreferencesUtils.getSharePreBoolean("wifi_switch");
		
		if(!b){
			mWifiCheckBox.setChecked(true);
		}else{
			mWifiCheckBox.setChecked(false);
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.close_setting){
			mActivity.rightMenu();
		}else if(v==mClearRelative){
			wifiDialog.setContent("清除缓存后将无法收听离线文件，确定要清除吗?");
			wifiDialog.setType(1);
			wifiDialog.show();
		}else if(mAboutLayout==v){
			mActivity.startActivity(new Intent(mActivity, AboutActivity.class));
		}else if(v.getId() == R.id.timer_select){
			
		}
	}
	
	private WifiDialog.onClickEvent wifiSwitch=new WifiDialog.onClickEvent(){

		@Override
		public void onOk(int type) {
			// Type 0 confirms mobile playback. Type 1 clears offline songs: it deletes every Song
			// row from the local database that MainControl.localPlay reads, deletes the cache
			// folder, and shows 0MB without recomputing.
			if(type==0){
				PreferencesUtils.putSharePre("wifi_switch", true);
			}else{
				try {
					MyApplication.instance().getLocalDb().deleteAll(Song.class);
				} catch (DbException e) {
					e.printStackTrace();
				}
				Utils.deleteDirectory(Utils.getCacheDir());
				mSizeTextView.setText("0MB");
			}
		}

		@Override
		public void onCancel(int type) {
			// Declining the warning re-checks the box, undoing the toggle the tap made.
			if(type==0){
				PreferencesUtils.putSharePre("wifi_switch", false);
				mWifiCheckBox.setChecked(true);
			}
		}
		
	};
	
	private TimerDialog.TimerShowEvent timerShowEvent=new TimerDialog.TimerShowEvent(){

		@Override
		public void show(long remaining) {
			// Receives the remaining timer time, formats it like song times and makes the label
			// visible.
			String time=PreferencesUtils.formatLongTime(remaining);
			mTimerTextView.setText(time);
			mTimerTextView.setVisibility(View.VISIBLE);
		}
		
	};

}
