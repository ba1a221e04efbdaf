/*
 * Flattens one merchant and one of its stores into a single object. The first group of fields
 * belongs to the merchant; the store-prefixed group, together with address, district, coordinates
 * and phone, belongs to the store. The fields match MerchantDetailsView's columns, apart from the
 * sine and cosine ones, where each row pairs a merchant with one store. As with Merchant,
 * writeToParcel and readFromParcel share one field order, the language-code getters pass raw JSON
 * text to JSONParser, and matchOptions filters on the merchant's category and the store's
 * district.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class MerchantDetails implements Parcelable {

    private String _creationTime = "";
    private String _updateTime = "";
    private int _id;
    private String _name = "";
    private String _description = ""; // JSON string
    private String _email = "";
    private String _iconImg = "";
    private String _coverImg = "";
    /**
     * Holds the array text that getDescImgArray hands to JSONParser.toStringArray.
     */
    private String _descImg = "";
    private String _category = ""; // JSON string
    private boolean _active;

    /**
     * Store fields sit beside the merchant's rather than in a nested object, so one instance holds
     * both sets of timestamps and ids and two independent active flags; _storeActive may be false
     * while _active is true.
     */
    private String _storeCreationTime = "";
    private String _storeUpdateTime = "";
    private int _storeId;
    private String _storeName = ""; //JSON string
    /**
     * Address, district, coordinates and phone are the store's values, even though their getters
     * carry no store prefix.
     */
    private String _address = ""; //JSON string
    private String _district = ""; //JSON string
    private double _latitude;
    private double _longitude;
    private String _phone = "";
    private boolean _storeActive;

    public MerchantDetails() {
    }

    /**
     * Rebuilds the object, via CREATOR, from a parcel written by writeToParcel.
     */
    public MerchantDetails(Parcel parcel) {
        readFromParcel(parcel);
    }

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
        _description = description;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public String getIconImg() {
        return _iconImg;
    }

    public void setIconImg(String iconImg) {
        _iconImg = iconImg;
    }

    public String getCoverImg() {
        return _coverImg;
    }

    public void setCoverImg(String coverImg) {
        _coverImg = coverImg;
    }

    public String getDescImg() {
        return _descImg;
    }

    public void setDescImg(String descImg) {
        this._descImg = descImg;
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

    public String getStoreCreationTime() {
        return _storeCreationTime;
    }

    public void setStoreCreationTime(String storeCreationTime) {
        _storeCreationTime = storeCreationTime;
    }

    public String getStoreUpdateTime() {
        return _storeUpdateTime;
    }

    public void setStoreUpdateTime(String storeUpdateTime) {
        _storeUpdateTime = storeUpdateTime;
    }

    public int getStoreId() {
        return _storeId;
    }

    public void setStoreId(int storeId) {
        _storeId = storeId;
    }

    public String getStoreName() {
        return _storeName;
    }

    public void setStoreName(String storeName) {
        _storeName = storeName;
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
        this._district = district;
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

    public boolean isStoreActive() {
        return _storeActive;
    }

    /**
     * The store flag uses the same 1 or 0 encoding as the merchant flag and is written last in the
     * parcel.
     */
    public int isStoreActiveIntValue() {
        return (_storeActive ? 1 : 0);
    }

    public void setStoreActive(boolean active) {
        _storeActive = active;
    }

    public void setStoreActive(int active) {
        // only 1 means true, any other value means false
        _storeActive = (active==1);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares no file descriptors in the parcel; only strings, ints and doubles
        // are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Merchant fields go first, then store fields. The order differs from
        // Merchant.writeToParcel, so a parcel written by one class cannot be read by the other,
        // and any change here needs the identical change in readFromParcel.
        dest.writeString(_creationTime);
        dest.writeString(_updateTime);
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeString(_description);
        dest.writeString(_email);
        dest.writeString(_iconImg);
        dest.writeString(_coverImg);
        dest.writeString(_descImg);
        dest.writeString(_category);
        dest.writeInt(isActiveIntValue());
        dest.writeString(_storeCreationTime);
        dest.writeString(_storeUpdateTime);
        dest.writeInt(_storeId);
        dest.writeString(_storeName);
        dest.writeString(_address);
        dest.writeString(_district);
        dest.writeDouble(_latitude);
        dest.writeDouble(_longitude);
        dest.writeString(_phone);
        dest.writeInt(isStoreActiveIntValue());
    }

    /**
     * Must read the same types in the same order as writeToParcel. The store group starts with the
     * string that follows the merchant's active int, so one missing or extra read shifts every
     * store field.
     */
    private void readFromParcel(Parcel in) {
        setCreationTime(in.readString());
        setUpdateTime(in.readString());
        setId(in.readInt());
        setName(in.readString());
        setDescription(in.readString());
        setEmail(in.readString());
        setIconImg(in.readString());
        setCoverImg(in.readString());
        setDescImg(in.readString());
        setCategory(in.readString());
        setActive(in.readInt());

        setStoreCreationTime(in.readString());
        setStoreUpdateTime(in.readString());
        setStoreId(in.readInt());
        setStoreName(in.readString());
        setAddress(in.readString());
        setDistrict(in.readString());
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setPhone(in.readString());
        setStoreActive(in.readInt());
    }

    /**
     * Android looks up this public static field by name when unparcelling; newArray allocates
     * typed arrays read from a parcel.
     */
    public static final Creator<MerchantDetails> CREATOR = new Creator<MerchantDetails>() {
        @Override
        public MerchantDetails createFromParcel(Parcel in) {
            return new MerchantDetails(in);
        }

        @Override
        public MerchantDetails[] newArray(int size) {
            return new MerchantDetails[size];
        }
    };


    /**
     * Each language-code getter passes the stored JSON text and the code to
     * JSONParser.getStringValueFromJSONString and returns its result unchanged.
     */
    public String getName(String languageCode) {
        String actualName = JSONParser.getStringValueFromJSONString(_name, languageCode);
        return actualName;
    }

    public String getDescription(String languageCode) {
        String actualDescription = JSONParser.getStringValueFromJSONString(_description, languageCode);
        return actualDescription;
    }

    public String getCategory(String languageCode) {
        String actualCategory = JSONParser.getStringValueFromJSONString(_category, languageCode);
        return actualCategory;
    }

    public String[] getDescImgArray() {
        String[] descImgArray = JSONParser.toStringArray(_descImg);
        return descImgArray;
    }

    /**
     * The store name is kept as separate JSON text from the merchant name, so the two can resolve
     * to different strings for the same language code.
     */
    public String getStoreName(String languageCode) {
        String actualStoreName = JSONParser.getStringValueFromJSONString(_storeName, languageCode);
        return actualStoreName;
    }

    public String getAddress(String languageCode) {
        String actualAddress = JSONParser.getStringValueFromJSONString(_address, languageCode);
        return actualAddress;
    }

    public String getDistrict(String languageCode) {
        String actualDistrict = JSONParser.getStringValueFromJSONString(_district, languageCode);
        return actualDistrict;
    }

    /**
     * Determine whether this merchant match the filters
     */
    public boolean matchOptions(String filterCategories, String filterDistricts) {
        // Both flags start true, so a null or empty filter imposes no condition.
        boolean matchCategory = true;
        boolean matchDistrict = true;

        if (filterCategories!=null && filterCategories.length()>0) {
            // This is a substring search over raw JSON text, so a filter matches wherever its
            // characters occur, including inside keys or other languages' entries.
            matchCategory = _category.contains(filterCategories);
        }
        if (filterDistricts!=null && filterDistricts.length()>0) {
            // _district here is the store's district. Because each MerchantDetails holds one
            // store, the same merchant can pass the filter for one store and fail it for another.
            matchDistrict = _district.contains(filterDistricts);
        }

        return (matchCategory && matchDistrict);
    }

}
