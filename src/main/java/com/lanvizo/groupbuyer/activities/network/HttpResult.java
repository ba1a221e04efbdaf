/*
 * Holds the HTTP status code and raw response body returned by HttpTask.connect; the download
 * tasks read only the body and treat null as nothing received.
 */
package com.lanvizo.groupbuyer.activities.network;

public class HttpResult {
	
	private int    _responseCode;
	private byte[] _responseData;
	
	public HttpResult(int responseCode, byte[] responseData) {
		_responseCode = responseCode;
		_responseData = responseData;
	}
	
	public int getResponseCode() {
		return _responseCode;
	}
	
	public void setResponseCode(int responseCode) {
		_responseCode = responseCode;
	}
	
	public byte[] getResponseData() {
		return _responseData;
	}
	
	public void setResponseData(byte[] responseData) {
		_responseData = responseData;
	}
	
}
