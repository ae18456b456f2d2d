/*
 * Requests long-term music-stream audio focus once, when constructed, and maps each focus change
 * onto the NinePlayer. All three kinds of loss pause playback if it is running, and the gains
 * start it if it is not. When the "pause" preference is true, no change is acted on.
 * ElbeniaService passes this same instance to abandonAudioFocus, so the listener stays active
 * until then.
 */
package com.elbenia.music.service;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.elbenia.music.utlis.PreferencesUtils;

public class NineAudioManager implements AudioManager.OnAudioFocusChangeListener {
	public static final String TAG = "NineAudioManager";
	private AudioManager audioManager = null;
	private NinePlayer mNinePlayer;
	
	public NineAudioManager(NinePlayer ninePlayer, Service service) {
		this.mNinePlayer = ninePlayer;
		
		audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE); 
	    // AUDIOFOCUS_GAIN asks for focus with no set end. This object receives every later change.
	    audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		boolean bPause = PreferencesUtils.getSharePreBoolean("pause");
		if (!bPause) {
			switch (focusChange) {
	            // A loss that allows ducking is handled as a full pause, not a lower volume.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	                if (mNinePlayer.isPlaying()) {
	                	mNinePlayer.pause();
	                }
	                Log.i(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                Log.i(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
	                if (mNinePlayer.isPlaying()) {
	                	mNinePlayer.pause();
	                }
	                break;
	            case AudioManager.AUDIOFOCUS_LOSS:
	                if (mNinePlayer.isPlaying()) {
	                	mNinePlayer.pause();
	                }
	                Log.i(TAG, "AudioManager.AUDIOFOCUS_LOSS");
	                break;
	            case AudioManager.AUDIOFOCUS_GAIN:
	                // NinePlayer.start resumes only a song that is prepared and not finished or
	                // stopped, so after completion or stop a gain does nothing.
	                if (!mNinePlayer.isPlaying()) {
	                	mNinePlayer.start();
	                }
	                Log.i(TAG, "AudioManager.AUDIOFOCUS_GAIN");
	                break;
	            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
	                if (!mNinePlayer.isPlaying()) {
	                	mNinePlayer.start();
	                }
	                Log.i(TAG, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
	                break;
	            // A transient gain that may duck is handled like the other gains and logs nothing.
	            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
	                if (!mNinePlayer.isPlaying()) {
	                	mNinePlayer.start();
	                }
	                break;
	        }
		}
		
	}
}
