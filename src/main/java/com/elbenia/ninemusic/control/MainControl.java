/*
 * Drives the main player screen. It binds the seek bar, time labels, song info and buttons from
 * the activity, forwards user actions to the remote PlayerControl, and redraws the screen from
 * PlayerEvent and NetStatus events posted on the EventBus. A category started through starChild is
 * played from the local database or the network database; when the network database holds no songs
 * for it, they are fetched over HTTP, parsed, handed to the player and saved. The constructor
 * registers with the EventBus and close unregisters. setPlayer must be called before any playback
 * path runs, because every one of them dereferences mPlayer.
 */
package com.elbenia.ninemusic.control;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elbenia.music.aidl.PlayerControl;
import com.elbenia.music.application.MyApplication;
import com.elbenia.music.model.NetStatus;
import com.elbenia.music.model.PlayerEvent;
import com.elbenia.music.model.PlayerEvent.PlayStatus;
import com.elbenia.music.model.Song;
import com.elbenia.music.utlis.PreferencesUtils;
import com.elbenia.music.utlis.Utils;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.activity.MainActivity;
import com.elbenia.ninemusic.model.Category;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainControl implements View.OnClickListener {

	public static final String TAG="MainControl";
	
	private MainActivity mActivity;

	private SeekBar mSeekBar;
	private TextView mCurTimeTextView;
	private TextView mTotalTextView;
	private ImageView mSongImage;
	private TextView mTitleTextView;
	private TextView mSongerTextView;
	private TextView mMusicNameTextView;
	private ImageView mLoveImageView;
	private ImageView mPlayImageView;
	private ImageView mNextImageView;

	private RadioButton mNetRadioButton;
	private RadioButton mLocalRadioButton;
	private RadioGroup mRadioGroup;
	
	private PlayerControl mPlayer;
	
	/**
	 * Seek bar position, on the same scale as Song.getDuration(). Each progress event adds 1000 to
	 * it, every seek bar change overwrites it, and it is sent to the player when a drag ends.
	 */
	private int mProgress;
	/**
	 * Category that is currently playing. It is kept across network changes so
	 * onEventMainThread(NetStatus) can restart it, and loadSong's request parameters read it.
	 */
	private Category mChild;
	/**
	 * Song from the latest PlayerEvent of any status. next() uses it to pick the following song,
	 * and localPlay and netWorkPlay compare its duration with the buffered progress.
	 */
	private Song mCurSong;
	/**
	 * Time of the last accepted next-button click, used by the 1500 ms debounce in onClick. It
	 * starts at 0, so the first click always passes.
	 */
	private long mClickPlayer;
	
	/**
	 * Overlay shown when a category has no songs to play. It is hidden again when starChild sets
	 * up playback or initData runs.
	 */
	private RelativeLayout mNoChanceLayout;
	

	/**
	 * initControl must look up the views before initView attaches listeners and initData writes to
	 * them. Registering last means no event can arrive before the views exist.
	 */
	public MainControl(MainActivity mActivity) {
		super();
		this.mActivity = mActivity;
		initControl();
		initView();
		EventBus.getDefault().register(this);
	}



	public void setPlayer(PlayerControl mPlayer) {
		this.mPlayer = mPlayer;
	}



	public void close(){
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Runs on the UI thread for each player state change. mCurSong is replaced first so that every
	 * branch, including play_comple's automatic playNext, sees the song the event is about.
	 */
	public void onEventMainThread(PlayerEvent event) {
		mCurSong=event.getSong();
		if(event.getStatus()==PlayStatus.play_start){
			initPalyingView();
		}else if(event.getStatus()==PlayStatus.play_prepared){
			initPrepared(event.getSong());
		}else if(event.getStatus()==PlayStatus.play_pause){
			initPauseView();
		}else if(event.getStatus()==PlayStatus.play_stop){
			initData();
		}else if(event.getStatus()==PlayStatus.play_comple){
			playNext();
		}else if(event.getStatus()==PlayStatus.play_buffer){
			// The event's buffer level becomes the seek bar's secondary progress, which gates the
			// play_progress branch below.
			int pos=(int) event.getPercent();
			mSeekBar.setSecondaryProgress(pos);
		}else if(event.getStatus()==PlayStatus.play_seek){
			 
		}else if(event.getStatus()==PlayStatus.play_error){
			initPauseView();
		}else if(event.getStatus()==PlayStatus.play_restart){
			initPalyingView();
		}else if(event.getStatus()==PlayStatus.play_progress){
			// The position advances only while it is not ahead of the buffered mark, so the bar
			// stalls during buffering. Example: progress 5000 with secondary 8000 makes mProgress
			// 6000 and updates the label; progress 9000 against 8000 changes nothing.
			if(mSeekBar.getProgress()<=mSeekBar.getSecondaryProgress()){
				mProgress+=1000;
				String time=PreferencesUtils.formatLongTime(mProgress);
				mCurTimeTextView.setText(time);
				mSeekBar.setProgress(mProgress);
			}
		}
	}

	private void initPauseView(){
		mPlayImageView.setBackgroundResource(R.drawable.player_pause);
	}

	private void initPalyingView(){
		mPlayImageView.setBackgroundResource(R.drawable.player_play);
	}

	private void initControl() {
		mNoChanceLayout=(RelativeLayout) mActivity.findViewById(R.id.chancel);
		mNoChanceLayout.setVisibility(View.GONE);
		
		mSeekBar = (SeekBar) mActivity.findViewById(R.id.seeker);
		mCurTimeTextView = (TextView) mActivity.findViewById(R.id.current_time);
		mTotalTextView = (TextView) mActivity.findViewById(R.id.total_time);

		mSongImage = (ImageView) mActivity.findViewById(R.id.song_img);
		mTitleTextView = (TextView) mActivity.findViewById(R.id.txt_title);

		mSongerTextView = (TextView) mActivity.findViewById(R.id.player_singer_name);
		mMusicNameTextView = (TextView) mActivity.findViewById(R.id.player_song_name);
		mLoveImageView = (ImageView) mActivity.findViewById(R.id.ib_Player_love);
		mPlayImageView = (ImageView) mActivity.findViewById(R.id.ib_Player_play);
		mNextImageView = (ImageView) mActivity.findViewById(R.id.ib_Player_next);

		mNetRadioButton  = (RadioButton) mActivity.findViewById(R.id.music_wifi);
		mLocalRadioButton = (RadioButton) mActivity.findViewById(R.id.music_local);
		mRadioGroup=(RadioGroup) mActivity.findViewById(R.id.music_group);

		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					// mProgress holds the last value onProgressChanged saw, which is where the
					// user released the thumb.
					mPlayer.seek(mProgress);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also fires for programmatic setProgress calls, so mProgress follows every
				// change, not only drags.
				mProgress=progress;
			}
		});

	}


	private void initView() {

		mActivity.findViewById(R.id.switch_button).setOnClickListener(this);
		mActivity.findViewById(R.id.listen_button).setOnClickListener(this);
		mPlayImageView.setOnClickListener(this);
		mNextImageView.setOnClickListener(this);
		mNetRadioButton.setOnClickListener(this);
		mLocalRadioButton.setOnClickListener(this);
		mLoveImageView.setOnClickListener(this);

		// Shared image loader for album art. It uses three worker threads with the memory cache
		// on, and shows the default song background while loading and after a failure.
		bitmapUtils = new BitmapUtils(MyApplication.instance());
		bigPicDisplayConfig = new BitmapDisplayConfig();
		bigPicDisplayConfig.setLoadingDrawable(MyApplication.instance().getResources()
						.getDrawable(R.drawable.song_bg_img));// 加载中默认显示图片
		bigPicDisplayConfig.setLoadFailedDrawable(MyApplication.instance().getResources()
						.getDrawable(R.drawable.song_bg_img));// 加载失败默认显示图片
		bigPicDisplayConfig.setAutoRotation(true);

		bitmapUtils.configMemoryCacheEnabled(true);
		bitmapUtils.configThreadPoolSize(3);
		bitmapUtils.configDefaultDisplayConfig(bigPicDisplayConfig);

		// The network/local choice stays hidden until starChild finds a mobile connection.
		mRadioGroup.setVisibility(View.GONE);
		mLocalRadioButton.setChecked(true);
		initData();

	}
	
	/**
	 * Resets the screen to empty: both time labels to 00:00, the title to the current category or
	 * a fixed default, default art, the paused icon, and both seek bar progresses to 0. mProgress
	 * also goes to 0, so later progress ticks count from the start.
	 */
	public void initData(){
		Log.i(TAG, "initData");
		mProgress=0;
		mCurTimeTextView.setText("00:00");
		mTotalTextView.setText("00:00");
		if(mChild!=null){
			mTitleTextView.setText(mChild.getTitle());
		}else{
			mTitleTextView.setText("晨光音乐");
		}
		mSongImage.setBackgroundResource(R.drawable.song_bg_img);
		mPlayImageView.setBackgroundResource(R.drawable.player_pause);
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mNoChanceLayout.setVisibility(View.GONE);
	}

	/**
	 * Called on play_prepared. The seek bar's max becomes the song duration, so progress,
	 * secondary progress and mProgress share that scale. The art loads asynchronously through
	 * bitmapUtils.
	 */
	private void initPrepared(Song song){
		mSeekBar.setMax((int) song.getDuration());
		mProgress=0;
		String time=PreferencesUtils.formatLongTime(song.getDuration());
		mTotalTextView.setText(time);
		mSongerTextView.setText(song.getSingerName()+"-"+song.getAlbum());
		mMusicNameTextView.setText(song.getTitle());
		mSeekBar.setSecondaryProgress(0);
		
		bitmapUtils.display(mSongImage, song.getImage());
		
		Log.i("initPrepared", String.valueOf(song.getDuration()));
	}

	/**
	 * A connectivity change replays the current category with change=true, letting starChild pick
	 * a source for the new network type. Nothing happens if no category has been started.
	 */
	public void onEventMainThread(NetStatus netStatus) {
		starChild(mChild, true);
	}

	/**
	 * A null child does nothing. Network type 1 plays from the network. Type 2 shows the radio
	 * group and follows the stored wifi_switch flag (true gives network, false gives local). Any
	 * other type plays locally. change is passed through to decide whether the current song may
	 * keep playing.
	 */
	public void starChild(Category child, boolean change) {
		if (null != child) {
			mChild = child;
			mNoChanceLayout.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.GONE);
			mTitleTextView.setText(mChild.getTitle());
			if (Utils.getNetworkType(mActivity) == 1) {
				Log.i(TAG, "wifi模式");
				netWorkPlay(change);
			} else if (Utils.getNetworkType(mActivity) == 2) {
				Log.i(TAG, "3g网路");
				mRadioGroup.setVisibility(View.VISIBLE);
				boolean b=PreferencesUtils.getSharePreBoolean("wifi_switch");
				if(b){
					mNetRadioButton.setChecked(true);
					netWorkPlay(change);
				}else{
					mLocalRadioButton.setChecked(true);
					localPlay(change);
				}
			} else {
				localPlay(change);
			}

		}
	}

	public void localPlay(boolean change) {
		if (mChild == null) {
			mNoChanceLayout.setVisibility(View.VISIBLE);
		} else {
			// With change set, a current song that is not buffered to within 1000 of its end is
			// paused before the list is replaced.
			if (mCurSong != null
					&& mSeekBar.getSecondaryProgress() < mCurSong.getDuration() - 1000&&change) {
				pause();
			}
			
			List<Song> mSong = null;
			
			try {
				mSong = MyApplication.instance().getLocalDb().findAll(Selector.from(Song.class)
									.where("parentId", "=", mChild.getmId()));
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			
			// An empty or failed query shows the no-songs overlay and leaves the player untouched.
			if (mSong == null || mSong.size() == 0) {
				mNoChanceLayout.setVisibility(View.VISIBLE);
			}
			if (mSong != null && mSong.size() > 0) {
				try {
					mPlayer.setList(mSong);
					// With change set, a current song buffered past duration-1000 keeps playing.
					// Example: duration 200000 and secondary 199500 skip playNext. In every other
					// case, including no current song, the next song from the new list starts.
					if (mCurSong!=null&&mSeekBar.getSecondaryProgress() > mCurSong.getDuration() - 1000&&change) {

					} else {
						playNext();
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Plays the category from the network-side database, which analysisSong fills. loadSong
	 * fetches songs only when that database has none for this category, so later starts are served
	 * from the database. A null mChild does nothing.
	 */
	private void netWorkPlay(boolean change) {

		if (mChild != null) {
			List<Song> mSong = null;
			try {
				mSong = MyApplication.instance().getDb().findAll(Selector.from(Song.class)
									.where("parentId", "=", mChild.getmId()));
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			
			if (mSong != null && mSong.size() > 0) {
				try {
					mPlayer.setList(mSong);
					if (mCurSong!=null&&mSeekBar.getSecondaryProgress() > mCurSong.getDuration() - 1000&&change) {

					} else {
						playNext();
					}

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				loadSong();
			}

		}

	}
	
	private void loadSong() {
		// Cancels any earlier request tagged with TAG, so only the latest category's response
		// arrives.
		MyApplication.instance().cancelPendingRequests(TAG);
		StringRequest request = new StringRequest(Method.POST,
				"http://api.music.example/ApiHandler.php?action=fm",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Null or empty bodies are dropped. Errors are only logged, so the screen
						// stays as it was.
						if (response != null
								&& response.length() != 0) {
							Log.i(TAG,response);
							analysisSong(response);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, error.getMessage(), error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("parentId", mChild.getmId());
				params.put("type", "music");
				params.put("page", "1");
				params.put("size", "50");
				params.put("order", "random");
				return params;
			}
		};
		MyApplication.instance().addToRequestQueue(request, TAG);
	}
	
	/**
	 * Expects an object whose status field is "200" and whose data field holds an array of song
	 * objects. Any other status is ignored. Duration is set only when its field is non-empty.
	 */
	private void analysisSong(String response){
		try {
			JSONObject dataJsonObject = new JSONObject(response);
			if (PreferencesUtils.isNull(dataJsonObject, "status").equals(
					"200")) {
				String data = PreferencesUtils.isNull(dataJsonObject, "data");
				JSONArray lsArray = new JSONArray(data);
				List<Song> list = new ArrayList<Song>();
				for (int i = 0; i < lsArray.length(); i++) {
					Song song = new Song();
					
					song.setMusicId(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"id"));
					song.setTitle(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"title"));
					song.setSingerName(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"singerName"));
					song.setAlbum(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"album"));
					song.setImage(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"image"));
					String time=PreferencesUtils.isNull(lsArray.getJSONObject(i), "duration");
					if(time.length()>0){
						long t=Long.valueOf(time);
						song.setDuration(t);
					}
					song.setFileUrl(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"fileUrl"));
					song.setParentId(PreferencesUtils.isNull(lsArray.getJSONObject(i),
									"parentId"));
					list.add(song);
				}

				// The list is handed to the player and the first song started before saving, so a
				// database failure does not stop playback.
				try {
					mPlayer.setList(list);
					playNext();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				try {
					// Saving the songs under their parentId lets netWorkPlay find them next time
					// without a request.
					MyApplication.instance().getDb().saveAll(list);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Clears the screen, then asks the player for the song after mCurSong (null when nothing has
	 * played yet) and plays it. The view refills when play_prepared arrives.
	 */
	public void playNext(){
		initData();
		try {
			Song song=mPlayer.next(mCurSong);
			mPlayer.play(song);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		try {
			mPlayer.pause();
			// The pause flag is stored only after the remote call returns, because a
			// RemoteException skips this line.
			PreferencesUtils.putSharePre("pause", true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		try {
			mPlayer.start();
			PreferencesUtils.putSharePre("pause", false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	protected BitmapUtils bitmapUtils;
	protected BitmapDisplayConfig bigPicDisplayConfig;
	
	@Override
	public void onClick(View v) {
		// Toggles according to the player's own state rather than the icon.
		if (v == mPlayImageView) {
			try {
				if (mPlayer.isPlaying()) {
					pause();
				} else {
					start();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (mNextImageView == v) {
			// Ignores next clicks that come within 1500 of the last accepted one, so repeated taps
			// cannot skip several songs.
			if(System.currentTimeMillis() - mClickPlayer >= 1500){
				mClickPlayer = System.currentTimeMillis();
				playNext();
			}
		} else if (v == mNetRadioButton) {
			mNetRadioButton.setChecked(true);
			netWorkPlay(true);
		} else if (v == mLocalRadioButton) {
			mLocalRadioButton.setChecked(true);
			localPlay(true);
		} else if (v.getId() == R.id.switch_button) {
			// The overlay is hidden before the left menu opens.
			mNoChanceLayout.setVisibility(View.GONE);
			mActivity.leftMenu();
		} else if (v.getId() == R.id.listen_button) {
			// Type 0 means no connection. Otherwise the network source is forced regardless of the
			// wifi_switch setting.
			if (Utils.getNetworkType(mActivity) == 0) {
				PreferencesUtils.showMsg("当前没有网络");
			} else {
				mNoChanceLayout.setVisibility(View.GONE);
				mNetRadioButton.setChecked(true);
				netWorkPlay(true);
			}
		} 
		
	}

}
