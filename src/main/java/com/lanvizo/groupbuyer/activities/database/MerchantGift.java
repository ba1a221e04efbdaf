/*
 * Holds one merchant gift record in plain fields and sends it between Android components as a
 * Parcelable. The parcel round trip works only because writeToParcel and readFromParcel handle the
 * same ten fields in the same order and with the same types. The active flag travels as the int 1
 * or 0. getName(lang) and getTnc(lang) pass the raw JSON strings, filled by the setters or the
 * parcel, to JSONParser to pick one language.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class MerchantGift implements Parcelable {

	private String _creationTime = "";
	private String _updateTime = "";
	private int _id;
	private int _campaignId;
	private String _name = "";
	private String _iconImg = "";
	private int _quantity;
	private int _stampRequired;
	/**
	 * Unlike the other string fields, this one has no empty-string default, so it stays null until
	 * it is set.
	 */
	private String _tnc;
	private boolean _active;

	public MerchantGift() {
	}

	public MerchantGift(Parcel parcel) {
		readFromParcel(parcel);
	}

	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		_creationTime = creationTime;
	}

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		_updateTime = updateTime;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public int getCampaignId() {
		return _campaignId;
	}

	public void setCampaignId(int campaignId) {
		_campaignId = campaignId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getIconImg() {
		return _iconImg;
	}

	public void setIconImg(String iconImg) {
		_iconImg = iconImg;
	}

	public int getQuantity() {
		return _quantity;
	}

	public void setQuantity(int quantity) {
		_quantity = quantity;
	}

	public int getStampRequired() {
		return _stampRequired;
	}

	public void setStampRequired(int stampRequired) {
		_stampRequired = stampRequired;
	}

	public String getTnc() {
		return _tnc;
	}

	public void setTnc(String tnc) {
		_tnc = tnc;
	}

	public boolean isActive() {
		return _active;
	}

	/**
	 * Int form of the flag, 1 for true and 0 for false, used for the parcel and the TINYINT(1)
	 * column.
	 */
	public int isActiveIntValue() {
		return (_active ? 1 : 0);
	}

	public void setActive(boolean active) {
		_active = active;
	}

	/**
	 * Only exactly 1 gives true, so 0, 2 and -1 all read as inactive.
	 */
	public void setActive(int active) {
		_active = (active == 1 ? true : false);
	}

	// For Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_creationTime);
		dest.writeString(_updateTime);
		dest.writeInt(_id);
		dest.writeInt(_campaignId);
		dest.writeString(_name);
		dest.writeString(_iconImg);
		dest.writeInt(_quantity);
		dest.writeInt(_stampRequired);
		dest.writeString(_tnc);
		dest.writeInt(isActiveIntValue());
	}

	/**
	 * Must mirror writeToParcel read for read. Swapping two reads of the same type, such as name
	 * and iconImg, would give no error but would put each value into the other field.
	 */
	private void readFromParcel(Parcel in) {
		setCreationTime(in.readString());
		setUpdateTime(in.readString());
		setId(in.readInt());
		setCampaignId(in.readInt());
		setName(in.readString());
		setIconImg(in.readString());
		setQuantity(in.readInt());
		setStampRequired(in.readInt());
		setTnc(in.readString());
		setActive(in.readInt());
	}

	public static final Parcelable.Creator<MerchantGift> CREATOR = new Parcelable.Creator<MerchantGift>() {
		public MerchantGift createFromParcel(Parcel in) {
			return new MerchantGift(in);
		}

		public MerchantGift[] newArray(int size) {
			return new MerchantGift[size];
		}
	};

	public String getName(String lang) {
		return JSONParser.getStringValueFromJSONString(_name, lang);
	}

	/**
	 * Works in two steps: pick the entry for lang from the JSON in _tnc, then split that entry
	 * into an array with JSONParser.toStringArray.
	 */
	public String[] getTnc(String lang) {
		String tncString = JSONParser.getStringValueFromJSONString(_tnc, lang);
		String[] tncArray = JSONParser.toStringArray(tncString);
		return tncArray;
	}
}
