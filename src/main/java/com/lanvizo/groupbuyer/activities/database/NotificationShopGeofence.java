/*
 * Holds a NotificationShop together with an int notification id. The id stays 0 until
 * setNotificationId is called.
 */
package com.lanvizo.groupbuyer.activities.database;

public class NotificationShopGeofence {
	
	private NotificationShop _shop;
	private int _notificationId;
	
	public NotificationShop getShop() {
		return _shop;
	}
	
	public void setShop(NotificationShop shop) {
		this._shop = shop;
	}

	public int getNotificationId() {
		return _notificationId;
	}

	public void setNotificationId(int notificationId) {
		this._notificationId = notificationId;
	}
}
