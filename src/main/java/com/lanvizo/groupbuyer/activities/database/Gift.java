package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

/**
 * Data for one gift row. Topic, address and terms are JSON strings keyed by language, read through
 * the overloads that take a language code.
 */
public class Gift {
	// JSON key
	public static final String KEY_GIFT_CATEGORY = "gift_category";
	
	// Gift ID
	private int _id;
	
	// Logo
	private String _logo;
	
	// Category code
	private String _categoryCode;
	
	// Topic
	private String _topic;
	
	// Start date
	private String _startDate;
	
	// End date
	private String _endDate;
	
	// Effective date
	private String _effectiveDate;
	
	// Price
	private double _price;
	
	// Exchange point
	private int _exchangePoint;
	
	// Total quantity
	private int _totalQty;
	
	// Total purchased quantity
	private int _totalPurchased;
	
	// Is hot sale
	private boolean _isHotSale;
	
	// Address
	private String _address;
	
	// Terms and conditions
	private String _terms;
	
	// Time post to server
	private String _postDate;
	
	// Update time
	private String _updateTime;

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	} 

	// Getters and setters
	// ID
	public int getId() {
		return _id;
	}

	public void setId(int giftId) {
		this._id = giftId;
	}

	// Logo
	public String getLogo() {
		return _logo;
	}

	public void setLogo(String logo) {
		this._logo = logo;
	}

	// Category ccode
	public String getCategoryCode() {
		return _categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this._categoryCode = categoryCode;
	}

	// Topic
	public String getTopic() {
		return _topic;
	}

	public void setTopic(String giftTopic) {
		this._topic = giftTopic;
	}

	// Start date
	public String getStartDate() {
		return _startDate;
	}

	public void setStartDate(String startDate) {
		this._startDate = startDate;
	}

	// End date
	public String getEndDate() {
		return _endDate;
	}

	public void setEndDate(String endDate) {
		this._endDate = endDate;
	}

	// Effective date
	public String getEffectiveDate() {
		return _effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this._effectiveDate = effectiveDate;
	}

	// Price
	public double getPrice() {
		return _price;
	}

	public void setPrice(double price) {
		this._price = price;
	}

	// Exchange point
	public int getExchangePoint() {
		return _exchangePoint;
	}

	public void setExchangePoint(int exchangePoint) {
		this._exchangePoint = exchangePoint;
	}

	// Total quantitiy
	public int getTotalQty() {
		return _totalQty;
	}

	public void setTotalQty(int totalQty) {
		this._totalQty = totalQty;
	}

	// Total purchased quantity
	public int getTotalPurchased() {
		return _totalPurchased;
	}

	public void setTotalPurchased(int totalPurchased) {
		this._totalPurchased = totalPurchased;
	}

	// Is hot sale
	public boolean isHotSale() {
		return _isHotSale;
	}

	/**
	 * Boolean overload; the String overload below is for the VARCHAR(1) value kept in the gift
	 * table.
	 */
	public void setHotSale(boolean isHotSale) {
		this._isHotSale = isHotSale;
	}

	// Is hot sale, set from string
	public void setHotSale(String isHotSale) {
		// Only "Y", in either case, sets true; any other value gives false. A null string throws
		// NullPointerException here.
		this._isHotSale = isHotSale.equalsIgnoreCase("Y");
	}
	
	// Address
	public String getAddress() {
		return _address;
	}

	public void setAddress(String address) {
		this._address = address;
	} 

	// Terms and conditions
	public String getTerms() {
		return _terms;
	}

	public void setTerms(String terms) {
		this._terms = terms;
	}
	
	// Post date
	public String getPostDate() {
		return _postDate;
	}

	public void setPostDate(String postDate) {
		this._postDate = postDate;
	}
	
	// Getter for topic on a specific language
	public String getTopic(String lang) {
		// Parses the stored JSON on each call and returns the entry for lang. The stored value is
		// not changed, so getTopic() still returns the whole JSON string.
		return JSONParser.getStringValueFromJSONString(_topic, lang);
	}
	
	// Getter for address on a specific language
	public String getAddress(String lang) {
		// Same lookup as getTopic(lang), on the address JSON.
		return JSONParser.getStringValueFromJSONString(_address, lang);
	}

	// Getter for terms and conditions on a specific language
	public String getTerms(String lang) {
		// Same lookup as getTopic(lang), on the terms JSON.
		return JSONParser.getStringValueFromJSONString(_terms, lang);
	}
}
