package com.elbenia.ninemusic.model;

/**
 * A top-level category (parentId "root") or one of its stations. Stored by DbUtils.
 */
public class Category {
	private String mId;
	private String title;
	private String parentId;
	private String count;
	private String picWww;
	private String picBox;
	private String picPhone;

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getPicWww() {
		return picWww;
	}

	public void setPicWww(String picWww) {
		this.picWww = picWww;
	}

	public String getPicBox() {
		return picBox;
	}

	public void setPicBox(String picBox) {
		this.picBox = picBox;
	}

	public String getPicPhone() {
		return picPhone;
	}

	public void setPicPhone(String picPhone) {
		this.picPhone = picPhone;
	}

	/**
	 * The saved choice comes back from the database as another object, so the adapters match
	 * on mId and parentId.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Category)) {
			return false;
		}
		Category c = (Category) o;
		return String.valueOf(mId).equals(String.valueOf(c.mId))
				&& String.valueOf(parentId).equals(String.valueOf(c.parentId));
	}

	@Override
	public int hashCode() {
		return String.valueOf(mId).hashCode() * 31 + String.valueOf(parentId).hashCode();
	}
}
