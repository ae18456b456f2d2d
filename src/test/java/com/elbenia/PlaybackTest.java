/*
 * Robolectric tests that drive the main player screen, launched by the AppHarness parent, whose
 * launch() fills the app, main, player and serviceController fields these tests read. They cover
 * binding the player service, how the network type and the "wifi_switch" preference pick the
 * source, the player controls and labels, and the source buttons and side menu. Network changes go
 * through netEvent, which sets the type and broadcasts it. Between actions, run(ms) lets time pass
 * so the app reacts before each assertion.
 */
package com.elbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.elbenia.music.service.NineAudioManager;
import com.elbenia.music.service.PlayerStub;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.ninemusic.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppHarness {

	/**
	 * Sets the harness's network type and sends the connectivity broadcast the app listens for. It
	 * then runs 1 s so the app's reaction lands before the caller asserts; -1 is used for no
	 * network in these tests.
	 */
	private void netEvent(int type) throws InterruptedException {
		network(type);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run(1000);
	}

	/**
	 * Throws ClassCastException if the id is not a RadioButton on the main screen.
	 */
	private boolean checked(int id) {
		return ((RadioButton) main.findViewById(id)).isChecked();
	}

	/**
	 * Returns the drawable resource the view's background came from, so a test can tell the play
	 * and pause icons apart by their R.drawable ids.
	 */
	private int background(int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void mainActivityBindsThePlayerService() throws Exception {
		launch();
		assertTrue(serviceController.get().onBind(new Intent()) instanceof PlayerStub);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
		assertTrue(shadowOf(audio).getLastAudioFocusRequest().listener instanceof NineAudioManager);
		assertTrue(player.isPlaying());
		// Counted before destroy() so that the check below proves destroying the service
		// unregisters exactly one receiver.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		serviceController.destroy();
		serviceController = null;
		assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void sourceFollowsNetworkTypeAndWifiSwitch() throws Exception {
		buffered = 0;
		launch();
		assertFalse(shown(R.id.music_group));
		assertTrue(player.isPlaying());

		// On Wi-Fi no source choice is shown. On mobile with "wifi_switch" unset, the group
		// appears, the local source is picked and playback stops.
		netEvent(ConnectivityManager.TYPE_MOBILE);
		assertTrue(shown(R.id.music_group));
		assertTrue(checked(R.id.music_local));
		// Nothing is cached for the station, so the "no chance" layout shows.
		assertTrue(shown(R.id.chancel));
		assertFalse(player.isPlaying());

		PreferencesUtils.putSharePre("wifi_switch", true);
		// A second mobile event makes the app read the preference just written. With it true, the
		// Wi-Fi source is picked and playback resumes.
		netEvent(ConnectivityManager.TYPE_MOBILE);
		assertTrue(checked(R.id.music_wifi));
		assertFalse(shown(R.id.chancel));
		assertTrue(player.isPlaying());

		// Without a network the source choice hides again, but the no-chance layout stays.
		netEvent(-1);
		assertFalse(shown(R.id.music_group));
		assertTrue(shown(R.id.chancel));
	}

	@Test
	public void playerScreenControlsAndLabels() throws Exception {
		// Maps each title to "singer total time", the form that the assertion below rebuilds from
		// three labels, so the test passes whichever of the three songs launch() starts on.
		Map<String, String> songs = new HashMap<String, String>();
		songs.put("晨光", "林夏-初夏 03:00");
		songs.put("晚风", "陈默-晚风 03:20");
		songs.put("海边", "周小雨-海边的歌 03:30");
		launch();
		String song = text(R.id.player_song_name);
		assertEquals(songs.get(song), text(R.id.player_singer_name) + " " + text(R.id.total_time));
		SeekBar seeker = (SeekBar) main.findViewById(R.id.seeker);
		// The secondary progress equals the full duration, so the whole song counts as buffered.
		assertEquals(player.getDuration(), seeker.getSecondaryProgress());
		assertTrue(((ImageView) main.findViewById(R.id.song_img)).getDrawable() instanceof BitmapDrawable);
		// substring(3) keeps the seconds of "00:SS": for example, "00:05" gives 5, so "00:08" is
		// expected 3 s later. This holds only while the song is under a minute in.
		int seconds = Integer.parseInt(text(R.id.current_time).substring(3));
		run(3000);
		assertEquals(String.format("00:%02d", seconds + 3), text(R.id.current_time));
		assertEquals(R.drawable.player_play, background(R.id.ib_Player_play));

		// The play button pauses, stores "pause" as true and swaps its background to the pause
		// icon; a second click undoes all three.
		click(R.id.ib_Player_play);
		assertFalse(player.isPlaying());
		assertTrue(PreferencesUtils.getSharePreBoolean("pause"));
		assertEquals(R.drawable.player_pause, background(R.id.ib_Player_play));
		click(R.id.ib_Player_play);
		assertTrue(player.isPlaying());
		assertFalse(PreferencesUtils.getSharePreBoolean("pause"));

		seeker.setProgress(60000);
		// The test calls the listener's onStopTrackingTouch itself, the step a finger release
		// would bring, after setting the progress to 60 s.
		shadowOf(seeker).getOnSeekBarChangeListener().onStopTrackingTouch(seeker);
		run(500);
		assertTrue(player.getCurrentPosition() >= 60000);

		click(R.id.ib_Player_next);
		String second = text(R.id.player_song_name);
		assertNotEquals(song, second);
		// A second click within 1.5 s is dropped.
		click(R.id.ib_Player_next);
		assertEquals(second, text(R.id.player_song_name));
		// The third click comes after 1.5 s of real time, past the guard, so it changes the song
		// again.
		Thread.sleep(1500);
		click(R.id.ib_Player_next);
		String third = text(R.id.player_song_name);
		assertNotEquals(second, third);

		// On completion the first song comes round again, now from the cache.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration()));
		run(500);
		assertEquals(song, text(R.id.player_song_name));
		assertEquals(songs.get(song), text(R.id.player_singer_name) + " " + text(R.id.total_time));
		assertTrue(player.isPlaying());
	}

	@Test
	public void sourceButtonsListenAndMenu() throws Exception {
		// Starting on mobile with "wifi_switch" unset shows the no-chance layout right after
		// launch.
		network(ConnectivityManager.TYPE_MOBILE);
		launch();
		assertTrue(shown(R.id.chancel));
		// The listen button switches to the Wi-Fi source and plays. Picking local brings the
		// layout back, and picking Wi-Fi again resumes playback.
		click(R.id.listen_button);
		assertTrue(checked(R.id.music_wifi));
		assertFalse(shown(R.id.chancel));
		assertTrue(player.isPlaying());
		click(R.id.music_local);
		assertTrue(shown(R.id.chancel));
		click(R.id.music_wifi);
		assertTrue(player.isPlaying());

		click(R.id.switch_button);
		assertFalse(shown(R.id.chancel));
		// The first run's choice left the menu open; the button closes and opens it.
		assertFalse(shown(R.id.left_menu));
		click(R.id.switch_button);
		assertTrue(shown(R.id.left_menu));

		// Only the network state changes here, with no broadcast, so the no-network toast comes
		// from the listen button's own network check.
		network(-1);
		click(R.id.listen_button);
		assertEquals("当前没有网络", ShadowToast.getTextOfLatestToast());
	}
}
