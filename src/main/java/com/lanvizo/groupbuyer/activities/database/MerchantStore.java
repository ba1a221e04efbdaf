/*
 * Holds one store row and is filled through its setters. Text fields default to empty strings and
 * coordinates to 0.0 until set. The active flag is kept as a boolean but goes in and out as an
 * int, in line with an integer column in the table.
 */
package com.lanvizo.groupbuyer.activities.database;

/**
 * A store of a merchant (user_id is the merchant's id), as stored in MerchantStoreTable. Name,
 * address and district hold the text the server sends.
 */
public class MerchantStore {

    /**
     * Times are kept as plain strings; nothing here parses or compares them.
     */
    private String _creationTime = "";
    private String _updateTime = "";
    /**
     * The store's own id, as distinct from the merchant id in _userId.
     */
    private int _id;
    private int _userId; // id of the merchant that owns this store
    private String _name = "";
    private String _address = "";
    private String _district = "";
    /**
     * A store whose coordinates were never set reads as 0.0, 0.0 rather than as missing.
     */
    private double _latitude;
    private double _longitude;
    private String _phone = "";
    private boolean _active;

    public String getCreationTime() {
        return _creationTime;
    }

    public void setCreationTime(String creationTime) {
        _creationTime = creationTime;
    }

    public String getUpdateTime() {
        return _updateTime;
    }

    public void setUpdateTime(String updateTime) {
        _updateTime = updateTime;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public int getUserId() {
        return _userId;
    }

    public void setUserId(int userId) {
        _userId = userId;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getAddress() {
        return _address;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public String getDistrict() {
        return _district;
    }

    public void setDistrict(String district) {
        _district = district;
    }

    public double getLatitude() {
        return _latitude;
    }

    public void setLatitude(double latitude) {
        _latitude = latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public void setLongitude(double longitude) {
        _longitude = longitude;
    }

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) {
        _phone = phone;
    }

    /**
     * Gives 1 or 0 for storage. For example, after setActive(2) this returns 0, and after
     * setActive(1) it returns 1.
     */
    public int isActiveIntValue() {
        return (_active ? 1 : 0);
    }

    public void setActive(int active) {
        // only 1 means true, any other value means false
        _active = (active == 1);
    }
}
