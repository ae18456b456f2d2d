/*
 * Forwards each call that arrives over the PlayerControl binder to one of two objects held here.
 * setNinePlayer has to run before the binder is used, because every override dereferences one of
 * the two fields it sets.
 */
package com.elbenia.music.service;

import com.elbenia.music.aidl.PlayerControl;
import com.elbenia.music.model.Song;

import java.util.List;

/**
 * The binder ElbeniaService hands out: playback calls go to NinePlayer, list calls to PlayerList.
 */
public class PlayerStub extends PlayerControl.Stub {
	private NinePlayer mNinePlayer;
	private PlayerList mPlayerList;

	public void setNinePlayer(NinePlayer ninePlayer, PlayerList playerList) {
		mNinePlayer = ninePlayer;
		mPlayerList = playerList;
	}

	@Override
	public void play(Song song) {
		mNinePlayer.play(song);
	}

	@Override
	public void pause() {
		mNinePlayer.pause();
	}

	@Override
	public void start() {
		mNinePlayer.start();
	}

	@Override
	public void seek(int msec) {
		mNinePlayer.seek(msec);
	}

	@Override
	public boolean isPlaying() {
		return mNinePlayer.isPlaying();
	}

	@Override
	public void setList(List<Song> list) {
		mPlayerList.setList(list);
	}

	@Override
	public Song next(Song song) {
		return mPlayerList.next(song);
	}
}
