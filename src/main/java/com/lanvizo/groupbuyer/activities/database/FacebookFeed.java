/*
 * Represents one social feed post and passes it between Android components as a Parcelable. It
 * holds the post's id, type, link, message, picture, timestamps, like and comment counts, and
 * whether the user liked it. String fields start empty, so a fresh object holds no null strings.
 * writeToParcel and readFromParcel move the ten values in the same order; the liked flag is sent
 * as 1 or 0 and decoded by setLiked(int). adjustLikeCount and increaseCommentCount update the
 * counts locally and return the new value.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookFeed implements Parcelable {
	private String _id;
	private String _type;
	private String _link;
	private String _message;
	private String _picture;
	private String _createdTime;
	private String _updatedTime;
	private int _likeCount;
	private int _commentCount;
	private boolean _isLiked;
	
	public FacebookFeed() {
		_id = "";
		_type = "";
		_link = "";
		_message = "";
		_picture = "";
		_createdTime = "";
		_updatedTime = "";
	}
	
	public FacebookFeed(Parcel parcel) {
		// Runs the default constructor first so that every field starts from a known value before
		// the Parcel is read.
		this();
		readFromParcel(parcel);
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getLink() {
		return _link;
	}

	public void setLink(String link) {
		_link = link;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		_message = message;
	}

	public String getPicture() {
		return _picture;
	}

	public void setPicture(String picture) {
		_picture = picture;
	}

	public String getCreatedTime() {
		return _createdTime;
	}

	public void setCreatedTime(String createdTime) {
		_createdTime = createdTime;
	}

	public String getUpdatedTime() {
		return _updatedTime;
	}

	public void setUpdatedTime(String updatedTime) {
		_updatedTime = updatedTime;
	}

	public int getLikeCount() {
		return _likeCount;
	}

	public void setLikeCount(int likeCount) {
		_likeCount = likeCount;
	}

	public int getCommentCount() {
		return _commentCount;
	}

	public void setCommentCount(int commentCount) {
		_commentCount = commentCount;
	}

	public boolean isLiked() {
		return _isLiked;
	}
	
	public void setLiked(boolean isLiked) {
		_isLiked = isLiked;
	}
	
	/**
	 * Used when the parceled flag is read back, and only 1 means liked.
	 */
	public void setLiked(int isLiked) {
		_isLiked = (isLiked == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(_type);
		dest.writeString(_link);
		dest.writeString(_message);
		dest.writeString(_picture);
		dest.writeString(_createdTime);
		dest.writeString(_updatedTime);
		dest.writeInt(_likeCount);
		dest.writeInt(_commentCount);
		dest.writeInt(_isLiked ? 1 : 0);
	}
	
	private void readFromParcel(Parcel in) {
		setId(in.readString());
		setType(in.readString());
		setLink(in.readString());
		setMessage(in.readString());
		setPicture(in.readString());
		setCreatedTime(in.readString());
		setUpdatedTime(in.readString());
		setLikeCount(in.readInt());
		setCommentCount(in.readInt());
		setLiked(in.readInt());
	}

	public static final Parcelable.Creator<FacebookFeed> CREATOR = new Parcelable.Creator<FacebookFeed>() {
		public FacebookFeed createFromParcel(Parcel in) {
			return new FacebookFeed(in);
		}

		public FacebookFeed[] newArray(int size) {
			return new FacebookFeed[size];
		}
	};
	
	/**
	 * Sets the liked state and moves the count by exactly one on each call. From 5 likes, true
	 * returns 6 and false returns 4.
	 */
	public int adjustLikeCount(boolean userLike) {
		_isLiked = userLike;
		_likeCount += (_isLiked ? 1 : -1); 
		return _likeCount;
	}
	
	/**
	 * Adds delta as given, so a negative delta lowers the count. Returns the new total.
	 */
	public int increaseCommentCount(int delta) {
		_commentCount += delta;
		return _commentCount;
	}
}
