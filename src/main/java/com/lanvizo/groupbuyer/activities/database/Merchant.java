/*
 * Holds one merchant record as plain fields; name, description, address, district and category
 * keep their raw JSON text, and the language-code getters pass that text and a code to JSONParser
 * to pull out one value. A Merchant travels between Android components as a Parcelable:
 * writeToParcel emits the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, calls readFromParcel to consume them in that same order. matchOptions filters a
 * merchant by substring tests on the raw category and district text.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class Merchant implements Parcelable {

    /**
     * String fields start as "" rather than null, so getters and matchOptions see empty text on a
     * new Merchant until a setter replaces it.
     */
    private String _creationTime = "";
    private String _updateTime = "";
    private int _id;
    private String _name = "";
    private String _description = ""; // JSON string
    private String _address = ""; // JSON string
    private double _latitude;
    private double _longitude;
    private String _phone = "";
    private String _email = "";
    private String _iconImg = "";
    private String _coverImg = "";
    private String _descImg = ""; // a JSON string array
    private String _district = ""; // JSON string
    private String _category = ""; // JSON string
    private boolean _active;

    // doesn't write related merchant store to parcel
    private MerchantStore _store;

    public Merchant() {
    }

    /**
     * Rebuilds a Merchant from a parcel written by writeToParcel; the store is not restored, so
     * getStore() returns null on the result.
     */
    public Merchant(Parcel parcel) {
        readFromParcel(parcel);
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

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getAddress() {
        return _address;
    }

    public void setAddress(String address) {
        this._address = address;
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

    public String getPhone() {
        return _phone;
    }

    public void setPhone(String phone) {
        this._phone = phone;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public String getIconImg() {
        return _iconImg;
    }

    public void setIconImg(String iconImg) {
        this._iconImg = iconImg;
    }

    public String getCoverImg() {
        return _coverImg;
    }

    public void setCoverImg(String coverImg) {
        this._coverImg = coverImg;
    }

    public String getDescImg() {
        return _descImg;
    }

    public void setDescImg(String descImg) {
        this._descImg = descImg;
    }

    public String getDistrict() {
        return _district;
    }

    public void setDistrict(String district) {
        this._district = district;
    }

    public String getCategory() {
        return _category;
    }

    public void setCategory(String category) {
        _category = category;
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * Converts the flag to 1 or 0, the form writeToParcel stores and setActive(int) reads back, so
     * true round-trips as 1 and then true again.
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

    public MerchantStore getStore() {
        return _store;
    }

    public void setStore(MerchantStore store) {
        _store = store;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format: readFromParcel must read the same types in the
        // same sequence. Adding, removing or moving a field without the matching change there
        // shifts every later read; for example, swapping _phone and _email here would silently
        // exchange their values, since both are strings.
        dest.writeString(_creationTime);
        dest.writeString(_updateTime);
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeString(_description);
        dest.writeString(_address);
        dest.writeDouble(_latitude);
        dest.writeDouble(_longitude);
        dest.writeString(_phone);
        dest.writeString(_email);
        dest.writeString(_iconImg);
        dest.writeString(_coverImg);
        dest.writeString(_descImg);
        dest.writeString(_district);
        dest.writeString(_category);
        dest.writeInt(isActiveIntValue());

    }

    /**
     * Mirrors writeToParcel step for step; going through the setters lets setActive(int) turn the
     * stored 1 or 0 back into a boolean.
     */
    private void readFromParcel(Parcel in) {
        setCreationTime(in.readString());
        setUpdateTime(in.readString());
        setId(in.readInt());
        setName(in.readString());
        setDescription(in.readString());
        setAddress(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setPhone(in.readString());
        setEmail(in.readString());
        setIconImg(in.readString());
        setCoverImg(in.readString());
        setDescImg(in.readString());
        setDistrict(in.readString());
        setCategory(in.readString());
        setActive(in.readInt());
    }

    /**
     * Android looks up this public static field by name when unparcelling a Merchant; newArray
     * lets it allocate typed Merchant arrays read from a parcel.
     */
    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    /**
     * Each language-code getter hands the stored JSON text and the code to
     * JSONParser.getStringValueFromJSONString and returns its result unchanged, so the outcome for
     * a missing code or malformed text is decided there.
     */
    public String getName(String languageCode) {
        String actualName = JSONParser.getStringValueFromJSONString(_name, languageCode);
        return actualName;
    }

    public String getDescription(String languageCode) {
        String actualDescription = JSONParser.getStringValueFromJSONString(_description, languageCode);
        return actualDescription;
    }

    public String getAddress(String languageCode) {
        String actualAddress = JSONParser.getStringValueFromJSONString(_address, languageCode);
        return actualAddress;
    }

    public String getDistrict(String languageCode) {
        String actualDistrict = JSONParser.getStringValueFromJSONString(_district, languageCode);
        return actualDistrict;
    }

    public String getCategory(String languageCode) {
        String actualCategory = JSONParser.getStringValueFromJSONString(_category, languageCode);
        return actualCategory;
    }

    /**
     * JSONParser.toStringArray turns the stored array text into a String[]; the result for empty
     * or malformed text depends on that method.
     */
    public String[] getDescImgArray() {
        String[] descImgArray = JSONParser.toStringArray(_descImg);
        return descImgArray;
    }

    /**
     * Determine whether this merchant match the filters
     */
    public boolean matchOptions(String filterCategories, String filterDistricts) {
        // Both flags start true, so a null or empty filter imposes no condition;
        // matchOptions(null, null) returns true.
        boolean matchCategory = true;
        boolean matchDistrict = true;

        // The test is a plain substring search over the raw JSON text, not over a parsed value. A
        // filter of "food" matches any category text containing those four characters anywhere,
        // including inside a key or another language's entry.
        if (filterCategories!=null && filterCategories.length()>0) {
            matchCategory = _category.contains(filterCategories);
        }
        if (filterDistricts!=null && filterDistricts.length()>0) {
            // Uses the merchant's own district, so a Merchant rebuilt from a Parcel without a
            // store can still be filtered.
            matchDistrict = _district.contains(filterDistricts);
        }

        return (matchCategory && matchDistrict);
    }

}
