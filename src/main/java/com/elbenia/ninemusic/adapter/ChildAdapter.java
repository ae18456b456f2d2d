package com.elbenia.ninemusic.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenia.music.application.MyApplication;
import com.elbenia.ninemusic.R;
import com.elbenia.ninemusic.model.Category;
import com.elbenia.ninemusic.utils.FjcAdpter;

/**
 * Adapter for the child list of the selected category. It marks the selected child with a colour
 * and an icon.
 */
public class ChildAdapter  extends FjcAdpter<Category>  {

	private Category mChild;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Category data = mList.get(position);
		final Holder holder;
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_category_child, null);
			holder.name = (TextView)convertView.findViewById(R.id.title);
			holder.imageView = (ImageView)convertView.findViewById(R.id.image);
			holder.desc = (TextView)convertView.findViewById(R.id.accout);
			convertView.setTag(holder);	
		}
		holder.name.setText(data.getTitle());
		holder.desc.setText(data.getCount());
		if(mChild != null && mChild.equals(data)) {
			holder.name.setTextColor(0xff00cc80);
			holder.imageView.setImageResource(R.drawable.fm_select);
		} else {
			holder.name.setTextColor(0xffffffff);
			// The picture is set again on every other bind, which covers the fm_select icon a
			// recycled row may carry. The selected row loads none, so no late picture covers its icon.
			bitmapUtils.display(holder.imageView, data.getPicWww());
		}
		return convertView;
	}
	
	/**
	 * A null is ignored, so the selection can be changed here but never cleared.
	 */
	public void setPosition(Category child) {
		if(child != null) {
			mChild = child;
		}
	}
}
