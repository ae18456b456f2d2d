/*
 * Starts the app here, under Robolectric, doing only Android's part: a phone on Wi-Fi, the launcher,
 * the system binding ElbeniaService, the sticky connectivity broadcast and a MediaPlayer stand-in
 * told each song's duration. Run with: mvn -B test -Dtest=ElbeniaLauncher
 */
package com.elbenia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.music.service.ElbeniaService;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.activity.MainActivity;
import com.elbenia.ninemusic.activity.StartActivity;
import com.elbenia.ninemusic.model.Category;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElbeniaLauncher {

	@Test
	public void launch() throws Exception {
		MusicApiServer server = MusicApiServer.start();
		server.proxyJvm();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// As a phone's player does with a small file: all of it is buffered once playing.
		knowSongs(server, 500, () -> 100);

		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		Activity start = Robolectric.buildActivity(StartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		System.out.println("splash shown");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The system creates the service as MainActivity binds it.
		ElbeniaService service = Robolectric.buildService(ElbeniaService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ElbeniaService.class),
				service.onBind(new Intent(app, ElbeniaService.class)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		for (int second = 1; second <= 8; second++) {
			run(1000);
			System.out.println("after " + second + " s: " + show(main));
		}
		// The first station was chosen in the menu; a user closes it to see the player.
		if (main.findViewById(R.id.left_menu).getVisibility() == View.VISIBLE) {
			main.findViewById(R.id.close).performClick();
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/player.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	/**
	 * The MediaPlayer stand-in takes each song's duration from the catalog, prepares in prepareMs
	 * and, once playing, reports the percentage buffered() gives (0 reports nothing).
	 */
	public static void knowSongs(MusicApiServer server, int prepareMs, IntSupplier buffered) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
					server.durationOf((String) ReflectionHelpers.getField(source, "dataSource")), prepareMs);
			int percent = buffered.getAsInt();
			if (percent > 0) {
				info.scheduleEventAtOffset(1, (player, shadow) -> ((MediaPlayer.OnBufferingUpdateListener)
						ReflectionHelpers.getField(player, "mOnBufferingUpdateListener")).onBufferingUpdate(player, percent));
			}
			return info;
		});
	}

	// Real time passes for the network threads while the main looper runs.
	private static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static String show(MainActivity main) {
		return "categories " + titles((ListView) main.findViewById(R.id.listview_category))
				+ ", stations " + titles((ListView) main.findViewById(R.id.listview_child))
				+ ", title " + text(main, R.id.txt_title) + ", song " + text(main, R.id.player_song_name)
				+ ", singer " + text(main, R.id.player_singer_name)
				+ ", time " + text(main, R.id.current_time) + " / " + text(main, R.id.total_time);
	}

	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Category) {
				sb.append(sb.length() > 1 ? ", " : "").append(((Category) item).getTitle());
			}
		}
		return sb.append("]").toString();
	}

	private static String text(Activity activity, int id) {
		return "\"" + ((TextView) activity.findViewById(id)).getText() + "\"";
	}
}
