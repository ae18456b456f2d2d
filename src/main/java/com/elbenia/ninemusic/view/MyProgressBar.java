package com.elbenia.ninemusic.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading bar: steps its progress round while started, and holds still once stopped.
 */
public class MyProgressBar extends ProgressBar {
	private static final int STEP = 5;
	private static final long INTERVAL = 100;
	private Handler mHandler = new Handler();
	private boolean bRunning;

	private Runnable mStep = new Runnable() {
		@Override
		public void run() {
			setProgress((getProgress() + STEP) % (getMax() + 1));
			mHandler.postDelayed(this, INTERVAL);
		}
	};

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	/**
	 * fromZero starts the round again; otherwise it goes on from where it stopped.
	 */
	public void start(boolean fromZero) {
		if (fromZero) {
			setProgress(0);
		}
		if (!bRunning) {
			bRunning = true;
			mHandler.postDelayed(mStep, INTERVAL);
		}
	}

	public void stop() {
		bRunning = false;
		mHandler.removeCallbacks(mStep);
	}
}
