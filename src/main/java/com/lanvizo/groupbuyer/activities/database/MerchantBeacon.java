/*
 * Carries one beacon row as plain fields: its identifiers (uuid, major and minor), a type code,
 * and the id of the merchant it belongs to. Unlike Merchant it is not Parcelable, and toString
 * joins the identifiers and merchant id into one line.
 */
package com.lanvizo.groupbuyer.activities.database;

/**
 * Beacon of a merchant
 */
public class MerchantBeacon {

    /**
     * Expected values of _type; setType accepts any int, so these constants are a convention
     * rather than a checked range.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_STAMP = 2;
    public static final int TYPE_ECOUPON = 3;

    private String _creationTime = "";
    private String _updateTime = "";
    private int _id;
    private String _name = "";
    private String _uuid = "";
    private int _major;
    private int _minor;
    private int _type;
    private int _merchantId; // id of the merchant that this beacon belongs to
    private boolean _active;

    public MerchantBeacon() {
    }

    /**
     * @return Beacon's identification string in the format:
     *     name {uuid} major-minor / Merchant: merchantId
     */
    @Override
    public String toString() {
        // For example, name "Door", uuid "u1", major 10, minor 3 and merchant 7 give "Door {u1}
        // 10-3 / Merchant: 7".
        String str = _name +" {"+ _uuid +"} "+ _major +"-"+ _minor + " / Merchant: "+_merchantId;
        return str;
    }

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

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getUuid() {
        return _uuid;
    }

    public void setUuid(String uuid) {
        this._uuid = uuid;
    }

    public int getMajor() {
        return _major;
    }

    public void setMajor(int major) {
        this._major = major;
    }

    public int getMinor() {
        return _minor;
    }

    public void setMinor(int minor) {
        this._minor = minor;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        this._type = type;
    }

    public int getMerchantId() {
        return _merchantId;
    }

    public void setMerchantId(int merchantId) {
        this._merchantId = merchantId;
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * Returns 1 or 0, the same encoding that setActive(int) reads back and that fits the TINYINT
     * active column in MerchantBeaconTable.
     */
    public int isActiveIntValue() {
        return (_active ? 1 : 0);
    }

    public void setActive(boolean active) {
        _active = active;
    }

    public void setActive(int active) {
        // only 1 means true, any other value means false
        _active = (active==1);
    }

}
