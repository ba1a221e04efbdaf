package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

/**
 * Data for one location notification. Message holds language-message pairs as a JSON string, read
 * through getMessage(lang).
 */
public class LocationNotification {
	// Creation time
	private String _creationTime;
	
	// Update time
	private String _updateTime;
	
	// ID
	private int _id;
	
	// Shop ID
	private int _shopId;
	
	// Start date
	private String _startDate;
	
	// End date
	private String _endDate;
	
	// Start time
	private String _startTime;
	
	// End time
	private String _endTime;
	
	// Message
	// Json format in String
	// Language - message pairs
	private String _message;
	
	// Deal ID
	private int _dealId;
	
	// URL
	private String _url;
	
	// Quota
	private int _quota;
	
	// Is active
	private boolean _active;

	// Gender
	private int _gender;
	
	// Age group
	private int _ageGroup;
	
	// Image file name
	private String _imageFile;
	
	// Constructor
	public LocationNotification() {
		// String fields start as empty strings rather than null, so their getters return "" until
		// set. Int fields start at 0 and active starts false.
		_creationTime = "";
		_updateTime = "";
		_startDate = "";
		_endDate = "";
		_startTime = "";
		_endTime = "";
		_message = "";
		_url = "";
		_imageFile = "";
	}

	// Getters and setters
	// Creation time
	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		this._creationTime = creationTime;
	} 

	// Update time
	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}
	
	// ID
	public int getId() {
		return _id;
	}

	public void setId(int locationNotificationId) {
		this._id = locationNotificationId;
	}

	// Shop ID
	public int getShopId() {
		return _shopId;
	}

	public void setShopId(int shopId) {
		this._shopId = shopId;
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

	// Start time
	public String getStartTime() {
		return _startTime;
	}

	public void setStartTime(String startTime) {
		this._startTime = startTime;
	}

	// End time
	public String getEndTime() {
		return _endTime;
	}

	public void setEndTime(String endTime) {
		this._endTime = endTime;
	}

	// Message
	public String getMessage() {
		return _message;
	}

	public void setMessage(String message) {
		this._message = message;
	}
	
	// Deal ID
	public int getDealId() {
		return _dealId;
	}
	
	public void setDealId(int dealId) {
		this._dealId = dealId;
	}

	// URL
	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		this._url = url;
	}
	
	// Quota 
	public int getQuota() {
		return _quota;
	}

	public void setQuota(int quota) {
		this._quota = quota;
	}

	// Is active
	public boolean isActive() {
		return _active;
	}

	/**
	 * Gives 1 for true and 0 for false, the integer form kept in the active column.
	 */
	public int isActiveIntValue() {
		return _active? 1 : 0; 
	}
	
	public void setActive(boolean isActive) {
		this._active = isActive;
	}
	
	/**
	 * Only exactly 1 sets active. Any other value, such as 0, 2 or -1, gives false.
	 */
	public void setActive(int isActive) {
		this._active = (isActive == 1);
	}
	
	// Gender
	public int getGender() {
		return _gender;
	}
	
	public void setGender(int gender) {
		this._gender = gender;
	}

	// Age group
	public int getAgeGroup() {
		return _ageGroup;
	}

	public void setAgeGroup(int ageGroup) {
		this._ageGroup = ageGroup;
	}
	
	// Image file name
	public String getImageFile() {
		return _imageFile;
	}

	public void setImageFile(String imageFile) {
		this._imageFile = imageFile;
	}

	// Get message on a specific language
	public String getMessage(String lang) {
		// Returns the entry for lang from the message JSON; the full JSON is still available from
		// getMessage().
		return JSONParser.getStringValueFromJSONString(_message, lang);
	}
}
