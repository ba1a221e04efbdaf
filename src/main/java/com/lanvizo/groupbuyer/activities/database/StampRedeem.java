/*
 * Holds one stamp row. writeToParcel writes the two time strings and then the four ints, and the
 * Parcel constructor that CREATOR calls reads them back in the same order. Any new field has to be
 * added to both methods at the same position.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stamp of a user in a campaign, as stored in StampRedeemTable. Status 1 is an available stamp.
 */
public class StampRedeem implements Parcelable {

	private String _creationTime = "";
	private String _updateTime = "";
	private int _id;
	private int _campaignId;
	private int _userId;
	/**
	 * Defaults to 0, which is not the available status, so an unset stamp does not count as
	 * available.
	 */
	private int _status;

	public StampRedeem() {
	}

	public StampRedeem(Parcel parcel) {
		readFromParcel(parcel);
	}

	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		this._creationTime = creationTime;
	}

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getCampaignId() {
		return _campaignId;
	}

	public void setCampaignId(int campaignId) {
		this._campaignId = campaignId;
	}

	public int getUserId() {
		return _userId;
	}

	public void setUserId(int userId) {
		this._userId = userId;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		this._status = status;
	}

	// For Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Strings first, then ints; readFromParcel relies on exactly this type order.
		dest.writeString(_creationTime);
		dest.writeString(_updateTime);
		dest.writeInt(_id);
		dest.writeInt(_campaignId);
		dest.writeInt(_userId);
		dest.writeInt(_status);
	}

	/**
	 * Mirrors writeToParcel field for field; the setters leave the fields as given.
	 */
	private void readFromParcel(Parcel in) {
		setCreationTime(in.readString());
		setUpdateTime(in.readString());
		setId(in.readInt());
		setCampaignId(in.readInt());
		setUserId(in.readInt());
		setStatus(in.readInt());
	}

	/**
	 * Lets a Parcel or Bundle rebuild a stamp, or an array of stamps, from its bytes.
	 */
	public static final Parcelable.Creator<StampRedeem> CREATOR = new Parcelable.Creator<StampRedeem>() {
		public StampRedeem createFromParcel(Parcel in) {
			return new StampRedeem(in);
		}

		public StampRedeem[] newArray(int size) {
			return new StampRedeem[size];
		}
	};
}
