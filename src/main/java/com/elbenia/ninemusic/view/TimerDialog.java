/*
 * A dialog that lists sleep-timer durations in minutes and runs a countdown for the chosen one.
 * Picking a row stores the minutes, starts the timer and closes the dialog. A Handler runnable
 * then ticks once a second and reports the remaining milliseconds through TimerShowEvent. When the
 * full time has passed, it exits the process. startTimer calls closeTimer first, so only one
 * countdown runs at a time, and callers can also call closeTimer to cancel.
 */
package com.elbenia.ninemusic.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.utils.FjcAdpter;

import java.util.ArrayList;
import java.util.List;

public class TimerDialog extends Dialog {
	public static final String TAG = "TimerDialog";
	private static Context mContext = null;
	private LayoutInflater mInflater;
	private View mView;
	private TimerShowEvent mEvent;
	/**
	 * The chosen duration in minutes, copied from the adapter list when a row is clicked.
	 */
	private int mSel;

	private ListView mListView;
	private MyAdapter mAdapter;

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list holds minutes, so tapping position 3 sets mSel to 60.
			mSel = mAdapter.getList().get(position);
			startTimer();
			dismiss();
		}
	};
	private Handler handler;
	/**
	 * The milliseconds elapsed in the current countdown. It grows by 1000 per tick and closeTimer
	 * resets it to 0.
	 */
	private long runTimer;
	private Runnable runnable;

	public TimerDialog(Context context, int theme, TimerShowEvent event) {
		super(context, theme);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mEvent = event;

		mView = mInflater.inflate(R.layout.dialog_timer, null);
		setContentView(mView);
		mListView = (ListView) mView.findViewById(R.id.listView);
		mListView.setOnItemClickListener(onItemClickListener);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);

		setCanceledOnTouchOutside(false);
		Window window = getWindow();

		android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;

		// The no-argument Handler binds to the constructing thread's looper, so every tick runs on
		// that thread.
		handler = new Handler();
		initData();
	}

	/**
	 * 开始定时器
	 */
	public void startTimer() {
		closeTimer();
		runnable = new Runnable() {
			public void run() {
				// The runnable reposts itself before it does any work, which keeps the loop going
				// until closeTimer removes it.
				handler.postDelayed(runnable, 1000);
				runTimer += 1000;
				// The remaining time in milliseconds. For 10 minutes the first tick reports 600000
				// - 1000 = 599000, and the 600th tick reports 0.
				mEvent.show(mSel * 1000 * 60 - runTimer);
				// Plain equality works here because runTimer rises in whole seconds from 0 and the
				// target is a whole number of minutes.
				if (runTimer == mSel * 1000 * 60) {//定时时间到,关闭应用程序
					System.exit(0);
				}
			}
		};
		handler.postDelayed(runnable, 1000);
	}

	private void initData() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(10);
		list.add(20);
		list.add(30);
		list.add(60);
		list.add(90);
		mAdapter.setList(list);
	}

	/**
	 * 关闭定时器
	 */
	public void closeTimer() {
		if (runnable != null) {
			// Removing the pending post breaks the self-reposting chain, so no further ticks run.
			handler.removeCallbacks(runnable);
		}
		runTimer =0;
	}

	private class MyAdapter extends FjcAdpter<Integer> {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			Integer data = mList.get(position);
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_timer, null);
				holder.name = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}
			// Each row shows the minute count followed by the suffix meaning "minutes later".
			holder.name.setText(String.valueOf(data) + "分钟后");
			return convertView;
		}

	}

	/**
	 * The callback receives the remaining milliseconds once per second while a countdown runs.
	 */
	public interface TimerShowEvent {
		public void show(long time);
	}

}
