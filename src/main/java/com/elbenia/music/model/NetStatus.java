package com.elbenia.music.model;

/**
 * Posted on EventBus when connectivity changes; type as Utils.getNetworkType reads it.
 */
public class NetStatus {
	private int type;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
