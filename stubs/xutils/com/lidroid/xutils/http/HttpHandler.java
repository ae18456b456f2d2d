// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

/** One file download on its own thread; T is File. Other callbacks are posted to the main thread. */
public class HttpHandler<T> {
	private static final int PAUSED = 0, RUNNING = 1, FINISHED = 2;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final String mUrl;
	private final File mTarget;
	private final boolean bAutoResume;
	private final int mTimeout;
	private final int mRetries;
	private final RequestCallBack<T> mCallBack;
	private int mState = PAUSED;
	// Each start gets a new number; an older run sees it at its next read and stops silently.
	private int mRun;
	private Thread mThread;

	public HttpHandler(String url, File target, boolean autoResume, int timeout, int retries,
			RequestCallBack<T> callBack) {
		mUrl = url;
		mTarget = target;
		bAutoResume = autoResume;
		mTimeout = timeout;
		mRetries = retries;
		mCallBack = callBack;
	}

	public boolean supportPause() {
		return true;
	}

	public boolean supportResume() {
		return true;
	}

	/** Stops the transfer; the partial file stays for resume(). */
	public synchronized void pause() {
		if (mState == RUNNING) {
			mState = PAUSED;
			mRun++;
		}
	}

	/** Starts the download, or goes on after pause(): from the partial file with autoResume. */
	public synchronized void resume() {
		if (mState != PAUSED) {
			return;
		}
		mState = RUNNING;
		// On the caller's (main) thread before the transfer, so the caller sees it at once.
		mCallBack.onStart();
		final int run = ++mRun;
		final Thread last = mThread;
		mThread = new Thread() {
			@Override
			public void run() {
				try {
					// The paused run may still be writing the file.
					if (last != null) {
						last.join();
					}
					work(run);
				} catch (InterruptedException e) {
				}
			}
		};
		mThread.start();
	}

	private synchronized boolean stopped(int run) {
		return run != mRun;
	}

	private void work(int run) {
		if (stopped(run)) {
			return;
		}
		IOException error = null;
		for (int i = 0; i <= mRetries && !stopped(run); i++) {
			try {
				fetch(run);
				error = null;
				break;
			} catch (IOException e) {
				error = e;
			}
		}
		synchronized (this) {
			if (stopped(run)) {
				return;
			}
			mState = FINISHED;
		}
		final IOException failure = error;
		mMain.post(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				if (failure == null) {
					mCallBack.onSuccess(new ResponseInfo<T>((T) mTarget));
				} else {
					String msg = failure.toString();
					mCallBack.onFailure(new HttpException(msg, failure), msg);
				}
			}
		});
	}

	private void fetch(int run) throws IOException {
		long have = bAutoResume && mTarget.exists() ? mTarget.length() : 0;
		HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
		conn.setConnectTimeout(mTimeout);
		conn.setReadTimeout(mTimeout);
		if (have > 0) {
			conn.setRequestProperty("Range", "bytes=" + have + "-");
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			int code = conn.getResponseCode();
			// A 200 to a range request is the whole file, so it starts over.
			boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
			if (code != HttpURLConnection.HTTP_OK && !append) {
				throw new IOException("HTTP " + code);
			}
			long current = append ? have : 0;
			int length = conn.getContentLength();
			long total = length < 0 ? -1 : current + length;
			in = conn.getInputStream();
			mTarget.getAbsoluteFile().getParentFile().mkdirs();
			out = new FileOutputStream(mTarget, append);
			byte[] buf = new byte[8192];
			long shown = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				if (stopped(run)) {
					return;
				}
				out.write(buf, 0, n);
				current += n;
				// At most one progress report a second.
				if (System.currentTimeMillis() - shown >= 1000) {
					shown = System.currentTimeMillis();
					loading(total, current);
				}
			}
			if (total >= 0 && current < total) {
				throw new IOException("closed at " + current + " of " + total);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}

	private void loading(final long total, final long current) {
		mMain.post(new Runnable() {
			public void run() {
				mCallBack.onLoading(total, current, false);
			}
		});
	}
}
