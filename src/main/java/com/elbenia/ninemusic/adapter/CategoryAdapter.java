/*
 * Binds root categories to rows of the left category list, reusing each row's Holder through the
 * view tag. The one category passed to setPosition gets the highlight background, indicator and
 * text colour. Selection is matched with equals, so it follows the object rather than the row
 * position.
 */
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

public class CategoryAdapter  extends FjcAdpter<Category>  {

	private Category mCategory;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Category data = mList.get(position);
		final Holder holder;
		if (convertView != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_class, null);
			holder.name = (TextView)convertView.findViewById(R.id.title);
			holder.imageView = (ImageView)convertView.findViewById(R.id.image);
			holder.indicateImageView = (ImageView)convertView.findViewById(R.id.indicate);
			convertView.setTag(holder);	
		}
		holder.name.setText(data.getTitle());
		// Both branches set all three views, because a recycled row may still carry the highlight
		// of another position.
		if(mCategory != null && mCategory.equals(data)) {
			holder.imageView.setBackgroundResource(R.drawable.indicate_mid_sel);
			holder.indicateImageView.setBackgroundColor(0xff00cc80);
			holder.name.setTextColor(0xff00cc80);
		} else {
			holder.imageView.setBackgroundResource(R.drawable.indicate_normal);
			holder.indicateImageView.setBackgroundColor(0x00000000);
			holder.name.setTextColor(0xffffffff);
		}
		return convertView;
	}

	/**
	 * A null argument is ignored, so once set, the selection can be moved but never cleared.
	 */
	public void setPosition(Category category) {
		if(category != null) {
			mCategory = category;
		}
	}
}
