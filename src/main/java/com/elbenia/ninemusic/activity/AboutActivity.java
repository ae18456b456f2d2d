/*
 * Builds its screen in code: one centred TextView showing the app caption followed by the
 * installed version name.
 */
package com.elbenia.ninemusic.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.elbenia.ninemusic.R;

/**
 * The about screen: the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView about = new TextView(this);
		about.setGravity(Gravity.CENTER);
		String version = "";
		try {
			// If the lookup throws, version stays "", and the text is the caption followed by a
			// space.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		about.setText(getString(R.string.app_caption) + " " + version);
		setContentView(about);
	}
}
