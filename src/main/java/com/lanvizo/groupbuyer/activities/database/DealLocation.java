/*
 * Holds one location entry with its update time and display order. The location text can be read
 * raw or filtered through JSONParser.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealLocation {

	private String _updateTime = "";
	private String _location = "";
	private int _displayOrder;

	public String getUpdateTime() {
		return _updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	public String getLocation() {
		return _location;
	}
	public void setLocation(String location) {
		this._location = location;
	}

	public int getDisplayOrder() {
		return _displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this._displayOrder = displayOrder;
	}
	
	/**
	 * Hands the stored location text and the filter to JSONParser.getStringValueFromJSONString;
	 * getLocation() without arguments returns the unfiltered text.
	 */
	public String getLocation(String filter) {
		return JSONParser.getStringValueFromJSONString(this.getLocation(), filter);
	}

}
