/*
 * Tests the settings panel, the confirm dialogs behind the "wifi_switch" box and the cache
 * clearing, and the sleep timer. Boxes get raw touch events through touch and tap. Dialog buttons
 * are pressed with a single ACTION_DOWN, which the assertions show is enough both to act and to
 * close the dialog. ShadowDialog.getLatestDialog finds each dialog the app opens.
 */
package com.elbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.Song;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.music.utlis.Utils;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.activity.AboutActivity;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppHarness {

	private static void touch(View view, int action) {
		// Builds a MotionEvent at (0, 0) with zero down and event times.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** A tap on a box, then the confirm dialog's button, if one opens. */
	private void tap(int id, int button) throws InterruptedException {
		// Cleared first so that a dialog left by an earlier tap is not taken as this tap's; a
		// button of 0 presses nothing.
		ShadowDialog.reset();
		touch(main.findViewById(id), MotionEvent.ACTION_DOWN);
		touch(main.findViewById(id), MotionEvent.ACTION_UP);
		run(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (button != 0 && dialog != null) {
			touch(dialog.findViewById(button), MotionEvent.ACTION_DOWN);
			// Shows that the single ACTION_DOWN both acted on the button and closed the dialog.
			assertFalse(dialog.isShowing());
		}
	}

	private boolean checked(int id) {
		return ((CheckBox) main.findViewById(id)).isChecked();
	}

	@Test
	public void settingsPanel() throws Exception {
		launch();
		// 1572864 bytes is 1.5 × 1048576, which the panel shows as "1.5MB".
		Files.write(new File(Utils.getCacheDir(), "x.mp3").toPath(), new byte[1572864]);
		click(R.id.settings);
		assertTrue(shown(R.id.right_menu));
		assertEquals("1.5MB", text(R.id.cache_size));

		click(R.id.about_elbenia);
		// The about screen is built from the intent that MainActivity started.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Elbenia 1.0", ((TextView) shadowOf(about).getContentView()).getText().toString());

		click(R.id.close_setting);
		assertFalse(shown(R.id.right_menu));
	}

	@Test
	public void confirmDialogsOkAndCancel() throws Exception {
		launch();
		// The box is checked while the preference reads false, so the two hold opposite values.
		assertTrue(checked(R.id.switch_wifi));
		// Cancel leaves both unchanged; ok clears the box and sets the preference to true.
		tap(R.id.switch_wifi, R.id.cancel);
		assertTrue(checked(R.id.switch_wifi));
		assertFalse(PreferencesUtils.getSharePreBoolean("wifi_switch"));
		tap(R.id.switch_wifi, R.id.ok);
		assertFalse(checked(R.id.switch_wifi));
		assertTrue(PreferencesUtils.getSharePreBoolean("wifi_switch"));
		// Turning the box back on flips both again without any dialog button being pressed.
		tap(R.id.switch_wifi, 0);
		assertTrue(checked(R.id.switch_wifi));
		assertFalse(PreferencesUtils.getSharePreBoolean("wifi_switch"));

		String song = text(R.id.player_song_name);
		File cached = new File(Utils.getCacheDir(), song + ".mp3");
		assertTrue(cached.isFile());
		// Cancel keeps the song's cache file and the local database's Song rows, while ok removes
		// both.
		for (int button : new int[] { R.id.cancel, R.id.ok }) {
			click(R.id.clear_cache);
			touch(ShadowDialog.getLatestDialog().findViewById(button), MotionEvent.ACTION_DOWN);
			boolean cleared = button == R.id.ok;
			assertEquals(!cleared, cached.exists());
			assertEquals(!cleared, MyApplication.instance().getLocalDb().findFirst(Selector.from(Song.class)) != null);
		}
		assertEquals("0MB", text(R.id.cache_size));
	}

	@Test
	public void sleepTimerCountsDownUntilUnchecked() throws Exception {
		launch();
		tap(R.id.ib_timer, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView minutes = (ListView) dialog.findViewById(R.id.listView);
		// Picking the first entry closes the dialog. 2 s later the label reads "09:58", which is
		// ten minutes less two seconds.
		minutes.performItemClick(minutes.getAdapter().getView(0, null, minutes), 0, 0);
		assertFalse(dialog.isShowing());
		run(2000);
		assertTrue(shown(R.id.setting_timer));
		assertEquals("09:58", text(R.id.setting_timer));
		// Unchecking the timer hides the label. Since the label still reads "09:58" 2 s later, the
		// countdown has stopped.
		tap(R.id.ib_timer, 0);
		assertFalse(checked(R.id.ib_timer));
		assertFalse(shown(R.id.setting_timer));
		run(2000);
		assertEquals("09:58", text(R.id.setting_timer));
	}
}
