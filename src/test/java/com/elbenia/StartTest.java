/*
 * Tests the splash screen, which shows an image, then after a second starts MainActivity, finishes
 * and leaves both databases open. The second test saves a Category and a "category" preference,
 * sets "data" to a last day, and runs the splash. It checks that the cached lists are kept when
 * that day is today and cleared when it is not.
 */
package com.elbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.ninemusic.activity.MainActivity;
import com.elbenia.ninemusic.activity.StartActivity;
import com.elbenia.ninemusic.model.Category;
import com.lidroid.xutils.db.sqlite.Selector;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

	@Test
	public void splashThenPlayerScreen() throws Exception {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		// Nothing has started before time passes, so the move to MainActivity waits for the run
		// below.
		assertNull(shadowOf(start).getNextStartedActivity());
		run(1000);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
		assertNotNull(MyApplication.instance().getDb());
		assertNotNull(MyApplication.instance().getLocalDb());
	}

	@Test
	public void cachedListsClearedOncePerDay() throws Exception {
		// Uses the same yyyy-MM-dd form that the "data" preference holds.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (String last : new String[] { today, "2000-01-01" }) {
			MyApplication.instance().init("Elbenia", 2);
			Category category = new Category();
			category.setmId("1");
			category.setParentId("root");
			MyApplication.instance().getDb().save(category);
			PreferencesUtils.putSharePre("category", "1");
			PreferencesUtils.putSharePre("data", last);
			Robolectric.buildActivity(StartActivity.class).setup();
			run(1000);
			// With today stored, the Category row and the preference stay. With an old date, both
			// are cleared, the preference to "". Either way, "data" becomes today.
			boolean kept = last.equals(today);
			assertEquals(kept, MyApplication.instance().getDb().findFirst(Selector.from(Category.class)) != null);
			assertEquals(kept ? "1" : "", PreferencesUtils.getSharePreStr("category"));
			assertEquals(today, PreferencesUtils.getSharePreStr("data"));
		}
	}
}
