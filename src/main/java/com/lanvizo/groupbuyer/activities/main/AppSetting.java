/*
 * Holds app-wide configuration as constants: preference key strings, Android permission names,
 * date patterns, distances, timeouts, data lifetimes and scan settings. It also defines two enums,
 * one for app status and one for display language. Nothing here is mutable; the Language enum
 * pairs each language with a short code, a display label and a numeric string, exposed through
 * getters.
 */
package com.lanvizo.groupbuyer.activities.main;

public class AppSetting {
	public static final String PREFS_LANGUAGE = "APP_SETTING_LANGUAGE";
	public static final String PREFS_SHOP_LOCATION = "APP_SETTING_GET_SHOP_LOCATION";
	public static final String PREFS_SHOP_LOCATION_PERMISSION = "APP_SETTING_GET_SHOP_LOCATION_PERMISSION";
	public static final String PREFS_DATAVERSION = "APP_SETTING_DATAVERSION";
	public static final String PREFS_APPSTATUS = "APP_SETTING_STATUS";
	public static final String PREFS_VOLUME = "APP_SETTING_VOLUME";
	public static final String PREFS_NOTIFICATION_REMINDER = "APP_SETTING_NOTIFICATION_REMINDER";
	public static final String PREFS_NOTIFICATION_SOUND_OFF = "APP_SETTING_NOTIFICATION_SOUND"; 
	public static final String PREFS_REMINDER_DATE = "APP_SETTING_REMINDER_DATE";
	public static final String PREFS_AUTO_ENABLE_BLUETOOTH = "APP_SETTING_AUTO_ENABLE_BLUETOOTH";
	public static final String PREFS_STAMP_REMINDER_DATE = "APP_SETTING_STAMP_REMINDER_DATE";
	public static final String PREFS_NOTIFICATION = "APP_SETTING_NOTIFICATION";
	public static final String PREFS_STAMP_REMINDER = "APP_SETTING_STAMP_REMINDER";
	public static final String PREFS_LOCATION_NOTIFICATION = "APP_SETTING_LOCATION_NOTIFICATION";
	public static final String PREFS_BZ_DEVICE_ID = "APP_SETTING_BZ_DEVICE_ID";
	public static final String PREFS_BZ_USER_GROUP_COUNT = "APP_SETTING_BZ_USER_GROUP_COUNT";
	
	public static final String PERMISSION_CALL_PHONE = "android.permission.CALL_PHONE";
	public static final String PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
	public static final String PERMISSION_ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
	public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
	public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
	public static final String PERMISSION_CAMERA = "android.permission.CAMERA";
	
	/**
	 * In SimpleDateFormat-style patterns, HH is the 24-hour field, so two in the afternoon formats
	 * as 14:00:00, not 02:00:00.
	 */
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final float DATA_VERSION = 1.00f;
	
	public static final int EARTH_RADIUS_KM = 6371;
	
	public static final int MERCHANT_DEFAUL_RADIUS_KM = 1; //km
	public static final int NEARBY_DEAL_DEFAULT_RADIUS_KM = 2; //km
	
	/**
	 * 15 * 1000 evaluates to 15000, and the merchant value below to 8000.
	 */
	public static final int LOCATION_TIMEOUT = 15 * 1000;
	public static final int MERCHANT_LOCATION_TIMEOUT = 8 * 1000;
	
	public static final String PLATFORM_NAME = "android";
	
	public static final String JAVASCRIPT_INTERFACE_NAME = "Android";
	
	/**
	 * The product is computed in int before widening to long: 1000*60*60*24*14 = 1,209,600,000,
	 * just below Integer.MAX_VALUE (2,147,483,647). Raising 14 to 28 would overflow to a negative
	 * number unless a long literal such as 1000L is used.
	 */
	public static final long GCM_REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 14;
	
	public static final int DEAL_DATA_EXPIRE_DAY = 7;
	public static final int MERCHANT_DATA_EXPIRE_DAY = 14;
	public static final int OTHER_DATA_EXPIRE_DAY = 2;
	public static final int FACEBOOK_DATA_EXPIRE_DAY = 2;
	
	/**
	 * Each of these four evaluates to 1000 * 60 * 5 = 300000.
	 */
	public static final long DEAL_LOCATION_UPDATE_TIME_MS = 1000 * 60 * 5; //5 mins
	public static final long DEAL_SUB_CATEGORY_UPDATE_TIME_MS = 1000 * 60 * 5; //5 mins
	public static final long DEAL_SEQUENCE_UPDATE_TIME_MS = 1000 * 60 * 5; //5 mins
	public static final long DEAL_TOTAL_PURCHASE_UPDATE_TIME_MS = 1000 * 60 * 5; //5 mins
	
	public static final double PARTIAL_DIST_DATA_LOSS_FIX = 0.9999995;
	
	/**
	 * 1000 / 2 is integer division giving exactly 500; an odd divisor would truncate, for example
	 * 1000 / 3 gives 333.
	 */
	public static final long BEACON_FOREGROUND_SCAN_PERIOD = 1000 / 2;
	public static final long BEACON_BACKGROUND_SCAN_PERIOD = 1000 * 30;
	public static final float BEACON_SCAN_DISTANCE_THRESHOLD = 0.1f;
	public static final float BEACON_BACKGROUND_DETECT_DISTANCE_THRESHOLD = 50.0f;
	public static final int MISSION_EXPIRE_DISPLAY_DAY = 10;
	
	/**
	 * UNDEFINED is declared first, so its ordinal is 0, and reordering the constants changes
	 * ordinal() and anything derived from it.
	 */
	public static enum Status
	{
		UNDEFINED,
		NORMAL,
		STOP
	}
	
	/**
	 * getName() is a separate method from the final Enum.name(), so ENGLISH.getName() returns "en"
	 * while ENGLISH.name() returns "ENGLISH".
	 */
	public static enum Language
	{
		CHINESE_TRADITIONAL ("zh", "繁體中文", "1"),
		ENGLISH ("en", "English", "2");
		
		private final String _name;
		private final String _displayName;
		private final String _lang;
		Language (String name, String displayName, String lang)
		{
			_name = name;
			_displayName = displayName;
			_lang = lang;
		}
		
		public String getName()
		{
			return _name;
		}
		
		public String getDisplayName()
		{
			return _displayName;
		}
		
		/**
		 * Returns a digit string, not the ordinal: CHINESE_TRADITIONAL gives "1" though its
		 * ordinal is 0, and ENGLISH gives "2" with ordinal 1.
		 */
		public String getLang()
		{
			return _lang;
		}
	}
	
	public static final int USER_GROUP_COUNT = 12;
	public static final int MISSION_OUT_OF_RANK_THRESHOLD = 100;
}
