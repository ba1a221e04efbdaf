/*
 * A mutable model of one deal's full details, with related values grouped into nested classes that
 * start as empty instances, so their getters return null only after a setter stores null. Several
 * boolean flags also have String or int setter overloads that convert raw values, mostly by
 * testing for "Y" while ignoring case. Topic, short topic, location and package name can also be
 * read per language through JSONParser. matchOptions filters a deal by category and location
 * substrings, and the KEY_ constants hold key strings named after the nested groups.
 */
package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

public class DealDetail {
	
	private String _updateTime = "";
	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String _updateTime) {
		this._updateTime = _updateTime;
	}
	
	private int _id;
	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	private boolean _isDisplay;
	public boolean isDisplay() {
		return _isDisplay;
	}

	public void setDisplay(boolean _isDisplay) {
		this._isDisplay = _isDisplay;
	}
	
	/**
	 * Only the exact value 1 gives true; 0, 2 and -1 all give false.
	 */
	public void setDisplay(int _isDisplay) {
		this._isDisplay = (_isDisplay == 1);
	}
	
	private String _lastPostDate = "";
	public String getLastPostDate() {
		return _lastPostDate;
	}

	public void setLastPostDate(String _lastPostDate) {
		this._lastPostDate = _lastPostDate;
	}
	
	private boolean _isMainDeal;
	public boolean isMainDeal() {
		return _isMainDeal;
	}

	public void setMainDeal(boolean _isMainDeal) {
		this._isMainDeal = _isMainDeal;
	}
	
	/**
	 * "Y" or "y" gives true and any other text gives false; a null argument throws
	 * NullPointerException because equalsIgnoreCase is called on it. The other String flag setters
	 * in this file behave the same way.
	 */
	public void setMainDeal(String _isMainDeal) {
		this._isMainDeal = _isMainDeal.equalsIgnoreCase("Y");
	}
	
	private String _dealUrl = "";
	public String getDealUrl() {
		return _dealUrl;
	}

	public void setDealUrl(String _dealUrl) {
		this._dealUrl = _dealUrl;
	}
	
	private String _categoryCode = "";
	public String getCategoryCode() {
		return _categoryCode;
	}

	public void setCategoryCode(String _categoryCode) {
		this._categoryCode = _categoryCode;
	}
	
	private String _subCategory = "";
	public String getSubCategory() {
		return _subCategory;
	}

	public void setSubCategory(String _subCategory) {
		this._subCategory = _subCategory;
	}
	
	private String _location = "";
	public String getLocation() {
		return _location;
	}

	public void setLocation(String _location) {
		this._location = _location;
	}
	
	/**
	 * The nested groups default to fresh empty instances, so chained calls such as
	 * getImage().getThumbnail() return "" rather than failing on a new deal.
	 */
	private Image _image = new Image();
	public Image getImage() {
		return _image;
	}

	public void setImage(Image _image) {
		this._image = _image;
	}
	
	private Date _date = new Date();
	public Date getDate() {
		return _date;
	}

	public void setDate(Date _date) {
		this._date = _date;
	}
	
	private boolean _haveSelective;
	public boolean haveSelective() {
		return _haveSelective;
	}

	public void setHaveSelective(boolean _haveSelective) {
		this._haveSelective = _haveSelective;
	}
	
	public void setHaveSelective(String _haveSelective) {
		this._haveSelective = _haveSelective.equalsIgnoreCase("Y");
	}
	
	private boolean _haveDescription;
	public boolean haveDescription() {
		return _haveDescription;
	}

	public void setHaveDescription(boolean _haveDescription) {
		this._haveDescription = _haveDescription;
	}

	public void setHaveDescription(String _haveDescription) {
		this._haveDescription = _haveDescription.equalsIgnoreCase("Y");
	}
	
	private int _totalPurchased;
	public int getTotalPurchased() {
		return _totalPurchased;
	}

	public void setTotalPurchased(int _totalPurchased) {
		this._totalPurchased = _totalPurchased;
	}
	
	private String _topic = "";
	public String getTopic() {
		return _topic;
	}

	public void setTopic(String _topic) {
		this._topic = _topic;
	}
	
	private String _shortTopic = "";
	public String getShortTopic() {
		return _shortTopic;
	}

	public void setShortTopic(String _shortTopic) {
		this._shortTopic = _shortTopic;
	}
	
	private Price _price = new Price();
	public Price getPrice() {
		return _price;
	}

	public void setPrice(Price _price) {
		this._price = _price;
	}
	
	private Package _package = new Package();
	public Package getPackage() {
		return _package;
	}

	public void setPackage(Package _package) {
		this._package = _package;
	}
	
	private Quantity _quantity = new Quantity();
	public Quantity getQuantity() {
		return _quantity;
	}

	public void setQuantity(Quantity _quantity) {
		this._quantity = _quantity;
	}
	
	private Calendar _calendar = new Calendar();
	public Calendar getCalendar() {
		return _calendar;
	}

	public void setCalendar(Calendar _calendar) {
		this._calendar = _calendar;
	}
	
	private Other _other = new Other();
	public Other getOther() {
		return _other;
	}

	public void setOther(Other _other) {
		this._other = _other;
	}
	
	private String _exchangeAddress = "";
	public String getExchangeAddress() {
		return _exchangeAddress;
	}

	public void setExchangeAddress(String _exchangeAddress) {
		this._exchangeAddress = _exchangeAddress;
	}
	
	private DealCompany _dealCompany = new DealCompany();
	public DealCompany getDealCompany() {
		return _dealCompany;
	}

	public void setDealCompany(DealCompany _dealCompany) {
		this._dealCompany = _dealCompany;
	}
	
	private String _specialDealURL = "";

	public void setSpecialDealURL(String specialDealURL) {
		this._specialDealURL = specialDealURL;
	}
	
	public String getSpecialDealURL() {
		return _specialDealURL;
	}
	
	/**
	 * The plain getTopic() returns the raw stored string, while this overload and the two below
	 * return only the part that JSONParser extracts for the given language.
	 */
	public String getTopic(String language) {
		return JSONParser.getStringValueFromJSONString(_topic, language);
	}
	
	public String getShortTopic(String language) {
		return JSONParser.getStringValueFromJSONString(_shortTopic, language);
	}
	
	public String getLocation(String language) {
		return JSONParser.getStringValueFromJSONString(_location, language);
	}
	
	/**
	 * A null or empty filter is skipped, so with both filters empty every deal matches. A category
	 * filter needs _subCategory to contain it as a substring, and a location filter is ANDed with
	 * that result. For example, with _subCategory "FOOD,SPA" and _location "HK", category "SPA"
	 * with location "HK" gives true, while location "KLN" gives false. Because this is plain
	 * substring matching, category "SPA" would also match a subcategory "SPAX", and location is
	 * tested against the raw string, not a per-language value.
	 */
	public boolean matchOptions(String category, String location) {
		boolean isMatch = true;
		if (category != null && category.length() > 0)
			isMatch = (_subCategory.contains(category) ? true : false);
		if (location != null && location.length() > 0)
			isMatch = (isMatch && _location.contains(location) ? true : false);
		return isMatch;
	}
	
	public final static int QUANTITY_SOLD_OUT = -1;
	
	public final static String KEY_CALENDAR = "calendar";
	public final static String KEY_OTHER = "other";
	public final static String KEY_DEAL_QTY = "deal_qty";
	public final static String KEY_PACKAGE = "package";
	public final static String KEY_PRICE = "price";
	public final static String KEY_DATE = "date";
	public final static String KEY_IMAGE = "image";
	public final static String KEY_DEAL_CATEGORY = "deal_category";
	public final static String KEY_DEAL_SUBCATEGORY = "deal_subcategory";
	public final static String KEY_DEAL_LOCATION = "deal_location";
	public final static String KEY_DEAL_ADDRESS = "deal_address";
	public final static String KEY_DEAL_COMPANY = "deal_company";
	
	/**
	 * Groups the calendar mode flag and the day count stored with it; the String setter accepts
	 * "Y" in either case as true.
	 */
	public static class Calendar {
		private boolean _isCalendarMode;
		public boolean isCalendarMode() {
			return _isCalendarMode;
		}
		public void setCalendarMode(boolean _isCalendarMode) {
			this._isCalendarMode = _isCalendarMode;
		}
		public void setCalendarMode(String _isCalendarMode) {
			this._isCalendarMode = _isCalendarMode.equalsIgnoreCase("Y");
		}
		private int _calendarDelayDay;
		public int getCalendarDelayDay() {
			return _calendarDelayDay;
		}
		public void setCalendarDelayDay(int _calendarDelayDay) {
			this._calendarDelayDay = _calendarDelayDay;
		}
	}
	
	/**
	 * Groups delivery and coupon options: one day count and four flags.
	 */
	public static class Other {
		private boolean _isSupportMultipleCouponMode;
		public boolean isSupportMultipleCouponMode() {
			return _isSupportMultipleCouponMode;
		}
		public void setSupportMultipleCouponMode(boolean _isSupportMultipleCouponMode) {
			this._isSupportMultipleCouponMode = _isSupportMultipleCouponMode;
		}
		/**
		 * Unlike the other flag setters this one tests for the exact string "1", so "Y" gives
		 * false here.
		 */
		public void setSupportMultipleCouponMode(String _isSupportMultipleCouponMode) {
			this._isSupportMultipleCouponMode = _isSupportMultipleCouponMode.equals("1");
		}
		private int _deliveryDelayDay;
		public int getDeliveryDelayDay() {
			return _deliveryDelayDay;
		}
		public void setDeliveryDelayDay(int _deliveryDelayDay) {
			this._deliveryDelayDay = _deliveryDelayDay;
		}
		private boolean _isLimitProvide;
		public boolean isLimitProvide() {
			return _isLimitProvide;
		}
		public void setLimitProvide(boolean _isLimitProvide) {
			this._isLimitProvide = _isLimitProvide;
		}
		public void setLimitProvide(String _isLimitProvide) {
			this._isLimitProvide = _isLimitProvide.equalsIgnoreCase("Y");
		}
		private boolean _isDownloadCouponCalendarMode;
		public boolean isDownloadCouponCalendarMode() {
			return _isDownloadCouponCalendarMode;
		}
		public void setDownloadCouponCalendarMode(boolean _isDownloadCouponCalendarMode) {
			this._isDownloadCouponCalendarMode = _isDownloadCouponCalendarMode;
		}
		public void setDownloadCouponCalendarMode(String _isDownloadCouponCalendarMode) {
			this._isDownloadCouponCalendarMode = _isDownloadCouponCalendarMode.equalsIgnoreCase("Y");
		}
		private boolean _canFacebookWallpost;
		public boolean canFacebookWallpost() {
			return _canFacebookWallpost;
		}
		public void setCanFacebookWallpost(boolean _canFacebookWallpost) {
			this._canFacebookWallpost = _canFacebookWallpost;
		}
		public void setCanFacebookWallpost(String _canFacebookWallpost) {
			this._canFacebookWallpost = _canFacebookWallpost.equalsIgnoreCase("Y");
		}
	}
	
	public static class DealCompany {
		private String _name = "";
		public String getName() {
			return _name;
		}
		public void setName(String _name) {
			this._name = _name;
		}
		private String _tel = "";
		public String getTel() {
			return _tel;
		}
		public void setTel(String _tel) {
			this._tel = _tel;
		}
		private String _email = "";
		public String getEmail() {
			return _email;
		}
		public void setEmail(String _email) {
			this._email = _email;
		}
		private String _address = "";
		public String getAddress() {
			return _address;
		}
		public void setAddress(String _address) {
			this._address = _address;
		}
	}
	
	/**
	 * Four person and quantity counts, each 0 until set; nothing here checks that the minimum is
	 * at most the maximum.
	 */
	public static class Quantity {
		private int _targetPerson;
		public int getTargetPerson() {
			return _targetPerson;
		}
		public void setTargetPerson(int _targetPerson) {
			this._targetPerson = _targetPerson;
		}
		private int _targetPersonAllowMaxBuy;
		public int getTargetPersonAllowMaxBuy() {
			return _targetPersonAllowMaxBuy;
		}
		public void setTargetPersonAllowMaxBuy(int _targetPersonAllowMaxBuy) {
			this._targetPersonAllowMaxBuy = _targetPersonAllowMaxBuy;
		}
		private int _targetPersonAllowMinBuy;
		public int getTargetPersonAllowMinBuy() {
			return _targetPersonAllowMinBuy;
		}
		public void setTargetPersonAllowMinBuy(int _targetPersonAllowMinBuy) {
			this._targetPersonAllowMinBuy = _targetPersonAllowMinBuy;
		}
		private int _totalQty;
		public int getTotalQty() {
			return _totalQty;
		}
		public void setTotalQty(int _totalQty) {
			this._totalQty = _totalQty;
		}
	}
	
	/**
	 * The package name can be read raw or per language through JSONParser, just as the outer
	 * deal's texts are.
	 */
	public static class Package {
		private double _packagePrice;
		public double getPackagePrice() {
			return _packagePrice;
		}
		public void setPackagePrice(double _packagePrice) {
			this._packagePrice = _packagePrice;
		}
		private int _numPackage;
		public int getNumPackage() {
			return _numPackage;
		}
		public void setNumPackage(int _numPackage) {
			this._numPackage = _numPackage;
		}
		private String _packageName = "";
		public String getPackageName() {
			return _packageName;
		}
		public void setPackageName(String _packageName) {
			this._packageName = _packageName;
		}
		public String getPackageName(String language) {
			return JSONParser.getStringValueFromJSONString(_packageName, language);
		}
	}
	
	/**
	 * Holds the original, final, display and discount amounts as doubles, plus a deposit flag
	 * parsed from "Y".
	 */
	public static class Price {
		private double _originalPrice;
		public double getOriginalPrice() {
			return _originalPrice;
		}
		public void setOriginalPrice(double _originalPrice) {
			this._originalPrice = _originalPrice;
		}
		private double _finalPrice;
		public double getFinalPrice() {
			return _finalPrice;
		}
		public void setFinalPrice(double _finalPrice) {
			this._finalPrice = _finalPrice;
		}
		private double _displayPrice;
		public double getDisplayPrice() {
			return _displayPrice;
		}
		public void setDisplayPrice(double _displayPrice) {
			this._displayPrice = _displayPrice;
		}
		private double _discount;
		public double getDiscount() {
			return _discount;
		}
		public void setDiscount(double _discount) {
			this._discount = _discount;
		}
		private boolean _isDeposit;
		public boolean isDeposit() {
			return _isDeposit;
		}
		public void setDeposit(boolean _isDeposit) {
			this._isDeposit = _isDeposit;
		}
		public void setDeposit(String _isDeposit) {
			this._isDeposit = _isDeposit.equalsIgnoreCase("Y");
		}
		/**
		 * Uses the display price only when it is positive and otherwise falls back to the final
		 * price. For example, a display price of 0 and a final price of 88.5 gives 88.5, while a
		 * display price of 99 gives 99; a negative display price also falls back.
		 */
		public double getRealDisplayPrice(){
			return _displayPrice>0?_displayPrice:_finalPrice;
		}
	}
	
	/**
	 * Sale and coupon start and end dates are kept as strings, with no parsing or range checks,
	 * and each defaults to "".
	 */
	public static class Date {
		private String _startDate = "";
		public String getStartDate() {
			return _startDate;
		}
		public void setStartDate(String _startDate) {
			this._startDate = _startDate;
		}
		private String _endDate = "";
		public String getEndDate() {
			return _endDate;
		}
		public void setEndDate(String _endDate) {
			this._endDate = _endDate;
		}
		private String _couponStartDate = "";
		public String getCouponStartDate() {
			return _couponStartDate;
		}
		public void setCouponStartDate(String _couponStartDate) {
			this._couponStartDate = _couponStartDate;
		}
		private String _couponEndDate = "";
		public String getCouponEndDate() {
			return _couponEndDate;
		}
		public void setCouponEndDate(String _couponEndDate) {
			this._couponEndDate = _couponEndDate;
		}
	}
	
	/**
	 * Thumbnail and main image references, each stored as a string that defaults to "".
	 */
	public static class Image {
		private String _thumbnail = "";
		public String getThumbnail() {
			return _thumbnail;
		}
		public void setThumbnail(String _thumbnail) {
			this._thumbnail = _thumbnail;
		}
		private String _mainImage = "";
		public String getMainImage() {
			return _mainImage;
		}
		public void setMainImage(String _mainImage) {
			this._mainImage = _mainImage;
		}
	}

}
