/*
 * Holds a deal's descriptive texts together with its update time and integer id, and carries them
 * between Android components as a Parcel. writeToParcel and readFromParcel must handle the eight
 * values in one identical order, and CREATOR rebuilds instances through the Parcel constructor.
 * Each getter that takes a language passes the stored raw string and that language to
 * JSONParser.getStringValueFromJSONString, so one field can hold text for several languages while
 * the plain getters return the raw string untouched.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

/**
 * Parcelable form of a deal's description. Update time, id, topic, short topic, selling point,
 * description, rule and about cross the parcel.
 */
public class DealDescription implements Parcelable {
	
	public DealDescription() {
		
	}
	
	/**
	 * Used by CREATOR; the fields are filled in the order readFromParcel reads them, which must be
	 * the order writeToParcel wrote them.
	 */
	public DealDescription(Parcel parcel) {
		this.readFromParcel(parcel);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match readFromParcel exactly: moving or adding one value
		// without changing both shifts every later value into the wrong field, and a string read
		// where the int was written breaks the id.
		dest.writeString(_updateTime);
		dest.writeInt(_id);
		dest.writeString(_topic);
		dest.writeString(_shortTopic);
		dest.writeString(_sellingPoint);
		dest.writeString(_description);
		dest.writeString(_rule);
		dest.writeString(_about);
	}
	
	/**
	 * Values go through the public setters, so a null string in the parcel replaces the "" default
	 * with null.
	 */
	private void readFromParcel(Parcel in) {
		setUpdateTime(in.readString());
		setId(in.readInt());
		setTopic(in.readString());
		setShortTopic(in.readString());
		setSellingPoint(in.readString());
		setDescription(in.readString());
		setRule(in.readString());
		setAbout(in.readString());
	}
	
	/**
	 * Android's Parcelable contract looks up this static CREATOR field to unparcel DealDescription
	 * objects and arrays.
	 */
	public static final Parcelable.Creator<DealDescription>CREATOR = new Parcelable.Creator<DealDescription>() {
		@Override
		public DealDescription createFromParcel(Parcel source) {
			return new DealDescription(source);
		}
		
		@Override
		public DealDescription[] newArray(int size) {
			return new DealDescription[size];
		}
	};
	
	private String _updateTime = "";
	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String _updateTime) {
		this._updateTime = _updateTime;
	}
	
	private int _id;
	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}
	
	private String _topic = "";
	public String getTopic() {
		return _topic;
	}

	public void setTopic(String _topic) {
		this._topic = _topic;
	}
	
	private String _shortTopic = "";
	public String getShortTopic() {
		return _shortTopic;
	}

	public void setShortTopic(String _shortTopic) {
		this._shortTopic = _shortTopic;
	}
	
	private String _sellingPoint = "";
	public String getSellingPoint() {
		return _sellingPoint;
	}

	public void setSellingPoint(String _sellingPoint) {
		this._sellingPoint = _sellingPoint;
	}
	
	private String _description = "";
	public String getDescription() {
		return _description;
	}

	public void setDescription(String _description) {
		this._description = _description;
	}
	
	private String _rule = "";
	public String getRule() {
		return _rule;
	}

	public void setRule(String _rule) {
		this._rule = _rule;
	}
	
	private String _about = "";
	public String getAbout() {
		return _about;
	}

	public void setAbout(String _about) {
		this._about = _about;
	}
	
	/**
	 * Returns the language-specific part that JSONParser extracts from the raw topic string; the
	 * sibling language getters below work the same way on their own fields.
	 */
	public String getTopic(String language) {
		return JSONParser.getStringValueFromJSONString(_topic, language);
	}
	
	public String getShortTopic(String language) {
		return JSONParser.getStringValueFromJSONString(_shortTopic, language);
	}
	
	public String getSellingPoint(String language) {
		return JSONParser.getStringValueFromJSONString(_sellingPoint, language);
	}
	
	public String getDescription(String language) {
		return JSONParser.getStringValueFromJSONString(_description, language);
	}
	
	public String getRule(String language) {
		return JSONParser.getStringValueFromJSONString(_rule, language);
	}
	
	public String getAbout(String language) {
		return JSONParser.getStringValueFromJSONString(_about, language);
	}

}
