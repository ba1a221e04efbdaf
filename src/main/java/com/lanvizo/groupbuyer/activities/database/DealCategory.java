/*
 * Holds one deal category row. Its boolean flags have String setters that read the Y/N text stored
 * in DealCategoryTable's VARCHAR(1) columns, and getName(lang) passes the stored name text to
 * JSONParser with a language key.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealCategory {
	
	public static final String CODE_NEW = "new";
	/**
	 * A pattern with one %s slot; String.format with "5" would give "new_5".
	 */
	public static final String CODE_NEW_FORMAT = "new_%s";

	private String _updateTime="";
	private String _id="";
	private String _code="";
	private String _name="";
	private boolean _showSubCategory;
	private boolean _showLocation;
	private int _displayOrder;

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		this._code = code;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public boolean isShowSubCategory() {
		return _showSubCategory;
	}

	public void setShowSubCategory(boolean showSubCategory) {
		this._showSubCategory = showSubCategory;
	}
	
	/**
	 * True for "Y" or "y" only; "N", "" or any other text gives false, and null throws
	 * NullPointerException.
	 */
	public void setShowSubCategory(String showSubCategory) {
		this._showSubCategory = showSubCategory.equalsIgnoreCase("Y");
	}

	public boolean isShowLocation() {
		return _showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this._showLocation = showLocation;
	}
	
	/**
	 * Follows the same rule as setShowSubCategory(String).
	 */
	public void setShowLocation(String showLocation) {
		this._showLocation = showLocation.equalsIgnoreCase("Y");
	}

	public int getDisplayOrder() {
		return _displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this._displayOrder = displayOrder;
	}
	
	public String getName(String lang){
		return JSONParser.getStringValueFromJSONString(_name, lang);
	}

}
