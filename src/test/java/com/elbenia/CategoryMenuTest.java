/*
 * Checks the category menu end to end against a local music API server. The first launch picks a
 * category and station and starts one of its songs, and the user's choices come back after a
 * relaunch. A failed request leaves the lists empty until the next connectivity change. A root
 * category saved locally with today's date under "data" is listed in place of the server's, and an
 * empty catalog gives empty lists.
 */
package com.elbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.model.Category;
import com.elbenia.stub.MusicApiServer;

import java.io.File;
import java.nio.file.Files;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CategoryMenuTest extends AppHarness {

	private List<String> titles(int listId) {
		ListAdapter adapter = ((ListView) main.findViewById(listId)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Only Category items are counted, so header rows and other item types are skipped.
			if (adapter.getItem(i) instanceof Category) {
				titles.add(((Category) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	private void clickRow(int listId, int position) throws InterruptedException {
		ListView list = (ListView) main.findViewById(listId);
		// getView builds a real row view to pass to the click listener, and the position also
		// serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		run(1000);
	}

	/** Launches against a stand-in server that serves the given catalog. */
	private void launchWith(String catalog) throws Exception {
		File dir = Files.createTempDirectory("musicapi").toFile();
		Files.write(new File(dir, "catalog.tsv").toPath(), catalog.getBytes("UTF-8"));
		// musicapi.dir is set before the second server starts and is cleared after launch, so only
		// that server sees this catalog.
		System.setProperty("musicapi.dir", dir.getPath());
		MusicApiServer other = MusicApiServer.start();
		other.proxyJvm();
		try {
			launch();
		} finally {
			// Points requests back at the shared server and stops the other one even when launch
			// throws.
			server.proxyJvm();
			other.stop();
			System.clearProperty("musicapi.dir");
		}
	}

	@Test
	public void firstRunChoosesThenUserChoiceIsRestored() throws Exception {
		launch();
		assertEquals(Arrays.asList("流行", "经典"), titles(R.id.listview_category));
		assertEquals(Arrays.asList("华语流行", "欧美流行"), titles(R.id.listview_child));
		// The first run stores the id of the first station of the first category under "child".
		assertEquals("11", PreferencesUtils.getSharePreStr("child"));
		assertEquals("华语流行", text(R.id.txt_title));
		// Any of the station's songs may come first, so the test only checks membership.
		assertTrue(Arrays.asList("晨光", "晚风", "海边").contains(text(R.id.player_song_name)));

		// Position 2: the category list has a header row.
		clickRow(R.id.listview_category, 2);
		assertEquals(Arrays.asList("经典老歌", "怀旧金曲"), titles(R.id.listview_child));
		assertTrue(shown(R.id.left_menu));
		// Choosing a station closes the left menu and starts playing from that station.
		clickRow(R.id.listview_child, 0);
		assertFalse(shown(R.id.left_menu));
		assertEquals("经典老歌", text(R.id.txt_title));
		assertTrue(Arrays.asList("月光", "小河").contains(text(R.id.player_song_name)));

		// tearDown destroys the activity and service, and launch rebuilds them in the same
		// application with the same preferences. What comes back is therefore the saved choice.
		tearDown();
		launch();
		assertEquals("经典老歌", text(R.id.txt_title));
		assertEquals(Arrays.asList("经典老歌", "怀旧金曲"), titles(R.id.listview_child));
		assertTrue(Arrays.asList("月光", "小河").contains(text(R.id.player_song_name)));
	}

	@Test
	public void failedCategoryRequestFallsBackToLocalPlay() throws Exception {
		// A proxy on port 1 makes the category request fail. The finally block points the JVM back
		// at the shared server for the rest of the test.
		System.setProperty("http.proxyPort", "1");
		try {
			launch();
		} finally {
			server.proxyJvm();
		}
		assertTrue(titles(R.id.listview_category).isEmpty());
		// The chancel view is shown after the failed request.
		assertTrue(shown(R.id.chancel));
		// The next connectivity change loads them, as the list is empty.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run(1000);
		assertEquals(Arrays.asList("流行", "经典"), titles(R.id.listview_category));
	}

	@Test
	public void categoryTheServerRefusesLeavesTheLists() throws Exception {
		// Today's date under "data", together with a locally saved root category, makes the next
		// launch list that category instead of the server's.
		PreferencesUtils.putSharePre("data", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		MyApplication.instance().init("Elbenia", 2);
		Category stale = new Category();
		stale.setmId("9");
		stale.setTitle("旧分类");
		stale.setParentId("root");
		// Saved through getDb, the same store the category lists read from.
		MyApplication.instance().getDb().save(stale);
		launch();
		assertEquals(Arrays.asList("旧分类"), titles(R.id.listview_category));
		assertTrue(titles(R.id.listview_child).isEmpty());
		assertEquals("", text(R.id.player_song_name));
	}

	@Test
	public void emptyListsFromTheServerStayEmpty() throws Exception {
		// An empty catalog gives no categories at all.
		launchWith("");
		assertTrue(titles(R.id.listview_category).isEmpty());
		tearDown();
		// A catalog with a single category row and no stations under it, so nothing plays.
		launchWith("class\t3\t新歌\n");
		assertEquals(Arrays.asList("新歌"), titles(R.id.listview_category));
		assertTrue(titles(R.id.listview_child).isEmpty());
		assertEquals("", text(R.id.player_song_name));
	}
}
