package com.lanvizo.groupbuyer.activities.network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the BZ action results: the error the server sent, or null on success. A result is handed
 * on in an Intent only on success, so the error is not written to a Parcel; it travels as its own
 * extra.
 */
public class ApiResult implements Parcelable {
	
	private ApiError _error;
	
	public ApiResult() {
	}
	
	public ApiResult(Parcel parcel) {
	}
	
	public ApiError getError() {
		return _error;
	}
	
	public void setError(ApiError error) {
		_error = error;
	}
	
	// Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
