/*
 * Holds one campaign row as plain fields that mirror the columns CampaignTable creates. It adds
 * int conversions for the active flag to match that table's TINYINT(1) column, and readers that
 * hand the stored title and terms text to JSONParser with a language key.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class Campaign {

	private String _creationTime = "";
	private String _updateTime = "";
	private int _id;
	private int _merchantId;
	private String _startDate = "";
	private String _endDate = "";
	private String _title = "";
	private String _tnc = "";
	private boolean _active;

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

	public int getMerchantId() {
		return _merchantId;
	}

	public void setMerchantId(int merchantId) {
		this._merchantId = merchantId;
	}

	public String getStartDate() {
		return _startDate;
	}

	public void setStartDate(String startDate) {
		this._startDate = startDate;
	}

	public String getEndDate() {
		return _endDate;
	}

	public void setEndDate(String endDate) {
		this._endDate = endDate;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public String getTnc() {
		return _tnc;
	}

	public void setTnc(String tnc) {
		this._tnc = tnc;
	}

	public boolean isActive() {
		return _active;
	}

	/**
	 * Gives 1 for true and 0 for false, the form written to the active column.
	 */
	public int isActiveIntValue() {
		return _active ? 1 : 0;
	}

	public void setActive(boolean active) {
		this._active = active;
	}

	/**
	 * Only exactly 1 sets true; 0, 2 or -1 all give false.
	 */
	public void setActive(int active) {
		this._active = active == 1 ? true : false;
	}

	public String getTitle(String lang){
		return JSONParser.getStringValueFromJSONString(_title, lang);
	}

	/**
	 * Works in two steps: JSONParser first pulls the text for lang out of the stored tnc string,
	 * then turns that text into an array. The plain getTnc() returns the raw stored string
	 * instead.
	 */
	public String[] getTnc(String lang){
		String tncString = JSONParser.getStringValueFromJSONString(_tnc, lang);
		String[] tncArray = JSONParser.toStringArray(tncString);
		return tncArray;
	}
	
}
