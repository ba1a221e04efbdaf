/*
 * Holds the summary of one deal for a nearby list: ID, company, short topic, thumbnail, three
 * price fields, purchase count, coordinates and a distance. Plain getters and setters fill it.
 * getDealPrice chooses which price to show, and getShortTopic(language) filters the topic text
 * through JSONParser.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealNearBy {
	private int _id;
	private String _companyName = "";
    private String _shortTopic = "";
    private String _thumbnail = "";
    private double _price;
    private double _finalPrice;
    private double _displayPrice;
    private int _totalPurchased;
    private double _latitude;
    private double _longitude;
    /**
     * Set by callers through setDistance; this class never computes it from the latitude and
     * longitude fields.
     */
    private double _distance;

	public int getId() {
		return _id;
	}
	public void setId(int id) {
		this._id = id;
	}
	public String getCompanyName() {
		return _companyName;
	}
	public void setCompanyName(String companyName) {
		this._companyName = companyName;
	}
	public String getShortTopic() {
		return _shortTopic;
	}
	public void setShortTopic(String shortTopic) {
		this._shortTopic = shortTopic;
	}
	public String getThumbnail() {
		return _thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		this._thumbnail = thumbnail;
	}
	public double getPrice() {
		return _price;
	}
	public void setPrice(double price) {
		this._price = price;
	}
	public double getFinalPrice() {
		return _finalPrice;
	}
	public void setFinalPrice(double finalPrice) {
		this._finalPrice = finalPrice;
	}
	public double getDisplayPrice() {
		return _displayPrice;
	}
	public void setDisplayPrice(double displayPrice) {
		this._displayPrice = displayPrice;
	}
	public int getTotalPurchased() {
		return _totalPurchased;
	}
	public void setTotalPurchased(int totalPurchased) {
		this._totalPurchased = totalPurchased;
	}
	public double getLatitude() {
		return _latitude;
	}
	public void setLatitude(double latitude) {
		this._latitude = latitude;
	}
	public double getLongitude() {
		return _longitude;
	}
	public void setLongitude(double longitude) {
		this._longitude = longitude;
	}
	public double getDistance() {
		return _distance;
	}
	public void setDistance(double distance) {
		this._distance = distance;
	}
	
	/**
	 * Passes the raw _shortTopic and the language to JSONParser.getStringValueFromJSONString;
	 * getShortTopic() returns the unfiltered text.
	 */
	public String getShortTopic(String language) {
    	return JSONParser.getStringValueFromJSONString(_shortTopic, language);
    }
	
	/**
	 * Uses the display price only when it is above zero, otherwise the final price. Example:
	 * display 0 and final 88 gives 88, display 120 gives 120, and a negative display price also
	 * falls back to the final price.
	 */
	public double getDealPrice() {
		return _displayPrice > 0 ? _displayPrice : _finalPrice;
	}
	
}
