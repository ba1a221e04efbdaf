/*
 * Holds one e-coupon: creation and update times, merchant id, validity dates, title, description,
 * terms, image reference and an active flag. Text fields start empty rather than null. The flag
 * has both boolean and 0/1 accessors, so it can move to and from the TINYINT(1) active column
 * declared in ECouponTable. The getters that take a language run the stored text through
 * JSONParser, and the terms are then split into an array.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class ECoupon {
	private String _creationTime;
	private String _updateTime;
	private int _id;
	private int _merchantId;
	private String _startDate;
	private String _endDate;
	private String _title;
	private String _description;
	private String _tnc;
	private String _image;	
	private boolean _active;
	
	public ECoupon() {
		_creationTime = "";
		_updateTime = "";
		_startDate = "";
		_endDate = "";
		_title = "";
		_description = "";
		_tnc = "";
		_image = "";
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

	public int getMerchantId() {
		return _merchantId;
	}

	public void setMerchantId(int merchantId) {
		_merchantId = merchantId;
	}

	public String getStartDate() {
		return _startDate;
	}

	public void setStartDate(String startDate) {
		_startDate = startDate;
	}

	public String getEndDate() {
		return _endDate;
	}

	public void setEndDate(String endDate) {
		_endDate = endDate;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getTnc() {
		return _tnc;
	}

	public void setTnc(String tnc) {
		_tnc = tnc;
	}

	public String getImage() {
		return _image;
	}

	public void setImage(String image) {
		_image = image;
	}

	public boolean isActive() {
		return _active;
	}
	
	/**
	 * Encodes the flag as 1 or 0 for storage, and setActive(int) reverses it.
	 */
	public int isActiveIntValue() {
		return _active ? 1 : 0;
	}

	public void setActive(boolean active) {
		_active = active;
	}
	
	/**
	 * Only exactly 1 counts as active, so 0, 2 or -1 all give false.
	 */
	public void setActive(int active) {
		_active = (active == 1);
	}	
	
	public String getTitle(String lang) {
		return JSONParser.getStringValueFromJSONString(_title, lang);
	}
	
	public String getDescription(String lang) {
		return JSONParser.getStringValueFromJSONString(_description, lang);
	}
	
	/**
	 * Works in two steps: the terms text is first resolved for the language, then
	 * JSONParser.toStringArray turns the result into separate entries.
	 */
	public String[] getTnc(String lang) {
		String tncString = JSONParser.getStringValueFromJSONString(_tnc, lang);
		String[] tncArray = JSONParser.toStringArray(tncString);
		return tncArray;
	}
}
