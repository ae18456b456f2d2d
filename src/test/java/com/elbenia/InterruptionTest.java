/*
 * Checks three interruptions: a ringing or answered call, an unplugged headset and a transient
 * loss of audio focus. With the "pause" preference false, each one pauses the player and its end
 * restarts it. With the preference true, the player keeps playing throughout.
 */
package com.elbenia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.elbenia.music.utlis.PreferencesUtils;

import org.junit.Test;

public class InterruptionTest extends AppHarness {

	private void call(int state) throws InterruptedException {
		// The shadow's call state is set before the broadcast is sent, so the receiver reads the
		// new state.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		run(100);
	}

	private void headset(int state) throws InterruptedException {
		// For ACTION_HEADSET_PLUG, state 0 means unplugged and 1 means plugged in.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		run(100);
	}

	private void focus(int change) {
		AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
		// Calls the listener from the app's latest focus request directly, so unlike call and
		// headset no waiting follows.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
	}

	@Test
	public void callsHeadsetAndFocusPauseAndResumeUnlessUserPaused() throws Exception {
		launch();
		for (boolean userPaused : new boolean[] { false, true }) {
			// Both rounds run in one launch, and each ends with the player running, so the second
			// round starts from the same state as the first.
			PreferencesUtils.putSharePre("pause", userPaused);
			call(TelephonyManager.CALL_STATE_RINGING);
			assertEquals(userPaused, player.isPlaying());
			call(TelephonyManager.CALL_STATE_IDLE);
			assertEquals(true, player.isPlaying());
			call(TelephonyManager.CALL_STATE_OFFHOOK);
			assertEquals(userPaused, player.isPlaying());
			call(TelephonyManager.CALL_STATE_IDLE);
			headset(0);
			assertEquals(userPaused, player.isPlaying());
			headset(1);
			assertEquals(true, player.isPlaying());
			focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
			assertEquals(userPaused, player.isPlaying());
			focus(AudioManager.AUDIOFOCUS_GAIN);
			assertEquals(true, player.isPlaying());
		}
	}
}
