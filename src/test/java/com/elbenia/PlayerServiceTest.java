/*
 * Tests the player service through its PlayerControl binder, got from the harness's bindService(),
 * while statuses and curTime collect what the service reports; it also tests the wrap-around of
 * PlayerList.next. The error part feeds errors to the MediaPlayer shadow and reads the statuses
 * that follow.
 */
package com.elbenia;

import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_error;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_pause;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_prepared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.elbenia.music.aidl.PlayerControl;
import com.elbenia.music.model.Song;
import com.elbenia.music.service.PlayerList;

import java.util.Arrays;

import org.junit.Test;

public class PlayerServiceTest extends AppHarness {

	@Test
	public void nextWrapsAndStartsOverForUnknownSongs() {
		PlayerList list = new PlayerList();
		// An empty list gives null. Songs built afresh, rather than the list's own instances, are
		// still found, and a song absent from the list, or null, restarts at the first.
		assertNull(list.next(null));
		list.setList(Arrays.asList(song("1101", "a"), song("1102", "b")));
		assertEquals("1102", list.next(song("1101", "a")).getMusicId());
		assertEquals("1101", list.next(song("1102", "b")).getMusicId());
		assertEquals("1101", list.next(song("9999", "c")).getMusicId());
		assertEquals("1101", list.next(null).getMusicId());
	}

	@Test
	public void pauseWaitsForPreparedAndAnErrorReplaysTheSongOnce() throws Exception {
		buffered = 0;
		PlayerControl control = bindService();
		control.play(song("1101", "晨光"));
		// A pause sent before the song is prepared reports no play_pause, and 200 ms later the
		// song is playing anyway.
		control.pause();
		assertFalse(statuses.contains(play_pause));
		run(200);
		assertTrue(control.isPlaying());
		control.pause();
		assertTrue(statuses.contains(play_pause));
		assertFalse(control.isPlaying());
		run(3000);
		control.start();
		assertTrue(control.isPlaying());
		// The reported time leaves out the pause and follows a seek.
		run(1000);
		// curTime is compared with the player's own position after 1 s of play that follows a 3 s
		// pause.
		assertTrue(curTime > 0 && curTime <= player.getCurrentPosition());
		control.seek(60000);
		run(1000);
		assertTrue(curTime >= 60000);

		statuses.clear();
		shadowPlayer.invokeErrorListener(1, 0);
		// One error reports play_error and then play_prepared at once, before any time passes, as
		// the same song is played again.
		assertEquals(Arrays.asList(play_error, play_prepared), statuses);
		run(200);
		assertTrue(control.isPlaying());
		// The replayed song fails again: it stays stopped with the error.
		statuses.clear();
		shadowPlayer.invokeErrorListener(1, 0);
		run(200);
		// A second error in a row gives only play_error and leaves playback stopped.
		assertEquals(Arrays.asList(play_error), statuses);
		assertFalse(control.isPlaying());
	}
}
