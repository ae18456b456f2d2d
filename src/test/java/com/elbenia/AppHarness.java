/*
 * Base for the app's Robolectric tests. It runs one local music API server per test class, resets
 * system state before each test, and offers helpers that launch the app, bind the service, switch
 * the network type, and read or click views. During each test, onEvent records the status of every
 * PlayerEvent on EventBus and keeps the last progress time. run interleaves real sleeps with
 * main-looper time, so background network threads and main-thread callbacks both advance.
 */
package com.elbenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elbenia.music.aidl.PlayerControl;
import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.PlayerEvent;
import com.elbenia.music.model.Song;
import com.elbenia.music.service.ElbeniaService;
import com.elbenia.music.service.FileDownload;
import com.elbenia.ninemusic.activity.MainActivity;
import com.elbenia.ninemusic.activity.StartActivity;
import com.elbenia.stub.ElbeniaLauncher;
import com.elbenia.stub.MusicApiServer;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user does, through StartActivity, with the music API stand-in and the
 * system's part: network type, service binding and a MediaPlayer that knows the durations.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected static MusicApiServer server;
	protected Application app;
	protected ActivityController<MainActivity> mainController;
	protected ServiceController<ElbeniaService> serviceController;
	protected MainActivity main;
	protected MediaPlayer player;
	protected ShadowMediaPlayer shadowPlayer;
	// Buffered percentage each stream reports once playing; 0 reports nothing.
	protected int buffered = 100;
	protected final List<PlayerEvent.PlayStatus> statuses = new ArrayList<PlayerEvent.PlayStatus>();
	// The current time the last play_progress event reported.
	protected long curTime;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MusicApiServer.start();
		// The tests call proxyJvm again in finally blocks to send requests back to this server
		// after they redirect them elsewhere.
		server.proxyJvm();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpSystem() {
		app = RuntimeEnvironment.getApplication();
		// FileDownload keeps a static instance. Clearing it gives each test a new downloader
		// instead of one carrying state from an earlier test.
		ReflectionHelpers.setStaticField(FileDownload.class, "instance", null);
		// Every test starts on Wi-Fi unless it calls network again.
		network(ConnectivityManager.TYPE_WIFI);
		// The listener fires for each MediaPlayer that is created, so player and shadowPlayer
		// always refer to the newest one.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			player = mp;
			shadowPlayer = shadow;
		});
		// The buffered field is passed as a supplier, so a test that changes buffered after setup
		// affects streams that report later.
		ElbeniaLauncher.knowSongs(server, 100, () -> buffered);
		// Registering makes onEvent receive PlayerEvents. tearDown unregisters, so an earlier
		// test's object stops collecting them.
		EventBus.getDefault().register(this);
	}

	/**
	 * Each status is appended in arrival order, so a test can check that a status occurred, for
	 * example play_buffer.
	 */
	public void onEvent(PlayerEvent event) {
		statuses.add(event.getStatus());
		if (event.getStatus() == PlayerEvent.PlayStatus.play_progress) {
			curTime = event.getCurTime();
		}
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(this);
		if (mainController != null) {
			// Runs the full lifecycle down to destroy, so MainActivity.onDestroy closes its
			// controllers and unbinds. Tests that relaunch within one test call tearDown
			// themselves first.
			mainController.pause().stop().destroy();
		}
		if (serviceController != null) {
			serviceController.destroy();
		}
	}

	protected static Song song(String id, String title) {
		Song song = new Song();
		song.setMusicId(id);
		// Every test song belongs to station 11, which CategoryMenuTest expects the first run to
		// choose.
		song.setParentId("11");
		song.setTitle(title);
		song.setFileUrl("http://api.music.example/media/" + id + ".mp3");
		return song;
	}

	/** The service as a client binds it, without the screens. */
	protected PlayerControl bindService() {
		// MyApplication.init is called directly because this path skips launch.
		MyApplication.instance().init("Elbenia", 2);
		serviceController = Robolectric.buildService(ElbeniaService.class).create();
		// onBind is called on the service object, and asInterface on that local binder returns the
		// stub itself. Calls from the test therefore run synchronously in this process.
		return PlayerControl.Stub.asInterface(serviceController.get().onBind(new Intent()));
	}

	/** -1 for no network, else a ConnectivityManager type. */
	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		// A negative type installs no active network, which Utils.getNetworkType reads as 0. Any
		// other value installs a connected network of that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** StartActivity, then MainActivity with the service bound and the sticky network broadcast. */
	protected MainActivity launch() throws Exception {
		// The broadcast is sticky, so the app's connectivity receiver still gets it when it
		// registers later during launch.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Lets StartActivity finish its start-up before the test reads the activity it started.
		run(1000);
		serviceController = Robolectric.buildService(ElbeniaService.class).create();
		// Makes MainActivity's bindService receive this service's binder, so onServiceConnected
		// gets the real PlayerStub.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ElbeniaService.class),
				serviceController.get().onBind(new Intent()));
		// Built from the Intent that StartActivity fired, so MainActivity receives the same extras
		// as in a normal launch.
		mainController = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		main = mainController.get();
		// Gives the binding callback and the network work that MainActivity starts time to finish
		// before launch returns.
		run(2000);
		return main;
	}

	/** Lets real time pass for the network threads while the main looper runs. */
	protected static void run(long ms) throws InterruptedException {
		// Each 50 ms step sleeps 25 ms of real time and advances the main looper by 50 ms. For
		// example, run(1000) moves the looper clock one second in about half a second of wall
		// time.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected void click(int id) throws InterruptedException {
		main.findViewById(id).performClick();
		// Clicks usually set off main-thread work, so half a second passes before the test checks
		// the result.
		run(500);
	}
}
