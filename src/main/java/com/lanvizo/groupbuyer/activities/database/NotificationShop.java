/*
 * Holds one shop row and is filled through its setters. GeofenceTransitionsIntentService reads the
 * coordinates and radius to decide whether the user is inside the shop's area. The active flag is
 * exchanged as an int, where 1 means active.
 */
package com.lanvizo.groupbuyer.activities.database;

/**
 * A shop that location notifications belong to, as stored in NotificationShopTable. The radius is in
 * metres.
 */
public class NotificationShop {

	private String _creationTime = "";
	private String _updateTime = "";
	private int _id;
	/**
	 * The station this shop is listed under.
	 */
	private int _stationId;
	private String _name = "";
	private String _location = "";
	private double _latitude;
	private double _longitude;
	private float _radius;
	private boolean _active;

	public String getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(String creationTime) {
		this._creationTime = creationTime;
	}

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getStationId() {
		return _stationId;
	}

	public void setStationId(int stationId) {
		this._stationId = stationId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public String getLocation() {
		return _location;
	}

	public void setLocation(String location) {
		this._location = location;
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

	/**
	 * Compared with Location.distanceBetween in metres; for example, a user 120 m away from a shop
	 * with radius 150 counts as inside it.
	 */
	public float getRadius() {
		return _radius;
	}

	public void setRadius(float radius) {
		this._radius = radius;
	}

	/**
	 * Returns 1 for active and 0 otherwise, matching what setActive accepts.
	 */
	public int isActiveIntValue() {
		return (_active ? 1 : 0);
	}

	public void setActive(int active) {
		// only 1 means true, any other value means false
		this._active = (active == 1);
	}
}
