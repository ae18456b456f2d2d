/*
 * Lazily created singleton that caches songs as MP3 files in the cache directory, one at a time.
 * start queues a song only when connected, when Utils.getNetworkType returns 1 and when no queued
 * song has the same musicId. download always works on the head of mList: it drops paths outside
 * the cache directory, reuses an existing file, or fetches to a ".tmp" file through xUtils
 * HttpUtils. successfull removes the song, saves it to the local database and chains to the next
 * head. bDownloading gates pause and resume, which NinePlayer uses while streaming.
 */
package com.elbenia.music.service;

import android.util.Log;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.Song;
import com.elbenia.music.utlis.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDownload {
	private static FileDownload instance;
	private String cacheDir = "";
	private List<Song> mList;
	private HttpUtils httpUtils;
	private HttpHandler mHandler;
	private boolean bDownloading;

	public FileDownload() {
		mList = new ArrayList<Song>();
		httpUtils = new HttpUtils();
		// 5000 ms socket timeout and two request retries for every download.
		httpUtils.configSoTimeout(5000);
		httpUtils.configRequestRetryCount(2);
	}

	public static FileDownload Instance() {
		if (instance == null) {
			instance = new FileDownload();
		}
		return instance;
	}

	/**
	 * Canonical paths resolve ".." and symlinks, so a title containing "../" lands outside the
	 * base and is rejected. The separator is appended so that base "/data/cache/" does not match
	 * "/data/cache2/a.mp3". Any IOException counts as outside.
	 */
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

	private void download(final Song song) {
		// The title is the file name, e.g. title "Song" gives "<cacheDir>/Song.mp3".
		final String path = Utils.getCacheDir() + "/" + song.getTitle() + ".mp3";
		// A rejected song is dropped and the next queued song starts, so one bad title does not
		// block the queue.
		if (!isInCacheDir(path)) {
			bDownloading = false;
			mList.remove(song);
			if (mList.size() > 0) {
				download(mList.get(0));
			}
			return;
		}
		// An already cached file counts as a success without any network access. A download is
		// written to ".tmp" and renamed only when complete, so a partial file is never taken for it.
		if (Utils.fileIsExists(path)) {
			song.setFileUrl(path);
			successfull(song);
		} else {
	        // mHandler keeps the current transfer for pause() and resume().
	        mHandler = httpUtils.download(song.getFileUrl(), 
	        		path + ".tmp",
	                true, true, new RequestCallBack<File>() {

	            @Override
	            public void onStart() {
	            	bDownloading = true;	          
	            	Log.i("开始下载", song.getTitle());
	            }

	            @Override
	            public void onLoading(long total, long current, boolean isUploading) {
	            }

	            @Override
	            public void onSuccess(ResponseInfo<File> responseInfo) {               
	            	Log.i("下载成功", song.getTitle());
	            	new File(path + ".tmp").renameTo(new File(path));
	            	song.setFileUrl(path);       	          
	            	successfull(song);
	            }

	            @Override
	            public void onFailure(HttpException error, String msg) {
	            	// A failed song stays at the head of mList. The next start() of a new song
	            	// retries it first, going on from its partial ".tmp" file.
	            	bDownloading = false;
	            	Log.i("下载失败", song.getTitle());
	            }
	        });
	        mHandler.supportPause();
	        mHandler.supportResume();
		}
        
	}
	
	/**
	 * The song is removed before chaining, so each call advances the queue. Cached songs finish
	 * without network access, so a run of them is handled within one call.
	 */
	private void successfull(Song song) {
		bDownloading = false;
    	mList.remove(song);
    	try {
			// Relies on MyApplication.init having created the local database.
			MyApplication.instance().getLocalDb().save(song);
		} catch (DbException e) {
			e.printStackTrace();
		}
    	
    	if (mList.size() > 0) {
    		download(mList.get(0));
    	}
	}
	
	public void pause() {
		// Acts only while a transfer is active, so a failed or finished song is left alone.
		if (mHandler != null && bDownloading) {
			mHandler.pause();
			Log.i("网速慢停止下载oooooooooooooooooooooo", "网速慢停止下载");
		}
	}
	
	public void resume() {
		if (mHandler != null && bDownloading) {
			mHandler.resume();
			Log.i("下载回复状态", "下载回复状态");
		}
	}
	
	public void start(Song song) {
		if (Utils.isNetworkConnected(MyApplication.instance())) {
			if (Utils.getNetworkType(MyApplication.instance()) == 1) {
				if (!isExist(song))  {
					mList.add(song);			
					// When idle, the head of mList is started, which may be an earlier failed song
					// rather than the new one. When busy, the new song waits and resume() restarts
					// a transfer that NinePlayer paused.
					if (!bDownloading) {
						download(mList.get(0));
					} else {
						resume();
					}
				}				
			}
		}		
	}
	
	/**
	 * Compares by musicId only, and only against queued songs, so a song that has finished
	 * downloading can be queued again.
	 */
	public boolean isExist(Song song) {
		boolean bFind = false;
		for (int i = 0; i < mList.size(); ++i) {
			Song d = mList.get(i);
			if (d.getMusicId().equals(song.getMusicId())) {
				bFind = true;
				break;
			}
		}
		return bFind;
	}
     
	public boolean isDownloading(){
		Log.i("isDownloading", String.valueOf(bDownloading));
		return bDownloading;
	}
}
