/*
 * A cancellable loading dialog that shows a caption and a MyProgressBar, both taken from the
 * loading layout. show and dismiss call start and stop on the bar right after the base Dialog
 * call, which ties the bar's lifetime to the dialog being visible. showTitle replaces the caption
 * text.
 */
package com.elbenia.ninemusic.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.elbenia.ninemusic.R;

public class Loading extends Dialog {

	private static Loading instace = null;
	private static Context mContext = null;
	private LayoutInflater mInflater;
	private TextView mTextView;
	private View mView;
	private MyProgressBar pb = null;

	public Loading(Context context, int theme) {
		super(context, theme);
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// 填充布局
		mView = mInflater.inflate(R.layout.loading, null);

		// 获得TextView实例
		mTextView = (TextView) mView.findViewById(R.id.tv_loading_title);
		// The layout must contain a MyProgressBar with this id, because show and dismiss call pb
		// without a null check.
		pb = (MyProgressBar) mView.findViewById(R.id.progressBar1);
		// 设置布局
		setContentView(mView);
		// 监听返回键
		setCancelable(true);
		// 禁止外部点击消失
		setCanceledOnTouchOutside(false);
		Window window = getWindow();

		android.view.WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * 设置显示的文字
	 */
	public void showTitle(String titleStr) {
		mTextView.setText(titleStr);
	}

	@Override
	public void show() {
		super.show();
		// This runs after super.show, so the bar is started again on every show, not just on the
		// first.
		pb.start(false);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// This pairs with the start call in show, so a dialog that is shown and then dismissed
		// leaves no running bar.
		pb.stop();

	}
}
