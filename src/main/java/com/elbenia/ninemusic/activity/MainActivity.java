/*
 * Hosts the player screen and its two side menus, each driven by its own controller. onCreate
 * builds MainControl and RightControl, wires the settings button to the right menu and binds
 * ElbeniaService. When the binder arrives it goes to MainControl, and only then is LeftControl
 * created. onDestroy closes each controller that exists and then unbinds.
 */
package com.elbenia.ninemusic.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.elbenia.music.aidl.PlayerControl;
import com.elbenia.music.service.ElbeniaService;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.control.LeftControl;
import com.elbenia.ninemusic.control.MainControl;
import com.elbenia.ninemusic.control.RightControl;

/**
 * The player screen with the category menu on the left and the settings panel on the right.
 */
public class MainActivity extends Activity {
	private MainControl mMainControl;
	private LeftControl mLeftControl;
	private RightControl mRightControl;
	private View mLeftMenu;
	private View mRightMenu;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMainControl.setPlayer(PlayerControl.Stub.asInterface(service));
			// LeftControl may start the restored station at once, so it waits for the player.
			if (mLeftControl == null) {
				mLeftControl = new LeftControl(MainActivity.this, mMainControl);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mLeftMenu = findViewById(R.id.left_menu);
		mRightMenu = findViewById(R.id.right_menu);
		mMainControl = new MainControl(this);
		mRightControl = new RightControl(this);
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightMenu();
			}
		});
		// BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later
		// through mConnection, not during this call.
		bindService(new Intent(this, ElbeniaService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public void leftMenu() {
		toggle(mLeftMenu);
	}

	public void rightMenu() {
		// update runs only when the panel is about to open, so it shows fresh values each time it
		// appears, and closing the panel does no extra work.
		if (mRightMenu.getVisibility() != View.VISIBLE) {
			mRightControl.update();
		}
		toggle(mRightMenu);
	}

	private void toggle(View menu) {
		// Switches between VISIBLE and GONE. An INVISIBLE menu counts as hidden and becomes
		// VISIBLE.
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		mMainControl.close();
		mRightControl.close();
		// Null when the activity is destroyed before the service ever connected.
		if (mLeftControl != null) {
			mLeftControl.close();
		}
		unbindService(mConnection);
		super.onDestroy();
	}
}
