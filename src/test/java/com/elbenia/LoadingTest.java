/*
 * Checks the Loading dialog's progress bar: it stays at zero before the dialog is shown, advances
 * while shown, and holds its value once dismissed.
 */
package com.elbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.TextView;

import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.view.Loading;
import com.elbenia.ninemusic.view.MyProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingTest extends AppHarness {

	@Test
	public void barRunsOnlyWhileShown() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Loading loading = new Loading(activity, R.style.dialog);
		loading.showTitle("加载中");
		MyProgressBar bar = (MyProgressBar) loading.findViewById(R.id.progressBar1);
		// Half a second passes before show, so any progress here would mean the bar started at
		// creation.
		run(500);
		assertEquals(0, bar.getProgress());
		loading.show();
		assertEquals("加载中", ((TextView) loading.findViewById(R.id.tv_loading_title)).getText().toString());
		run(500);
		int progress = bar.getProgress();
		assertNotEquals(0, progress);
		loading.dismiss();
		run(500);
		// The value is unchanged after another half second, so dismiss stopped the repeating step.
		assertEquals(progress, bar.getProgress());
	}
}
