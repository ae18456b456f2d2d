// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils.bitmap;

import android.graphics.drawable.Drawable;

public class BitmapDisplayConfig {
	private Drawable mLoadingDrawable;
	private Drawable mLoadFailedDrawable;
	// Kept only: pictures are shown as decoded.
	private boolean bAutoRotation;

	public Drawable getLoadingDrawable() {
		return mLoadingDrawable;
	}

	public void setLoadingDrawable(Drawable drawable) {
		mLoadingDrawable = drawable;
	}

	public Drawable getLoadFailedDrawable() {
		return mLoadFailedDrawable;
	}

	public void setLoadFailedDrawable(Drawable drawable) {
		mLoadFailedDrawable = drawable;
	}

	public void setAutoRotation(boolean autoRotation) {
		bAutoRotation = autoRotation;
	}
}
