/*
 * Shows a full-screen splash image, waits one second, then initialises the application object,
 * empties the cached category and song tables once per calendar day and opens MainActivity. The
 * day check compares a yyyy-MM-dd string saved under "data" with today's. Blanking "category" and
 * "child" as well means LeftControl restores no old selection and refetches its lists.
 */
package com.elbenia.ninemusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.Song;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.model.Category;
import com.lidroid.xutils.exception.DbException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView welcomeImage = new ImageView(this);
		welcomeImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		welcomeImage.setScaleType(ImageView.ScaleType.FIT_XY);
		welcomeImage.setImageResource(R.drawable.start);
		setContentView(welcomeImage);
		login();
	}

	public void login() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				MyApplication.instance().init(getString(R.string.app_caption), 2);
				String data = PreferencesUtils.getSharePreStr("data");
				SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd");
				String temp = ff.format(new Date());
				if(!data.equals(temp)) {
					try {
						MyApplication.instance().getDb().deleteAll(Category.class);
						MyApplication.instance().getDb().deleteAll(Song.class);
						PreferencesUtils.putSharePre("category", "");
						PreferencesUtils.putSharePre("child", "");
						// The new date is written only after both deletes succeed; if either
						// throws, the old date stays and the wipe is tried again on the next
						// launch.
						PreferencesUtils.putSharePre("data", temp);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}

}
