package com.elbenia.music.aidl;

import com.elbenia.music.model.Song;

// The calls MainControl makes on the bound ElbeniaService.
interface PlayerControl {
	void play(in Song song);
	void pause();
	void start();
	void seek(int msec);
	boolean isPlaying();
	void setList(in List<Song> list);
	Song next(in Song song);
}
