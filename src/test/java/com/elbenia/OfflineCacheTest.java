/*
 * Checks song caching in four cases. A stream buffered on Wi-Fi is saved as title.mp3 in the cache
 * folder and recorded in the local database with that path and its duration. A song already in the
 * cache plays from the file. A title that resolves outside the cache folder is neither played from
 * there nor downloaded there. A download that was cut off resumes with a range request the next
 * time a download starts.
 */
package com.elbenia;

import static com.elbenia.music.model.PlayerEvent.PlayStatus.play_buffer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbenia.music.aidl.PlayerControl;
import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.Song;
import com.elbenia.music.service.FileDownload;
import com.elbenia.music.utlis.Utils;
import com.elbenia.ninemusic.R;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class OfflineCacheTest extends AppHarness {

	private Song row(String title) throws Exception {
		DbUtils local = MyApplication.instance().getLocalDb();
		// findFirst gives null when no row has that title, which the last assertion of the second
		// test relies on.
		return local.findFirst(Selector.from(Song.class).where("title", "=", title));
	}

	@Test
	public void streamedSongBufferedOnWifiIsCached() throws Exception {
		launch();
		// An extra second after launch for the download of the playing song to finish.
		run(1000);
		String title = text(R.id.player_song_name);
		File cached = new File(Utils.getCacheDir(), title + ".mp3");
		assertTrue(cached.isFile());
		assertEquals(cached.getPath(), row(title).getFileUrl());
		// The stored duration must match the one the server knows for this file.
		assertEquals(server.durationOf(cached.getPath()), row(title).getDuration());
	}

	@Test
	public void cachedSongPlaysFromCacheAndTitlesStayInIt() throws Exception {
		PlayerControl control = bindService();
		File cached = new File(Utils.getCacheDir(), "晨光.mp3");
		// Writing the file before play makes the service take the cached path.
		Files.write(cached.toPath(), new byte[100]);
		control.play(song("1101", "晨光"));
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowPlayer.getDataSource());
		// A song played from the cache still reports play_buffer.
		assertTrue(statuses.contains(play_buffer));
		assertEquals("1101", row("晨光").getMusicId());

		// "../" in the title makes the path resolve outside the cache folder. The file is written
		// there to show that it is ignored.
		File outside = new File(Utils.getCacheDir(), "../晚风.mp3");
		Files.write(outside.toPath(), new byte[100]);
		control.play(song("1102", "../晚风"));
		// The remote URL is used even though a file with that name exists.
		assertEquals(DataSource.toDataSource("http://api.music.example/media/1102.mp3"), shadowPlayer.getDataSource());
		outside.delete();
		// A direct download of the same song writes nothing outside the cache, does not stay in
		// progress and saves no row.
		FileDownload.Instance().start(song("1102", "../晚风"));
		run(1000);
		assertFalse(outside.exists());
		assertFalse(FileDownload.Instance().isDownloading());
		assertNull(row("../晚风"));
	}

	@Test
	public void downloadCutOffMidwayGoesOnFromItsPartOnTheNextStart() throws Exception {
		MyApplication.instance().init("Elbenia", 2);
		byte[] body = new byte[64000];
		Arrays.fill(body, (byte) 7);
		// While cut is set, each answer stops halfway; after that a range request gets the rest.
		AtomicBoolean cut = new AtomicBoolean(true);
		HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		media.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// A range reads like "bytes=32000-", and stripping non-digits leaves 32000. While cut
			// is set, the range is ignored and the answer starts at 0.
			int from = cut.get() || range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			try {
				// When cut, the response announces all 64000 bytes but writes only 32000, so the
				// client sees the stream end early. A later request for bytes=32000- gets 206 and
				// the remaining 32000.
				ex.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
				ex.getResponseBody().write(body, from, cut.get() ? body.length / 2 : body.length - from);
			} finally {
				ex.close();
			}
		});
		media.start();
		Song song = song("1901", "断点");
		song.setFileUrl("http://127.0.0.1:" + media.getAddress().getPort() + "/1901.mp3");
		try {
			FileDownload.Instance().start(song);
			run(1000);
			// The cut download has ended and left its part on disk.
			assertFalse(FileDownload.Instance().isDownloading());
			cut.set(false);
			// Starting a different song is enough: afterwards both the resumed file and this song
			// are complete in the cache.
			FileDownload.Instance().start(song("1101", "晨光"));
			run(1000);
		} finally {
			media.stop(0);
		}
		File cached = new File(Utils.getCacheDir(), "断点.mp3");
		// Every byte matches, so the resumed part was appended without gaps or repeats.
		assertArrayEquals(body, Files.readAllBytes(cached.toPath()));
		assertEquals(cached.getPath(), row("断点").getFileUrl());
		assertTrue(new File(Utils.getCacheDir(), "晨光.mp3").isFile());
	}
}
