/*
 * Plain holder for one deal sub-category row: its id, parent category code, own code, name text
 * and display order. Fields stay null or zero until they are set.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealSubCategory {
	private String _updateTime;
	private int _id;
	private String _categoryCode;
	private String _subCategoryCode;
	private String _name;
	private int _displayOrder;
	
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
	
	public String getCategoryCode() {
		return _categoryCode;
	}
	
	public void setCategoryCode(String categoryCode) {
		_categoryCode = categoryCode;
	}
	
	public String getSubCategoryCode() {
		return _subCategoryCode;
	}
	
	public void setSubCategoryCode(String subCategoryCode) {
		_subCategoryCode = subCategoryCode;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public int getDisplayOrder() {
		return _displayOrder;
	}
	
	public void setDisplayOrder(int displayOrder) {
		_displayOrder = displayOrder;
	}
		
	/**
	 * Hands the stored name and the language code to JSONParser.getStringValueFromJSONString. If
	 * setName was never called, _name is still null when it is passed.
	 */
	public String getName(String lang) {
		return JSONParser.getStringValueFromJSONString(_name, lang);
	}
}
