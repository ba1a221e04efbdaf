/*
 * Holds one comment; every field is an empty string until set. writeToParcel writes the five
 * strings in a fixed order, and CREATOR rebuilds the object through the Parcel constructor, which
 * reads them back in that same order.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable comment on a Facebook feed entry: who wrote it, the text and when.
 */
public class FacebookComment implements Parcelable {
	private String _id = "";
	private String _fromId = "";
	private String _fromName = "";
	private String _message = "";
	private String _createdTime = "";

	public FacebookComment() {
	}

	public FacebookComment(Parcel parcel) {
		readFromParcel(parcel);
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getFromId() {
		return _fromId;
	}

	public void setFromId(String fromId) {
		this._fromId = fromId;
	}

	public String getFromName() {
		return _fromName;
	}

	public void setFromName(String fromName) {
		this._fromName = fromName;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		this._message = message;
	}

	public String getCreatedTime() {
		return _createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this._createdTime = createdTime;
	}

	// For Parcelable
	@Override
	public int describeContents() {
		// Only strings are written, with no file descriptors, so there are no special contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel exactly, or the fields would be read into the wrong
		// places.
		dest.writeString(_id);
		dest.writeString(_fromId);
		dest.writeString(_fromName);
		dest.writeString(_message);
		dest.writeString(_createdTime);
	}

	private void readFromParcel(Parcel in) {
		setId(in.readString());
		setFromId(in.readString());
		setFromName(in.readString());
		setMessage(in.readString());
		setCreatedTime(in.readString());
	}

	/**
	 * Parcel and Bundle use CREATOR to rebuild comments, singly or as typed arrays.
	 */
	public static final Parcelable.Creator<FacebookComment> CREATOR = new Parcelable.Creator<FacebookComment>() {
		public FacebookComment createFromParcel(Parcel in) {
			return new FacebookComment(in);
		}

		public FacebookComment[] newArray(int size) {
			return new FacebookComment[size];
		}
	};
}
