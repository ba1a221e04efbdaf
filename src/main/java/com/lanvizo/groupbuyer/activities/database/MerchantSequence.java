/*
 * Plain holder that pairs a record id with a merchant id and a display order; it does no parsing
 * and stores nothing.
 */
package com.lanvizo.groupbuyer.activities.database;

public class MerchantSequence {
	private int _id;
	private int _merchantId;
	private int _displayOrder;
	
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

	public int getDisplayOrder() {
		return _displayOrder;
	}
	
	public void setDisplayOrder(int displayOrder) {
		_displayOrder = displayOrder;
	}
}
