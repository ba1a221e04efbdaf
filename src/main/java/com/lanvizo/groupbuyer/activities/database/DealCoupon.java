/*
 * Holds one bought deal coupon, mirroring DealCouponTable's columns. Image and Other are nested
 * holders for the thumbnail column and the calendar-mode flag column. Both start as new empty
 * objects, so their getters return non-null values unless a setter is given null. The Y/N String
 * setters turn text flags into booleans, and getShortTopic(lang) hands the stored topic text to
 * JSONParser with a language key.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealCoupon {
	
	/**
	 * The five delivery keys name the same items as the five fields of DeliveryAddress.
	 */
	public static final String KEY_DELIVERY_DATE = "delivery_date";
	public static final String KEY_DELIVERY_ADDRESS = "delivery_address";
	public static final String KEY_DELIVERY_CONSIGNEE = "delivery_consignee";
	public static final String KEY_DELIVERY_BUYER_EMAIL = "delivery_buyer_email";
	public static final String KEY_DELIVERY_CONSIGNEE_TELEPHONE = "delivery_consignee_telephone";
	public static final String KEY_OTHER = "other";
	public static final String KEY_DEAL_SELECTIVE_TYPE_NAME = "deal_selective_type_name";
	public static final String KEY_DEAL_SELECTIVE_NAME = "deal_selective_name";
	public static final String KEY_IMAGE = "image";
	
	/**
	 * Status strings for the coupon; setCouponStatus accepts any string and does not check it
	 * against these.
	 */
	public static final String STATUS_AVAILABLE = "available";
	public static final String STATUS_DISABLE = "disable";
	public static final String STATUS_PENDING = "pending";

	private String _updateTime = "";
	private int _userId;
	private int _id;
	private int _dealId;
	/**
	 * Unlike the other String fields, this starts as null. Until setShortTopic is called,
	 * getShortTopic() returns null and getShortTopic(lang) passes null to JSONParser.
	 */
	private String _shortTopic;
	private Image _image = new Image();
	private String _couponCode = "";
	private int _couponQty;
	private String _couponStatus = "";
	private boolean _couponIsDownload;
	private boolean _couponIsUsed;
	private String _boughtDate = "";
	private String _startDate = "";
	private String _endDate = "";
	/**
	 * Kept as raw text, matching the TEXT columns deal_selective, coupon_exchange_address and
	 * coupon_delivery_address.
	 */
	private String _dealSelective = "";
	private String _exchangeAddress = "";
	private String _deliveryAddress = "";
	private Other _other = new Other();

	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	public int getUserId() {
		return _userId;
	}

	public void setUserId(int userId) {
		this._userId = userId;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getDealId() {
		return _dealId;
	}

	public void setDealId(int dealId) {
		this._dealId = dealId;
	}

	public String getShortTopic() {
		return _shortTopic;
	}

	public void setShortTopic(String shortTopic) {
		this._shortTopic = shortTopic;
	}

	public Image getImage() {
		return _image;
	}

	public void setImage(Image image) {
		this._image = image;
	}

	public String getCouponCode() {
		return _couponCode;
	}

	public void setCouponCode(String couponCode) {
		this._couponCode = couponCode;
	}

	public int getCouponQty() {
		return _couponQty;
	}

	public void setCouponQty(int couponQty) {
		this._couponQty = couponQty;
	}

	public String getCouponStatus() {
		return _couponStatus;
	}

	public void setCouponStatus(String couponStatus) {
		this._couponStatus = couponStatus;
	}

	public boolean isCouponIsDownload() {
		return _couponIsDownload;
	}

	public void setCouponIsDownload(boolean couponIsDownload) {
		this._couponIsDownload = couponIsDownload;
	}
	
	/**
	 * "Y" or "y" gives true and anything else gives false; null throws NullPointerException.
	 * Matches the VARCHAR(1) coupon_is_download column.
	 */
	public void setCouponIsDownload(String couponIsDownload) {
		this._couponIsDownload = couponIsDownload.equalsIgnoreCase("Y");
	}

	public boolean isCouponIsUsed() {
		return _couponIsUsed;
	}

	public void setCouponIsUsed(boolean couponIsUsed) {
		this._couponIsUsed = couponIsUsed;
	}
	
	/**
	 * Follows the same Y/y rule as setCouponIsDownload(String).
	 */
	public void setCouponIsUsed(String couponIsUsed) {
		this._couponIsUsed = couponIsUsed.equalsIgnoreCase("Y");
	}

	public String getBoughtDate() {
		return _boughtDate;
	}

	public void setBoughtDate(String boughtDate) {
		this._boughtDate = boughtDate;
	}

	public String getStartDate() {
		return _startDate;
	}

	public void setStartDate(String startDate) {
		this._startDate = startDate;
	}

	public String getEndDate() {
		return _endDate;
	}

	public void setEndDate(String endDate) {
		this._endDate = endDate;
	}

	public String getDealSelective() {
		return _dealSelective;
	}

	public void setDealSelective(String dealSelective) {
		this._dealSelective = dealSelective;
	}

	public String getExchangeAddress() {
		return _exchangeAddress;
	}

	public void setExchangeAddress(String exchangeAddress) {
		this._exchangeAddress = exchangeAddress;
	}

	public String getDeliveryAddress() {
		return _deliveryAddress;
	}

	public void setDeliveryAddress(String deliveryAddress) {
		this._deliveryAddress = deliveryAddress;
	}

	public Other getOther() {
		return _other;
	}

	public void setOther(Other other) {
		this._other = other;
	}
	
	/**
	 * Passes the stored topic text and lang to JSONParser; the plain getShortTopic() returns the
	 * raw stored text.
	 */
	public String getShortTopic(String lang){
		return JSONParser.getStringValueFromJSONString(_shortTopic, lang);
	}

	/**
	 * Wraps the single thumbnail value, which the table stores flat in its thumbnail column.
	 */
	public static class Image {
		private String _thumbnail = "";

		public String getThumbnail() {
			return _thumbnail;
		}

		public void setThumbnail(String thumbnail) {
			this._thumbnail = thumbnail;
		}
	}
	
	/**
	 * Carries the calendar-mode flag, which the table stores flat in the
	 * download_coupon_calendar_mode VARCHAR(1) column.
	 */
	public static class Other {
		private boolean _isDownloadCouponCalendarMode;

		public boolean isDownloadCouponCalendarMode() {
			return _isDownloadCouponCalendarMode;
		}

		public void setDownloadCouponCalendarMode(boolean isDownloadCouponCalendarMode) {
			this._isDownloadCouponCalendarMode = isDownloadCouponCalendarMode;
		}
		
		/**
		 * Follows the same Y/y rule: other text gives false, and null throws NullPointerException.
		 */
		public void setDownloadCouponCalendarMode(String isDownloadCouponCalendarMode) {
			this._isDownloadCouponCalendarMode = isDownloadCouponCalendarMode.equalsIgnoreCase("Y");
		}
	}
	
	/**
	 * Groups the date, address, consignee, email and telephone of a delivery, the same five items
	 * named by the KEY_DELIVERY_ constants. DealCoupon itself keeps the delivery address only as
	 * one string.
	 */
	public static class DeliveryAddress {
		private String _date = "";
		private String _address = "";
		private String _consignee = "";
		private String _email = "";
		private String _telephone = "";
		
		public String getDate() {
			return _date;
		}
		public void setDate(String date) {
			this._date = date;
		}
		public String getAddress() {
			return _address;
		}
		public void setAddress(String address) {
			this._address = address;
		}
		public String getConsignee() {
			return _consignee;
		}
		public void setConsignee(String consignee) {
			this._consignee = consignee;
		}
		public String getEmail() {
			return _email;
		}
		public void setEmail(String email) {
			this._email = email;
		}
		public String getTelephone() {
			return _telephone;
		}
		public void setTelephone(String telephone) {
			this._telephone = telephone;
		}
		
	}
	
}
