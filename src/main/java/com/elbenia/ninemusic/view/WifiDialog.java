/*
 * A prompt dialog with OK and cancel buttons and one text line. The caller sets a type code with
 * setType and the text with setContent. That code is handed back unchanged through onClickEvent,
 * so one listener can serve several prompts. Each button acts on touch-down, reports its choice
 * and then dismisses the dialog. The back key goes through the cancel listener and is reported as
 * a cancel.
 */
package com.elbenia.ninemusic.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elbenia.ninemusic.R;

public class WifiDialog extends Dialog {
	private static Context mContext = null;
	private LayoutInflater mInflater;
	private Button mOkButton, mCancelButton;
	private TextView mTitleTextView;
	private View mView;

	private onClickEvent mClickEvent;
	/**
	 * A caller-defined code that is passed to every callback. It stays 0 until setType is called.
	 */
	private int mType;

	public WifiDialog(Context context, int theme, onClickEvent event) {
		super(context, theme);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mClickEvent = event;
		mView = mInflater.inflate(R.layout.dialog_wifi_prompt, null);
		setContentView(mView);

		mOkButton = (Button) mView.findViewById(R.id.ok);
		mOkButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acting on ACTION_DOWN fires on first contact, before the finger lifts, so a
				// touch that slides off the button still counts.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mClickEvent.onOk(mType);
					dismiss();
				}
				// Returning false leaves the event to the button's normal touch handling.
				return false;
			}
		});
		mCancelButton = (Button) mView.findViewById(R.id.cancel);
		mCancelButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mClickEvent.onCancel(mType);
					dismiss();
				}
				return false;
			}
		});

		mTitleTextView = (TextView) mView.findViewById(R.id.title);

		// The back key still closes it, as a cancel.
		setCanceledOnTouchOutside(false);
		// This listener runs only when the dialog is cancelled, for example by the back key. The
		// buttons call dismiss, which does not trigger it, so each button press reports once.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mClickEvent.onCancel(mType);
			}
		});
		Window window = getWindow();

		android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * mType is read when a button is pressed, so it can be changed before each show.
	 */
	public void setType(int type) {
		mType = type;
	}

	public void setContent(String text) {
		mTitleTextView.setText(text);
	}

	public interface onClickEvent {
		public void onOk(int type);

		public void onCancel(int type);
	}
}
