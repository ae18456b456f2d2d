// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/** Loads http(s) URLs or file paths off the main thread; call it on the main thread. */
public class BitmapUtils {
	private static final int TIMEOUT = 15000;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	// The uri each view asked for last, so a slow earlier load cannot replace a newer picture.
	private final WeakHashMap<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
	private BitmapDisplayConfig mConfig = new BitmapDisplayConfig();
	private LruCache<String, Bitmap> mCache;
	private ExecutorService mPool;
	private int mPoolSize = 3;

	public BitmapUtils(Context context) {
		// On by default, as the library's is.
		configMemoryCacheEnabled(true);
	}

	public void configMemoryCacheEnabled(boolean enabled) {
		// An eighth of the heap, counted in bytes.
		int max = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = !enabled ? null : new LruCache<String, Bitmap>(max) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/** Takes effect only before the first display(). */
	public void configThreadPoolSize(int size) {
		mPoolSize = size;
	}

	public void configDefaultDisplayConfig(BitmapDisplayConfig config) {
		mConfig = config;
	}

	public void display(final ImageView view, final String uri) {
		final BitmapDisplayConfig config = mConfig;
		mWanted.put(view, uri);
		if (uri == null || uri.length() == 0) {
			view.setImageDrawable(config.getLoadFailedDrawable());
			return;
		}
		Bitmap cached = mCache == null ? null : mCache.get(uri);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageDrawable(config.getLoadingDrawable());
		if (mPool == null) {
			mPool = Executors.newFixedThreadPool(mPoolSize);
		}
		mPool.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(uri);
				mMain.post(new Runnable() {
					public void run() {
						if (bitmap != null && mCache != null) {
							mCache.put(uri, bitmap);
						}
						if (!uri.equals(mWanted.get(view))) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else {
							view.setImageDrawable(config.getLoadFailedDrawable());
						}
					}
				});
			}
		});
	}

	/** null when the picture cannot be read or decoded. */
	private static Bitmap load(String uri) {
		InputStream in = null;
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				in = conn.getInputStream();
			} else {
				in = new FileInputStream(uri);
			}
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
