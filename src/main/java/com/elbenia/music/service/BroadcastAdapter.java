/*
 * Registers one receiver on the given Service for connectivity, phone-state and headset-plug
 * broadcasts and turns each into an event or a player action. A connectivity change posts a
 * NetStatus carrying the current network type over EventBus. Call and headset changes pause or
 * start the NinePlayer unless the "pause" preference is true. The constructor registers at once,
 * so the owner must call unregisterBroadcast once when it goes away.
 */
package com.elbenia.music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elbenia.music.model.NetStatus;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.music.utlis.Utils;

import de.greenrobot.event.EventBus;

public class BroadcastAdapter {
	public static final String TAG = "BroadcastAdapter";
	private RemoteListener mRemoteListener = null;
	private NinePlayer mPlayer;
	private Service mService;
	
	/**
	 * Non-static inner class, so it reaches the adapter's mService and mPlayer directly.
	 */
	protected class RemoteListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// WIFI/3G是否切换
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetStatus netStatus = new NetStatus();
				netStatus.setType(Utils.getNetworkType(mService));
				EventBus.getDefault().post(netStatus);
			}
			// 电话接听于挂断
			else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				// Read on every broadcast, so changing the preference takes effect without
				// registering again.
				boolean bPause = PreferencesUtils.getSharePreBoolean("pause");
				if (!bPause) {
					String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					TelephonyManager telephony = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
					// The state comes from TelephonyManager rather than from an intent extra.
					// Ringing and off-hook both pause. Idle calls start(), which resumes only
					// while NinePlayer still has a prepared song.
					int state = telephony.getCallState();
					switch (state) {
					case TelephonyManager.CALL_STATE_RINGING: // 来电
						Log.i(TAG, "[Broadcast]等待接电\ufffd?=" + phoneNumber);
						mPlayer.pause();
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK: // 通话
						Log.i(TAG, "[Broadcast]通话\ufffd?=" + phoneNumber);
						mPlayer.pause();
						break;
					case TelephonyManager.CALL_STATE_IDLE: // 挂断
						Log.i(TAG, "[Broadcast]电话挂断=" + phoneNumber);
	                    mPlayer.start();
						break;
					}
				}
			}
			// 耳机插入与拔出
			else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				if (intent.hasExtra("state")) {
					boolean bPause = PreferencesUtils.getSharePreBoolean("pause");
					if (!bPause) {
						// Headset state 0 means unplugged and pauses, 1 means plugged and starts.
						// Any other value does nothing, and the 0 default also makes a missing
						// value pause.
						if (intent.getIntExtra("state", 0) == 0) {
							mPlayer.pause();
						} else if (intent.getIntExtra("state", 0) == 1) {
							mPlayer.start();
						}
					}
				}
			}
		}

	}
	
	public BroadcastAdapter(Service service, NinePlayer player){
		this.mPlayer = player;
		this.mService = service;	
		
		mRemoteListener= new RemoteListener();	
		registerBroadcast();
	}
		
	public void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// The highest priority puts this receiver first for ordered broadcasts of these actions.
		intentFilter.setPriority(Integer.MAX_VALUE);
		mService.registerReceiver(mRemoteListener, intentFilter);
	}

	/**
	 * Android throws IllegalArgumentException for a receiver that is not registered, so this must
	 * run only once per registration.
	 */
	public void unregisterBroadcast() {
		mService.unregisterReceiver(mRemoteListener);
	}
	
}
