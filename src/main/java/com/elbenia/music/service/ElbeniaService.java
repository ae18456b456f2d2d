/*
 * Bound service that builds the player stack in onCreate: a NinePlayer, a PlayerStub wired to it
 * and a PlayerList, with the stub returned from onBind, and a NineAudioManager holding audio
 * focus. Broadcast receivers are created one second later on the main-thread Handler. onDestroy
 * closes the player, abandons focus, cancels a still-pending registration and unregisters
 * receivers that were created.
 */
package com.elbenia.music.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class ElbeniaService extends Service {
	public static final String TAG = "ElbeniaService";
	private PlayerStub mPlayer;//远程控制
	private NinePlayer ninePlayer;//播放器
	private BroadcastAdapter mBroadcastAdapter;
	private NineAudioManager mNineAudioManager;
	private Handler handler;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		// Every client gets the same binder.
		return mPlayer;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		ninePlayer.close();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(mNineAudioManager);
		// A service destroyed within the first second registers no receivers.
		handler.removeCallbacksAndMessages(null);
		
		// Still null when the delayed runnable never ran.
		if (mBroadcastAdapter != null) {
			mBroadcastAdapter.unregisterBroadcast();
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		
		mPlayer = new PlayerStub();
		ninePlayer = new NinePlayer(this);
		mPlayer.setNinePlayer(ninePlayer, new PlayerList());					
		// The constructor requests audio focus; onDestroy abandons it.
		mNineAudioManager = new NineAudioManager(ninePlayer, this);
		
		// 先让其他操作进行,稍后注册广播
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBroadcastAdapter = new BroadcastAdapter(ElbeniaService.this, ninePlayer);
			}
		}, 1000);
	}


}
