package com.lanvizo.groupbuyer.activities.database;

/**
 * Links a request to a notification through its ID. Unlike LocationNotification it has no update
 * time, and its fields are not set in a constructor, so creation time is null until set.
 */
public class LocationNotificationRequest {
	// Creation time
	private String _creationTime;
	
	// ID
	private int _id;
	
	// Notification ID
	private int _notificationId;
	
	// No update time

	// Getters and setters	
	// Creation time
	public String getCreationTime() {
		return _creationTime;
	}
	
	public void setCreationTime(String creationTime) {
		this._creationTime = creationTime;
	}
	
	// ID
	public int getId() {
		return _id;
	}

	public void setId(int locationNotificationRequestId) {
		this._id = locationNotificationRequestId;
	}
	
	// Notification ID
	public int getNotificationId() {
		return _notificationId;
	}

	public void setNotificationId(int locationNotificationId) {
		this._notificationId = locationNotificationId;
	}
}
