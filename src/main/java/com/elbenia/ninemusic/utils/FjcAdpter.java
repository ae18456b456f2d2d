/*
 * Answers BaseAdapter's count, item and id queries from a list held in this base class and leaves
 * getView to subclasses. It gives them a shared BitmapUtils and a Holder for caching a row's
 * views.
 */
package com.elbenia.ninemusic.utils;

import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenia.music.application.MyApplication;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter base: holds the rows' data; subclasses only bind views.
 */
public abstract class FjcAdpter<T> extends BaseAdapter {
	protected List<T> mList = new ArrayList<T>();
	protected BitmapUtils bitmapUtils = new BitmapUtils(MyApplication.instance());

	public List<T> getList() {
		return mList;
	}

	public void setList(List<T> list) {
		// Keeps the caller's list itself, not a copy, so later changes to it appear after
		// notifyDataSetChanged. It must not be null, because getCount calls size on it.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's position doubles as its id, so the id follows the position rather than the item.
		return position;
	}

	public static class Holder {
		public TextView name;
		public ImageView imageView;
		public ImageView indicateImageView;
		public TextView desc;
	}
}
