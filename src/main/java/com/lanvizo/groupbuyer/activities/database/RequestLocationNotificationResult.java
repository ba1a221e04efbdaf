package com.lanvizo.groupbuyer.activities.database;

public class RequestLocationNotificationResult {
	private boolean _success;
	private boolean _showPopup;
	private LocationNotificationRequest _request;
	public static final String KEY_SUCCESS = "success"; 
	public static final String KEY_SHOW_POPUP = "show_popup"; 
	public static final String KEY_RECORD = "record";
	
	public boolean isSuccess() {
		return _success;
	}
	/**
	 * SQLite does not have a Boolean data type. 
	 * Use this function to save true as 1 into the DB.
	 */
	public int isSuccessIntValue() {
		return _success ? 1 : 0;
	}
	public void setSuccess(boolean success) {
		this._success = success;
	}
	/**
	 * SQLite does not have a Boolean data type. 
	 * Use this function to fetch 1 from the DB.
	 */
	public void setSuccess(int success) {
		// Only exactly 1 reads as true; 0, negatives and any other stored value give false.
		if (success == 1)
			this._success = true;
		else
			this._success = false;
	}
	
	public boolean isShowPopup() {
		return _showPopup;
	}
	/**
	 * Writes the flag as 1/0, the form setShowPopup(int) reads back.
	 */
	public int isShowPopupIntValue() {
		return _showPopup ? 1 : 0;
	}
	public void setShowPopup(boolean showPopup) {
		this._showPopup = showPopup;
	}

	/**
	 * Same rule as setSuccess(int): only 1 gives true.
	 */
	public void setShowPopup(int showPopup) {
		if (showPopup == 1)
			this._showPopup = true;
		else
			this._showPopup = false;
	}

	public LocationNotificationRequest getRequest() {
		return _request;
	}
	public void setRequest(LocationNotificationRequest request) {
		this._request = request;
	}
}
