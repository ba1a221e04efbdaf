/*
 * Carries a merchant's id, the merchant's name text and a stamp count. The name starts as empty
 * text.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class ExpireStampInfo {
	private int _merchantId;
	private String _merchantName;
	private int _stampCount;
	
	public ExpireStampInfo() {
		_merchantName = "";
	}
	
	public int getMerchantId() {
		return _merchantId;
	}
	
	public void setMerchantId(int merchantId) {
		_merchantId = merchantId;
	}
	
	public String getMerchantName() {
		return _merchantName;
	}
	
	public void setMerchantName(String merchantName) {
		_merchantName = merchantName;
	}
	
	public int getStampCount() {
		return _stampCount;
	}
	
	public void setStampCount(int stampCount) {
		_stampCount = stampCount;
	}

	/**
	 * Resolves the merchant name for the given language through JSONParser. getMerchantName()
	 * returns the unresolved text.
	 */
	public String getMerhcantName(String lang) {
		return JSONParser.getStringValueFromJSONString(_merchantName, lang);
	}
}
