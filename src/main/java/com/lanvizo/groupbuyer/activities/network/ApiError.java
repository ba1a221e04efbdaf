package com.lanvizo.groupbuyer.activities.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

/**
 * The error of a BZ call, {code, message}. The message is plain text or JSON text keyed by
 * language code.
 */
public class ApiError implements Parcelable {
	
	private int _code;
	private String _message;
	
	public ApiError() {
	}
	
	public ApiError(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	public void setCode(int code) {
		_code = code;
	}
	
	public void setMessage(String message) {
		_message = message;
	}
	
	/**
	 * A message held as JSON text gives its entry for the language code ("zh" or "en"); a plain
	 * message such as "Connection failed" is returned as it is.
	 */
	public String getMessage(String language) {
		if (_message != null && _message.trim().startsWith("{")) {
			return JSONParser.getStringValueFromJSONString(_message, language);
		}
		return _message;
	}
	
	// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_code);
		dest.writeString(_message);
	}
	
	private void readFromParcel(Parcel in) {
		setCode(in.readInt());
		setMessage(in.readString());
	}
	
	public static final Parcelable.Creator<ApiError> CREATOR = new Parcelable.Creator<ApiError>() {
		
		@Override
		public ApiError createFromParcel(Parcel in) {
			return new ApiError(in);
		}
		
		@Override
		public ApiError[] newArray(int size) {
			return new ApiError[size];
		}
		
	};
}
