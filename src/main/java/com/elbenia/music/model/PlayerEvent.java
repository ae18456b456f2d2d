package com.elbenia.music.model;

/**
 * NinePlayer reuses one instance for its posts (all but a cached song's buffer report).
 * Subscribers should copy any field they want to keep.
 */
public class PlayerEvent {	
	public enum PlayStatus {
		play_start,
		play_restart,
		play_prepared,
		play_pause,
		play_stop,
		play_comple,
		play_buffer, 
		play_seek,
		play_progress,
		play_error
	}
	
	private PlayStatus mPlayStatus;
	private Song mSong;
	/**
	 * Holds a position in the song's duration units, not 0–100.
	 */
	private long percent;
	private long mCurTime;
	
	public PlayerEvent(PlayStatus status){
		mPlayStatus = status;
	}
	
	public void setStatus(PlayStatus status){
		mPlayStatus = status;
	}
	
	public PlayStatus getStatus(){
		return mPlayStatus;
	}
	
	public void setSong(Song song){
		mSong = song;
	}

	public Song getSong() {
		return mSong;
	}

	public void setPercent(long percent) {
		this.percent = percent;
	}

	public long getPercent() {
		return percent;
	}

	public void setCurTime(long t) {
		mCurTime = t;
	}

	public long getCurTime() {
		return mCurTime;
	}
}
