package com.elbenia.music.service;

import com.elbenia.music.model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The current station's songs. Songs are matched by musicId, as the binder hands over copies.
 */
public class PlayerList {
	private List<Song> mList = new ArrayList<Song>();

	public void setList(List<Song> list) {
		mList = new ArrayList<Song>(list);
	}

	/**
	 * The song after the given one; the first for null, an unknown song or after the last.
	 */
	public Song next(Song song) {
		if (mList.size() == 0) {
			return null;
		}
		if (song != null) {
			for (int i = 0; i < mList.size(); ++i) {
				if (mList.get(i).getMusicId().equals(song.getMusicId())) {
					return mList.get((i + 1) % mList.size());
				}
			}
		}
		return mList.get(0);
	}
}
