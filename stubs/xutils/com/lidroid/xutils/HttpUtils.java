// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils;

import java.io.File;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

public class HttpUtils {
	private int mSoTimeout = 15000;
	private int mRetryCount = 3;

	/** Milliseconds, used as both connect and read timeout. */
	public void configSoTimeout(int timeout) {
		mSoTimeout = timeout;
	}

	/** Further tries after a network error. */
	public void configRequestRetryCount(int count) {
		mRetryCount = count;
	}

	/** autoRename is accepted only: the file is always written to target. */
	public HttpHandler<File> download(String url, String target, boolean autoResume,
			boolean autoRename, RequestCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>(url, new File(target), autoResume,
				mSoTimeout, mRetryCount, callBack);
		handler.resume();
		return handler;
	}
}
