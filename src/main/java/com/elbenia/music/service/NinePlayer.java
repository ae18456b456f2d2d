/*
 * Wraps one MediaPlayer in a small state machine that plays a song from the local cache when its
 * file exists and otherwise streams it, posting each transition over EventBus through the shared
 * mPlayerEvent. play resets and prepares asynchronously. onPrepared starts playback, sets
 * bIsPlaying and starts a progress timer with a 1000 ms interval. Completion, stop and errors
 * close the timer. Buffering updates report the buffered share of the duration and, above 80
 * percent, queue the song with FileDownload. The Handler binds to the constructing thread's
 * Looper, so construction needs a Looper thread.
 */
package com.elbenia.music.service;

import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_buffer;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_comple;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_error;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_pause;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_prepared;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_progress;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_restart;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_start;
import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_stop;

import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.PlayerEvent;
import com.elbenia.music.model.Song;
import com.elbenia.music.utlis.Utils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

public class NinePlayer {
	public static final String TAG = "NinePlayer";
	private Service mService;
	private MediaPlayer mPlayer;
	private Song mSong;
	private PlayerEvent mPlayerEvent;
	/**
	 * onError returns false, so MediaPlayer then calls onCompletion. This flag keeps that call
	 * from posting play_comple. onPrepared clears it.
	 */
	private boolean bIsErroring;
	// The song onError last replayed; a second error of it is not replayed.
	private Song mRetried;
	/**
	 * True from onPrepared until completion, stop() or the next play(). pause() leaves it set, so
	 * start() can resume.
	 */
	private boolean bIsPlaying;// 是否正在播放
	/**
	 * The MediaPlayer position read at each timer tick. closeTimer resets it to 0.
	 */
	private long millisecond;// 当前的进度
	/**
	 * Milliseconds between progress posts.
	 */
	private long Interval = 1000;// 进度回调的间隔时间
	private Handler handler;
	private Runnable runnable;
	private AudioManager audioManager;
	
	public NinePlayer(Service service) {
		mService = service;
		// The same object is mutated and reposted for nearly every event, starting as play_stop.
		mPlayerEvent = new PlayerEvent(play_stop);
		init();
	}

	private void init() {
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(onPreparedListener);
		mPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
		mPlayer.setOnCompletionListener(onCompletionListener);
		mPlayer.setOnErrorListener(onErrorListener);
		mPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);		
		handler = new Handler();
	}
	
	//获取文件所在的地址，存在直接播放，不存在联网播放
	private static boolean isInCacheDir(String path) {
		try {
			String base = new File(Utils.getCacheDir() + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the cached file path when it lies in the cache directory and exists. It also saves
	 * the song to the local database when no row matches both musicId and parentId, so files
	 * cached earlier get recorded. Otherwise it returns "", which play treats as a request to
	 * stream.
	 */
	private String getLocalPath(Song song) {
		String sPath = Utils.getCacheDir() + "/" + song.getTitle() + ".mp3";
		if (isInCacheDir(sPath) && Utils.fileIsExists(sPath)) {
			try {
				Song o = MyApplication.instance().getLocalDb().findFirst
						    (Selector.from(Song.class).where("musicId","=",song.getMusicId()).
						     and("parentId","=",song.getParentId()));
				if (o == null) {
					MyApplication.instance().getLocalDb().save(song);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			
			return sPath;
		}else {
			return "";
		}
	}

	/**
	 * 播放文件
	 */
	public void play(Song song) {
		if (song != null) {
			try {
				// reset returns the player to idle so setDataSource is allowed again. Clearing
				// bIsPlaying makes pause() and start() do nothing until onPrepared.
				mPlayer.reset();
				// A partial wake lock keeps the CPU running during playback with the screen off.
				// It requires the WAKE_LOCK permission.
				mPlayer.setWakeMode(mService, PowerManager.PARTIAL_WAKE_LOCK);
				mSong = song;
				bIsPlaying = false;
				mPlayerEvent.setSong(mSong);
				mPlayerEvent.setStatus(play_prepared);
				// Posted before any data source is set, so play_prepared means preparation has
				// begun, not finished.
				EventBus.getDefault().post(mPlayerEvent);//准备播放
				String localPath = getLocalPath(song);
				if (localPath.length() > 0) {
					Log.i(song.getTitle(), "直接播放" );
				    mPlayer.setDataSource(localPath);
				    mPlayer.prepareAsync();
				    // A cached file is fully available, so the whole duration is reported as
				    // buffered. Posted from a subscriber (on completion), both events wait in
				    // EventBus's queue, so this one is its own object and play_prepared stays.
				    PlayerEvent buffer = new PlayerEvent(play_buffer);//直接播放，则进度条就是直接进度了
				    buffer.setSong(mSong);
				    buffer.setPercent(mSong.getDuration());
					EventBus.getDefault().post(buffer);
				} else {
					
					// Without a connection nothing is prepared. The player stays idle and
					// play_prepared is the only event posted.
					if (Utils.isNetworkConnected(MyApplication.instance())) {
						if (FileDownload.Instance().isDownloading()) {
							// An active cache download is paused while streaming.
							// FileDownload.start resumes it when another song is queued.
							FileDownload.Instance().pause();
						}
						Log.i("网络歌曲", song.getTitle());
					    mPlayer.setDataSource(mSong.getFileUrl());
					    mPlayer.prepareAsync();	
					}
				}
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mPlayerEvent.setStatus(play_error);
				EventBus.getDefault().post(mPlayerEvent);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mPlayerEvent.setStatus(play_error);
				EventBus.getDefault().post(mPlayerEvent);
			}
		}
	}

	public void pause() {
		if (mPlayer != null) {
			// Does nothing during preparation, before bIsPlaying is set.
			if (bIsPlaying) {
				mPlayer.pause();
				mPlayerEvent.setStatus(play_pause);
				EventBus.getDefault().post(mPlayerEvent);
			}
		}

	}

	public void stop() {
		closeTimer();
		if (mPlayer != null) {
			mPlayer.stop();
			bIsPlaying = false;
			mPlayerEvent.setStatus(play_stop);
		    EventBus.getDefault().post(mPlayerEvent);
		}
	}

	/**
	 * After close, mPlayer is null, so pause, stop, start, seek and isPlaying do nothing.
	 */
	public void close() {
		if (mPlayer != null) {
			stop();	
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void start() {
		if (mPlayer != null) {
			// Resumes only between onPrepared and completion or stop, and posts play_restart.
			if (bIsPlaying) {
				mPlayer.start();
				mPlayerEvent.setStatus(play_restart);
				EventBus.getDefault().post(mPlayerEvent);
			}
		}
	}

	public void seek(int msec) {
		if (mPlayer != null) {
			// onSeekComplete calls start(), so a seek resumes playback even when it was paused
			// before.
			pause();// 拖动时，停止播放等待完毕后再开始播放OK
			mPlayer.seekTo(msec);
		}
	}

	public boolean isPlaying() {
		boolean isPlaying = false;
		try {
			if (mPlayer != null) {
				// MediaPlayer.isPlaying throws IllegalStateException in some states. Any exception
				// is treated as not playing.
				isPlaying = mPlayer.isPlaying();
			}
		} catch (Exception e) {
		}
		return isPlaying;
	}

	// 监听
	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (!bIsErroring) {
				Log.e(TAG, "onCompletionListener");
				mPlayerEvent.setStatus(play_comple);
	            EventBus.getDefault().post(mPlayerEvent);
				bIsPlaying = false;
				closeTimer();
			}
		}
	};

	MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			Log.e(TAG, "onSeekCompleteListener");
			start();
		}
	};

	MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "onError");
			// Posted before the replay, so subscribers see play_error followed by play_prepared.
			mPlayerEvent.setStatus(play_error);
			EventBus.getDefault().post(mPlayerEvent);
			bIsErroring = true;
			// 如果是播放文件错误，重新播放下
			if (mSong != null && mSong != mRetried) {
			   // The same song is replayed once; if it fails again it stays stopped.
			   // bIsErroring stays set until a prepare succeeds.
			   mRetried = mSong;
			   play(mSong);
			}
			// Runs after play(), which never starts the timer, so the replay is not affected.
			closeTimer();
			return false;
		}
	};

	MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.i(TAG, String.valueOf(percent));
			// Turns a percentage into an amount of the duration, e.g. duration 240000 at 50
			// percent gives 240000 × 50 / 100 = 120000.
			mPlayerEvent.setPercent(mSong.getDuration() * percent / 100L);
			mPlayerEvent.setStatus(play_buffer);
			EventBus.getDefault().post(mPlayerEvent);
			// Called on every update above 80 percent. isExist keeps duplicates out of the queue.
			// Once cached, a song queued again finds its file and finishes without network access.
			if (percent > 80) {
			    FileDownload.Instance().start(mSong);
			}		
		}
	};

	MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.e(TAG, "onPrepared");
			// Playback starts as soon as preparation finishes, so play() both loads and starts.
			mPlayer.start();
			mPlayerEvent.setStatus(play_start);
			EventBus.getDefault().post(mPlayerEvent);
			bIsPlaying = true;
			bIsErroring = false;
			startTimer();
		}
	};

	// 计时器
	public void startTimer() {
		// Clearing first keeps a single runnable scheduled. It also resets millisecond to 0, so
		// the immediate post below reports 0.
		closeTimer();
		runnable = new Runnable() {
			@Override
			public void run() {
				// The position is read on every tick, but a post is made only while playing, so a
				// pause freezes updates without stopping the timer.
				millisecond = mPlayer.getCurrentPosition();
				if (mPlayer.isPlaying()) {
					mPlayerEvent.setStatus(play_progress);
					mPlayerEvent.setCurTime(millisecond);
					EventBus.getDefault().post(mPlayerEvent);
				}
				// Reschedules itself, so the loop runs until closeTimer removes it.
				handler.postDelayed(runnable, Interval);
			}
		};
		handler.postDelayed(runnable, Interval);
		if (mPlayer.isPlaying()) {
			mPlayerEvent.setStatus(play_progress);
			mPlayerEvent.setCurTime(millisecond);
			EventBus.getDefault().post(mPlayerEvent);
		}
	}

	/**
	 * Removes pending posts of the current runnable. Runs safely before any timer has started.
	 */
	public void closeTimer() {
		if (runnable != null) {
			handler.removeCallbacks(runnable);
		}
		millisecond = 0;
	}
}
