/*
 * Holds one song's ids, display text, media location and length, and flattens them into a Parcel.
 * writeToParcel and the private Parcel constructor handle the same eight fields in the same order,
 * and CREATOR joins the two so the platform can rebuild a Song on the receiving side.
 */
package com.elbenia.music.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a station. Stored by DbUtils and passed through the PlayerControl binder.
 */
public class Song implements Parcelable {
	/**
	 * PlayerList.next finds a song by this id, because the Song it receives is a copy rather than
	 * an object already in its list.
	 */
	private String musicId;
	private String parentId;
	private String title;
	private String singerName;
	private String album;
	private String image;
	/**
	 * Either a remote stream URL or, once the song is cached, a file path under the cache folder,
	 * as OfflineCacheTest checks.
	 */
	private String fileUrl;
	// Milliseconds; the seek bar and time labels use the same unit.
	private long duration;

	public Song() {
	}

	/**
	 * Reads seven strings and then the long in exactly the order writeToParcel wrote them. Adding
	 * or moving a field means changing both methods together, or every later field is read from
	 * the wrong slot.
	 */
	private Song(Parcel in) {
		musicId = in.readString();
		parentId = in.readString();
		title = in.readString();
		singerName = in.readString();
		album = in.readString();
		image = in.readString();
		fileUrl = in.readString();
		duration = in.readLong();
	}

	public String getMusicId() {
		return musicId;
	}

	public void setMusicId(String musicId) {
		this.musicId = musicId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(musicId);
		dest.writeString(parentId);
		dest.writeString(title);
		dest.writeString(singerName);
		dest.writeString(album);
		dest.writeString(image);
		dest.writeString(fileUrl);
		dest.writeLong(duration);
	}

	/**
	 * The binder code generated from the AIDL interface calls this to rebuild Song arguments and
	 * return values.
	 */
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		@Override
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}

		@Override
		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
