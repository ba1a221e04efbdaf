/*
 * Central table of string constants for talking to the server: host and root values, endpoint path
 * keys, fixed parameter values and request parameter names. Every member is a public static final
 * String with a literal initializer, so it is a compile-time constant and Java inlines its value
 * into each class that uses it. After changing a value, every dependent class must be recompiled,
 * or it keeps the old text. The class holds no state and no methods, so the order in which
 * constants are read does not matter.
 */
package com.lanvizo.groupbuyer.activities.main;

public class ApiConstant {
	/**
	 * Two separate host entries exist, and this class never chooses between them, so which one a
	 * request goes to is decided where the constant is read.
	 */
	public static final String SERVER_HOST = "API_CONSTANT_SERVER_HOST";
	public static final String SERVER_HOST2 = "API_CONSTANT_SERVER_HOST2";
	public static final String VALUE_DEFAULT_OUTPUT_FORMAT = "API_CONSTANT_DEFAULT_OUTPUT_FORMAT";
	/**
	 * API_ROOT and API_DEAL_PREFIX are separate strings, and nothing in this class joins them with
	 * a host or a path.
	 */
	public static final String API_ROOT = "API_CONSTANT_API_ROOT";
	public static final String API_DEAL_PREFIX = "API_CONSTANT_DEAL_PREFIX";
	
	public static final String PATH_GET_GLOBAL_SETTING = "API_CONSTANT_PATH_GET_GLOBAL_SETTING";
	public static final String PATH_GET_STATIC_INFORMATION = "API_CONSTANT_PATH_GET_STATIC_INFORMATION";
	/**
	 * The V213 keys sit beside the unversioned ones rather than replacing them, so both stay
	 * referable, and removing either could break a caller still using it.
	 */
	public static final String PATH_GET_GLOBAL_SETTING_V213 = "API_CONSTANT_PATH_GET_GLOBAL_SETTING_V213";
	public static final String PATH_GET_STATIC_INFORMATION_V213 = "API_CONSTANT_PATH_GET_STATIC_INFORMATION_V213";
	public static final String PATH_SET_DEVICE = "API_CONSTANT_PATH_SET_DEVICE";
	
	/**
	 * Eight deal path keys, each independent, so none is derived from API_DEAL_PREFIX inside this
	 * class.
	 */
	public static final String PATH_GET_DEAL_LIST_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_LIST_INFORMATION";
	public static final String PATH_GET_DEAL_CATEGORY_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_CATEGORY_INFORMATION";
	public static final String PATH_GET_DEAL_DETAIL_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION";
	public static final String PATH_GET_DEAL_SELECTIVE_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_SELECTIVE_INFORMATION";
	public static final String PATH_GET_DEAL_LOCATION_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_LOCATION_INFORMATION";
	public static final String PATH_GET_DEAL_SUB_CATEGORY_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_SUB_CATEGORY_INFORMATION";
	public static final String PATH_GET_DEAL_SEQUENCE_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_SEQUENCE_INFORMATION";
	public static final String PATH_GET_DEAL_DESCRIPTION_INFORMATION = "API_CONSTANT_PATH_GET_DEAL_DESCRIPTION_INFORMATION";
	
	public static final String PATH_GET_FACEBOOK_PROFILE = "API_CONSTANT_PATH_GET_FACEBOOK_PROFILE";
	public static final String PATH_GET_FACEBOOK_FEED = "API_CONSTANT_PATH_GET_FACEBOOK_FEED";
	
	public static final String PATH_MEMBER_LOGIN = "API_CONSTANT_PATH_MEMBER_LOGIN";
	public static final String PATH_MEMBER_LOGOUT = "API_CONSTANT_PATH_MEMBER_LOGOUT";
	public static final String PATH_MEMBER_CREATE = "API_CONSTANT_PATH_MEMBER_CREATE";
	public static final String PATH_MEMBER_CHANGE_PASSWORD = "API_CONSTANT_PATH_MEMBER_CHANGE_PASSWORD";
	public static final String PATH_MEMBER_FORGET_PASSWORD = "API_CONSTANT_PATH_MEMBER_FORGET_PASSWORD";
	
	public static final String PATH_SET_DELIVERY_ADDRESS = "API_CONSTANT_PATH_SET_DELIVERY_ADDRESS";
	
	public static final String PATH_GET_TOTAL_PURCHASED_INFORMATION = "API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION";
	public static final String PATH_PAYMENT = "API_CONSTANT_PATH_PAYMENT";

	public static final String PATH_GET_MEMBER_COUPON = "API_CONSTANT_PATH_GET_MEMBER_COUPON";
	public static final String PATH_GET_GROUP_DOLLAR_HISTORY = "API_CONSTANT_PATH_GET_GROUP_DOLLAR_HISTORY";
	
	public static final String PATH_GET_BARCODE_IMAGE = "API_CONSTANT_PATH_GET_BARCODE_IMAGE";
	
	public static final String PATH_DOWNLOAD_FILE = "API_CONSTANT_PATH_DOWNLOAD_FILE";
	public static final String PATH_SET_GROUP_DOLLAR = "API_CONSTANT_PATH_SET_GROUP_DOLLAR";
	public static final String PATH_SET_MEMBER_COUPON = "API_CONSTANT_PATH_SET_MEMBER_COUPON";
	public static final String PATH_SEND_MEMBER_COUPON = "API_CONSTANT_PATH_SEND_MEMBER_COUPON";
	
	public static final String PATH_GET_GIFT_INFORMATION = "API_CONSTANT_PATH_GET_GIFT_INFORMATION";
	
	public static final String PATH_BZ_UPDATE_LOCATION = "API_CONSTANT_PATH_BZ_UPDATE_LOCATION";
	public static final String PATH_BZ_REQUEST_LOCATION_NOTIFICATION = "API_CONSTANT_PATH_BZ_REQUEST_LOCATION_NOTIFICATION";
	public static final String PATH_BZ_GET_LOCATION_NOTIFICATION_UPDATE = "API_CONSTANT_PATH_BZ_GET_LOCATION_NOTIFICATION_UPDATE";
	public static final String PATH_BZ_GET_MERCHANT_UPDATE = "API_CONSTANT_PATH_BZ_GET_MERCHANT_UPDATE";
	
	public static final String PATH_BZ_LOGIN = "API_CONSTANT_PATH_BZ_LOGIN";
	public static final String PATH_BZ_UPDATE_CUSTOMER = "API_CONSTANT_PATH_BZ_UPDATE_CUSTOMER";
	public static final String PATH_BZ_REGISTER_DEVICE = "API_CONSTANT_PATH_BZ_REGISTER_DEVICE";
	
	/**
	 * Redeem and void each have a plain and a numbered variant, and the four constants are
	 * interleaved rather than grouped in pairs, so check the suffix when picking one.
	 */
	public static final String PATH_BZ_REDEEM_STAMP = "API_CONSTANT_PATH_BZ_REDEEM_STAMP";
	public static final String PATH_BZ_REDEEM_STAMP2 = "API_CONSTANT_PATH_BZ_REDEEM_STAMP2";
	public static final String PATH_BZ_VOID_STAMP2 = "API_CONSTANT_PATH_BZ_VOID_STAMP2";
	public static final String PATH_BZ_REDEEM_GIFT = "API_CONSTANT_PATH_BZ_REDEEM_GIFT";
	public static final String PATH_BZ_VOID_STAMP = "API_CONSTANT_PATH_BZ_VOID_STAMP";
	public static final String PATH_BZ_SYNC_STAMP = "API_CONSTANT_PATH_BZ_SYNC_STAMP";
	
	public static final String PATH_BZ_CHECK_MISSION_PROGRESS = "API_CONSTANT_PATH_BZ_CHECK_MISSION_PROGRESS";
	public static final String PATH_BZ_APPLY_MISSION_AWARD = "API_CONSTANT_PATH_BZ_APPLY_MISSION_AWARD";
	
	public static final String PATH_BZ_SUBMIT_CRASH_LOG = "API_CONSTANT_PATH_BZ_SUBMIT_CRASH_LOG";
	public static final String PATH_BZ_SUBMIT_UPDATE_LOG = "API_CONSTANT_PATH_BZ_SUBMIT_UPDATE_LOG";
	/**
	 * Unlike every other PATH_ constant, this one holds a complete absolute URL with scheme and
	 * host, so putting SERVER_HOST or API_ROOT in front of it would yield a doubled, unusable
	 * address.
	 */
	public static final String PATH_BZ_SUBMIT_CRASH_LOG_URL = "http://api.dealhub.example/stamp/submit_crash_log.php";
	
	/**
	 * VALUE_TYPE_ strings are fixed lowercase words, and String.equals is case-sensitive, so a
	 * value such as "Category" would not match VALUE_TYPE_CATEGORY.
	 */
	public static final String VALUE_TYPE_CATEGORY = "category";
	public static final String VALUE_TYPE_SUB_CATEGORY = "subcategory";
	public static final String VALUE_TYPE_LIST = "list";
	public static final String VALUE_TYPE_NORMAL = "normal";
	public static final String VALUE_TYPE_LOGIN = "login";
	public static final String VALUE_TYPE_LOGOUT = "logout";
	public static final String VALUE_TYPE_CREATE = "create";
	public static final String VALUE_TYPE_UPDATE = "update";
	public static final String VALUE_TYPE_PAYPAL = "payment";
	public static final String VALUE_TYPE_GROUP_DOLLAR = "groupdollar";
	public static final String VALUE_TYPE_FACEBOOK = "facebook";
	public static final String VALUE_TYPE_COMMENT = "comment";
	public static final String VALUE_TYPE_SEND = "send";
	public static final String VALUE_TYPE_DETAIL = "detail";
	
	/**
	 * KEY_ values are lowercase snake_case literals; misspelling one still compiles, so the
	 * mistake only shows up where the string is matched at run time.
	 */
	public static final String KEY_GROUP_DOLLAR_ID = "groupdollar_id";
	/**
	 * mem_key, member_id, user_id and id are four distinct literals, not aliases of each other, so
	 * swapping one constant for another yields a different key.
	 */
	public static final String KEY_MEM_KEY = "mem_key";
	public static final String KEY_MEMBER_ID = "member_id";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_NEW_PASSWORD = "new_password";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_APP_VERSION = "app_version";
	public static final String KEY_DEVICE_MODEL = "device_model";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_DEVICE_OS = "device_os";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ADDRESS_ID = "address_id";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ID = "id";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_CODE = "code";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_ACCOUNT_TYPE = "account_type";
	public static final String KEY_NAME = "name";
	/**
	 * The literal is "output", shorter than the constant name, so search by this value rather than
	 * the name when tracing raw strings.
	 */
	public static final String KEY_OUTPUT_FORMAT = "output";
	public static final String KEY_SELECTIVE_ID = "sel_id";
	public static final String KEY_PAGE = "page";
	public static final String KEY_LIMIT = "limit";
	public static final String KEY_BEACON_ID = "beacon_id";
	public static final String KEY_UNTIL = "until";
	public static final String KEY_QTY = "qty";
	public static final String KEY_COUNT = "count";
	public static final String KEY_DEAL_ID = "deal_id";
	/**
	 * The delivery keys use a "d_" prefix in their values instead of the word delivery: for
	 * example, KEY_DELIVERY_CONSIGNEE_TEL is "d_consignee_tel", and KEY_DELIVERY_EMAIL further
	 * down follows the same pattern.
	 */
	public static final String KEY_DELIVERY_ADDRESS = "d_address";
	public static final String KEY_DELIVERY_CONSIGNEE = "d_consignee";
	public static final String KEY_DELIVERY_CONSIGNEE_TEL = "d_consignee_tel";
	public static final String KEY_DELIVERY_DATE = "d_date";
	public static final String KEY_GIFT_ID = "gift_id";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_TIME_STAMP = "timestamp";
	public static final String KEY_AGE_GROUP = "age_group";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_BARCODE = "barcode";
	public static final String KEY_COUPON_ID = "coupon_id";
	public static final String KEY_DEVICE_ID = "device_id";
	/**
	 * The value is "lang", not "language".
	 */
	public static final String KEY_LANGUAGE = "lang";
	public static final String KEY_AFTER = "after";
	/**
	 * KEY_PLATFORM is "device_platform" and KEY_DEVICE_OS is "device_os"; they are different keys,
	 * so one cannot stand in for the other.
	 */
	public static final String KEY_PLATFORM = "device_platform";
	
	public static final String KEY_ACCESS_TOKEN = "access_token";
	public static final String KEY_FEED_ID = "feed_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DELIVERY_EMAIL = "d_email";
	public static final String KEY_GROUP_DOLLAR_CODE = "groupdollar_code";
	/**
	 * static_timestamp is a third timestamp key, distinct from both KEY_TIME_STAMP and
	 * KEY_BZ_TIME_STAMP.
	 */
	public static final String KEY_STATIC_TIME_STAMP = "static_timestamp";
	
	/**
	 * This value is time_stamp with an underscore, whereas KEY_TIME_STAMP is timestamp without
	 * one, so the BZ_ constant and the general one must not be mixed up, since the strings differ
	 * by that single character.
	 */
	public static final String KEY_BZ_TIME_STAMP = "time_stamp";
	public static final String KEY_RECEIVE_STAMP_NOTIFICAITON = "receive_stamp_notification";
	public static final String KEY_RECEIVE_STAMP_REMIND_DAY = "stamp_remind_day";
	public static final String KEY_IS_RECEIVE_NOTIFICATION = "is_receive_notification";
	public static final String KEY_STAMP_ID = "stamp_id";
	public static final String KEY_MISSION_ID = "mission_id";
}
