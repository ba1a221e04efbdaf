/*
 * Plain holder for an e-coupon notification record: its id, the merchant it belongs to and its
 * creation time, matching the columns of ECouponNotificationTable.
 */
package com.lanvizo.groupbuyer.activities.database;

public class ECouponNotification {
	private String _creationTime;
	private int _id;
	private int _merchantId;
	
	public String getCreationTime() {
		return _creationTime;
	}
	
	public void setCreationTime(String creationTime) {
		_creationTime = creationTime;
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
}
