/*
 * Holds one batch of merchant data: lists of merchants, stores, sequences, beacons, campaigns,
 * gifts, coupons and missions, plus a time stamp string. The class only stores and returns
 * references. It does no parsing, checking or copying, so whatever code fills it decides what each
 * list holds. The KEY_ constants give a string name for each of these parts.
 */
package com.lanvizo.groupbuyer.activities.network;

import com.lanvizo.groupbuyer.activities.database.Campaign;
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.database.Merchant;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MerchantSequence;
import com.lanvizo.groupbuyer.activities.database.MerchantStore;
import com.lanvizo.groupbuyer.activities.database.Mission;

import java.util.List;

public class MerchantUpdate {
	
	/**
	 * Key names pair one-to-one with the list fields below, plus KEY_TIME_STAMP for the time
	 * stamp; nothing in this class reads them.
	 */
	public static final String KEY_MERCHANTS				= "merchants";
	public static final String KEY_STORES					= "stores";
	public static final String KEY_SEQUENCES				= "sequences";
	public static final String KEY_BEACONS					= "beacons";
	public static final String KEY_CAMPAIGNS				= "campaigns";
	public static final String KEY_GIFTS					= "gifts";
	public static final String KEY_COUPONS					= "coupons";
	public static final String KEY_MISSIONS					= "missions";
	public static final String KEY_TIME_STAMP				= "time_stamp";
	
	/**
	 * Every list stays null until its setter is called, so readers must handle null as well as
	 * empty lists.
	 */
	private List<Merchant> _merchantList;
	private List<MerchantStore> _storeList;
	private List<MerchantSequence> _sequenceList;
	private List<MerchantBeacon> _beaconList;
	private List<Campaign> _campaignList;	
	private List<MerchantGift> _giftList;
	private List<ECoupon> _couponList;
	private List<Mission> _missionList;
	private String _timeStamp;
	
	public MerchantUpdate() {
		// Unlike the lists, the time stamp starts as an empty string rather than null.
		_timeStamp = "";
	}

	public List<Merchant> getMerchantList() {
		return _merchantList;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through the
	 * getter; null is accepted as well.
	 */
	public void setMerchantList(List<Merchant> merchantList) {
		_merchantList = merchantList;
	}

	public List<MerchantStore> getStoreList() {
		return _storeList;
	}

	public void setStoreList(List<MerchantStore> storeList) {
		_storeList = storeList;
	}

	public List<MerchantSequence> getSequenceList() {
		return _sequenceList;
	}

	public void setSequenceList(List<MerchantSequence> sequenceList) {
		_sequenceList = sequenceList;
	}

	public List<MerchantBeacon> getBeaconList() {
		return _beaconList;
	}

	public void setBeaconList(List<MerchantBeacon> beaconList) {
		_beaconList = beaconList;
	}

	public List<Campaign> getCampaignList() {
		return _campaignList;
	}

	public void setCampaignList(List<Campaign> campaignList) {
		_campaignList = campaignList;
	}

	public List<MerchantGift> getGiftList() {
		return _giftList;
	}

	public void setGiftList(List<MerchantGift> giftList) {
		_giftList = giftList;
	}

	public List<ECoupon> getCouponList() {
		return _couponList;
	}

	public void setCouponList(List<ECoupon> couponList) {
		this._couponList = couponList;
	}

	public List<Mission> getMissionList() {
		return _missionList;
	}

	public void setMissionList(List<Mission> missionList) {
		_missionList = missionList;
	}

	public String getTimeStamp() {
		return _timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		_timeStamp = timeStamp;
	}

}
