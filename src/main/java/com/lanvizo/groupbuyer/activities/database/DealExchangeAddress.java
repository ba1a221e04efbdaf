/*
 * Holds one exchange address for a deal (IDs, address text, short address, phone and map string)
 * and can be passed between Android components as a Parcelable. writeToParcel and readFromParcel
 * must use the same field order. The overloads that take a filter hand the stored text to
 * JSONParser to pick out one value.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealExchangeAddress implements Parcelable {
    /**
     * Not written to the parcel, so a copy rebuilt by CREATOR keeps the default "" here.
     */
    private String _updateTime = "";
    private int _dealId;
    private int _addressId;
    private String _address = "";
    private String _shortAddress = "";
    private String _phone = "";
    private String _googleMap = "";
    
    public String getUpdateTime() {
        return _updateTime;
    }
    public void setUpdateTime(String updateTime) {
        this._updateTime = updateTime;
    }
    
    public int getDealId() {
        return _dealId;
    }
    public void setDealId(int dealId) {
        this._dealId = dealId;
    }
    
    public int getAddressId() {
        return _addressId;
    }
    public void setAddressId(int addressId) {
        this._addressId = addressId;
    }
    
    public String getAddress() {
        return _address;
    }
    public void setAddress(String address) {
        this._address = address;
    }

    public String getShortAddress() {
        return _shortAddress;
    }
    public void setShortAddress(String distributionAddress) {
        this._shortAddress = distributionAddress;
    }
    
    public String getPhone() {
        return _phone;
    }
    public void setPhone(String phone) {
        this._phone = phone;
    }

    public String getGoogleMap() {
        return _googleMap;
    }
    public void setGoogleMap(String googleMap) {
        this._googleMap = googleMap;
    }
    
    public static final String KEY_EXCHANGE_ADDRESS = "exchange_address";
    public static final String KEY_COUPON_ADDRESS = "address";
    public DealExchangeAddress() {
    }
    
    public int describeContents() {
        return 0;
    }

    /**
     * Writes two ints then four strings; readFromParcel must read them in this exact order and
     * with the same types, or the fields shift.
     */
    public void writeToParcel(Parcel outParcel, int flags) {
        outParcel.writeInt(_dealId);
        outParcel.writeInt(_addressId);
        outParcel.writeString(_address);
        outParcel.writeString(_shortAddress);
        outParcel.writeString(_phone);
        outParcel.writeString(_googleMap);
    }

    /**
     * Used by CREATOR; it reads the fields back through the setters in readFromParcel.
     */
    public DealExchangeAddress(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<DealExchangeAddress> CREATOR
    = new Parcelable.Creator<DealExchangeAddress>() {
        public DealExchangeAddress createFromParcel(Parcel in) {
            return new DealExchangeAddress(in);
        }

        public DealExchangeAddress[] newArray(int size) {
            return new DealExchangeAddress[size];
        }
    };

    /**
     * Read order mirrors writeToParcel: dealId, addressId, address, shortAddress, phone,
     * googleMap.
     */
    private void readFromParcel(Parcel in) {
        setDealId(in.readInt());
        setAddressId(in.readInt());
        setAddress(in.readString());
        setShortAddress(in.readString());
        setPhone(in.readString());
        setGoogleMap(in.readString());
    }

    /**
     * Passes the stored address text and the filter to JSONParser.getStringValueFromJSONString and
     * returns whatever it yields. The plain getAddress() still returns the raw stored text.
     */
    public String getAddress(String filter) {
        return JSONParser.getStringValueFromJSONString(this.getAddress(), filter);
    }

    public String getShortAddress(String filter) {
        return JSONParser.getStringValueFromJSONString(this.getShortAddress(), filter);
    }
}
