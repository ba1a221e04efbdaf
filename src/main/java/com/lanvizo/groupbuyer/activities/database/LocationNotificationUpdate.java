package com.lanvizo.groupbuyer.activities.database;

import java.util.List;

/**
 * One update batch of shops, notifications and a time stamp. The KEY_ constants are the JSON keys
 * for those three parts.
 */
public class LocationNotificationUpdate {
	// JSON key for shop list
	public static final String KEY_SHOPS = "shops";
	
	// JSON key for notification list
	public static final String KEY_NOTIFICATIONS = "notifications";
	
	// JSON key for time stamp
	public static final String KEY_TIME_STAMP = "time_stamp";
	
	// Shop list
	private List<NotificationShop> _shopList;
	
	// Notification list
	private List<LocationNotification> _notificationList;
	
	// Time stamp
	private String _timeStamp;
	
	// Constructor
	public LocationNotificationUpdate() {
		// Only the time stamp gets a default. Both lists stay null until set, so check them before
		// iterating.
		_timeStamp = "";
	}

	// Getters and setters for shop list
	public List<NotificationShop> getShopList() {
		return _shopList;
	}

	public void setShopList(List<NotificationShop> shopList) {
		this._shopList = shopList;
	}
	
	// Getters and setters for notification list
	public List<LocationNotification> getNotificationList() {
		return _notificationList;
	}
	
	public void setNotificationList(List<LocationNotification> notificationList) {
		this._notificationList = notificationList;
	}

	// Getters and setters for time stamp
	public String getTimeStamp() {
		return _timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this._timeStamp = timeStamp;
	}
}
