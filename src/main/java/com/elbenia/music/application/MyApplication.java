/*
 * Process-wide singleton that holds a Volley request queue and two xUtils databases, both stored
 * in the directory from Utils.getDbDir. onCreate only records the instance. init must then run
 * with a project name and version before getRequestQueue, getDb or getLocalDb return anything but
 * null. Both databases share that version number.
 */
package com.elbenia.music.application;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.elbenia.music.utlis.Utils;
import com.lidroid.xutils.DbUtils;

public class MyApplication extends Application {
	public static final String TAG = "MyApplication";

	/**
	 * Set in onCreate, which Android runs before any activity, service or receiver of the process
	 * is created, so other components can read it through instance().
	 */
	private static MyApplication instance;
	private RequestQueue mRequestQueue;
	private String Project;
	private DbUtils db;
	private DbUtils localDb;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
		instance = this;
	}

	/**
	 * Must run before addToRequestQueue, which uses mRequestQueue without a null check. Each call
	 * builds a new queue and rebinds db and localDb.
	 */
	public void init(String ProjectName, int Version) {
		Project = ProjectName;
		CrashHandler.getInstance().init(getApplicationContext());
		mRequestQueue = Volley.newRequestQueue(getApplicationContext());

		DbUtils.DaoConfig config = new DbUtils.DaoConfig(getApplicationContext());
		config.setDbDir(Utils.getDbDir());
		// A project named "music" gets the file "music.db".
		config.setDbName(Project + ".db");
		config.setDbVersion(Version);
		db = DbUtils.create(config);
		db.configAllowTransaction(true);

		configLocalDb(Version);
	}

	public static MyApplication instance() {
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// 30000 ms timeout with one retry and multiplier 1.0: the retry's timeout grows by 30000 ×
		// 1.0, to 60000 ms.
		req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		// A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels those
		// requests.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		mRequestQueue.add(req);
	}

	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public DbUtils getDb() {
		return db;
	}

	public String getProjectName() {
		return Project;
	}

	public DbUtils getLocalDb() {
		return localDb;
	}

	private void configLocalDb(int Version) {

		DbUtils.DaoConfig config = new DbUtils.DaoConfig(getApplicationContext());
		config.setDbDir(Utils.getDbDir());
		// The fixed name does not depend on the project. FileDownload and NinePlayer record cached
		// songs here.
		config.setDbName("local.db");
		config.setDbVersion(Version);
		localDb = DbUtils.create(config);
		localDb.configAllowTransaction(true);
	}

}
