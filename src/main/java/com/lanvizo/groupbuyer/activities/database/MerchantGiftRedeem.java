/*
 * Holds one redemption row. writeToParcel writes the creation time and then the four ints, and the
 * Parcel constructor that CREATOR calls reads them back in the same order. The two methods must
 * change together, or the fields shift.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One redemption of a merchant gift by a user, as stored in MerchantGiftRedeemTable. The stamps the
 * gift required are filled in only when a query joins them from the gift.
 */
public class MerchantGiftRedeem implements Parcelable {

	private String _creationTime = "";
	private int _id;
	private int _giftId;
	private int _userId;
	/**
	 * Stays 0 unless a joined query sets it, so a 0 here can also mean it was never loaded.
	 */
	private int _stampRequired;

	public MerchantGiftRedeem() {
	}

	public MerchantGiftRedeem(Parcel parcel) {
		readFromParcel(parcel);
	}

	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		this._creationTime = creationTime;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getGiftId() {
		return _giftId;
	}

	public void setGiftId(int giftId) {
		this._giftId = giftId;
	}

	public int getUserId() {
		return _userId;
	}

	public void setUserId(int userId) {
		this._userId = userId;
	}

	public int getStampRequired() {
		return _stampRequired;
	}

	public void setStampRequired(int stampRequired) {
		this._stampRequired = stampRequired;
	}

	// For Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// One string followed by four ints; readFromParcel must read the same types in the same
		// sequence.
		dest.writeString(_creationTime);
		dest.writeInt(_id);
		dest.writeInt(_giftId);
		dest.writeInt(_userId);
		dest.writeInt(_stampRequired);
	}

	/**
	 * Uses the setters, so the fields are filled exactly as they would be when set by hand.
	 */
	private void readFromParcel(Parcel in) {
		setCreationTime(in.readString());
		setId(in.readInt());
		setGiftId(in.readInt());
		setUserId(in.readInt());
		setStampRequired(in.readInt());
	}

	/**
	 * Lets a Bundle or Parcel rebuild a redemption, or an array of them, from its bytes.
	 */
	public static final Parcelable.Creator<MerchantGiftRedeem> CREATOR = new Parcelable.Creator<MerchantGiftRedeem>() {
		public MerchantGiftRedeem createFromParcel(Parcel in) {
			return new MerchantGiftRedeem(in);
		}

		public MerchantGiftRedeem[] newArray(int size) {
			return new MerchantGiftRedeem[size];
		}
	};
}
