/*
 * Stores a signed-in member's profile and the app's startup settings in one private
 * SharedPreferences file, and clears that profile again. setAppData and setInitialData parse a
 * JSON string, read every expected field first, then write each value under a key taken from a
 * string resource through setAppDataByKey. Each setAppDataByKey call opens an editor and commits
 * one key. getAppDataByKey reads values back using the same type codes, removeAppData deletes the
 * member keys one by one through removeAppDataByKey, and isAppDataExist checks whether a key is
 * present. A static instance made on the first getInstance call is shared, and the bulk writers
 * route their writes through it.
 */
package com.lanvizo.groupbuyer.activities.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvizo.groupbuyer.activities.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfig {

	private static final String DEBUG_TAG = UserConfig.class.getSimpleName();
	
	/**
	 * Built lazily by the first getInstance call and then returned to every later caller;
	 * setAppData, setInitialData and removeAppData also assign it.
	 */
	private static UserConfig mUserConfig;			// Singleton instance
	private Context mContext;
	/**
	 * Opened with the name read from a string resource, so every instance works on the same
	 * preference file whatever context it was given.
	 */
	private SharedPreferences mSharePreference;
	/**
	 * Replaced by a fresh editor on every write or remove call, so it never holds edits from one
	 * call to the next.
	 */
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Type codes that setAppDataByKey and getAppDataByKey switch on to choose the typed put or get
	 * call; a value stored under one code should be read back with the same code.
	 */
	public static final int SHARE_PREFERENCES_MODE_STRING = 0;
	public static final int SHARE_PREFERENCES_MODE_INT = 1;
	public static final int SHARE_PREFERENCES_MODE_LONG = 2;
	public static final int SHARE_PREFERENCES_MODE_FLOAT = 3;
	public static final int SHARE_PREFERENCES_MODE_BOOLEAN = 4;
	
	/**
	 * Stays public, so callers can build their own instance beside the shared one; both read and
	 * write the same file.
	 */
	public UserConfig(Context context) {
		mContext = context;
		String prefName = mContext.getString(R.string.MOBILE_APP_PREFERENCE);
		mSharePreference = mContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the context passed on the first call is used: once the instance exists, the argument is
	 * ignored and the stored object is returned.
	 */
	public static UserConfig getInstance(Context context) {
		if (mUserConfig != null) {
			return mUserConfig;
		} else {
			mUserConfig = new UserConfig(context);
			return mUserConfig;
		}
	}
	
	/**
	 * Returns false and stores nothing if the text is not valid JSON or any of the 24 fields is
	 * missing, because every read happens before the first write. Once writing starts, each key is
	 * committed on its own, so the stored values are replaced one at a time.
	 */
	public boolean setAppData(String jsonData) {
		
		boolean result = false;
		
		try {
			JSONObject obj = new JSONObject(jsonData);
			
			String memberMail = obj.getString("mem_mail");
			String memberName = obj.getString("mem_name");
			String memberFirstName = obj.getString("mem_fname");
			String memberLastName = obj.getString("mem_lname");
			String memberKey = obj.getString("mem_key");
			String memberId = obj.getString("mem_id");
			String memberGroupDollar = obj.getString("mem_gbp");
			String memberFacebookId = obj.getString("mem_facebook_id");
			String memberFacebookToken = obj.getString("mem_facebook_token");
			String memberDeviceId = obj.getString("mem_device_id");
			String memberDevicePlatform = obj.getString("mem_device_platform");
			String memberDeviceOS = obj.getString("mem_device_os");
			String memberAffiliationId = obj.getString("mem_affiliation_id");
			String memberAffiliationLink = obj.getString("mem_affiliation_link");
			String memberToken = obj.getString("mem_token");
			// getString coerces non-string JSON values to text, so true arrives as "true" and a
			// JSON null as "null", and that text is stored as given.
			String isReceiveNotification = obj.getString("is_receive_notification");
			// Only this field tolerates JSON null, which is turned into 0. A present value must be
			// numeric, as in 12345 or "12345"; anything else throws JSONException and the method
			// returns false.
			long braintreeCustomerId = obj.isNull("braintree_customer_id") ? 0 : obj.getLong("braintree_customer_id");
			String braintreeClientToken = obj.getString("braintree_client_token");
			String stripeCustomerId = obj.getString("stripe_customer_id");
			String authUserId = obj.getString("auth_user_id");
			String accessToken = obj.getString("access_token");
			String memberProfilePic = obj.getString("mem_profile_pic");
			String hasPaymentPwd = obj.getString("has_payment_pwd");
			String isSignup = obj.getString("is_signup");
			
			// The writes go through the shared instance, which creates it here if it does not
			// exist yet; it opens the same preference file, so the values end up where this object
			// reads them.
			mUserConfig = getInstance(mContext);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_MAIL), memberMail, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_NAME), memberName, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_FIRST_NAME), memberFirstName, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_LAST_NAME), memberLastName, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_KEY), memberKey, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), memberId, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_GROUPDOLLAR), memberGroupDollar, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_ID), memberFacebookId, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_TOKEN), memberFacebookToken, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_DEVICE_ID), memberDeviceId, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_DEVICE_PLATFORM), memberDevicePlatform, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_DEVICE_OS), memberDeviceOS, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_ID), memberAffiliationId, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_LINK), memberAffiliationLink, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_TOKEN), memberToken, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_IS_RECEIVE_NOTIFICATION), isReceiveNotification, SHARE_PREFERENCES_MODE_STRING);
			// The only non-string value; it is boxed to Long here, which matches the cast in the
			// LONG branch, so it has to be read back with SHARE_PREFERENCES_MODE_LONG and a Long
			// default.
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_BRAINTREE_CUSTOMER_ID), braintreeCustomerId, SHARE_PREFERENCES_MODE_LONG);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_BRAINTREE_TOKEN), braintreeClientToken, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID), stripeCustomerId, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_AUTHENTICATION_USER_ID), authUserId, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN), accessToken, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_PROFILE_PIC), memberProfilePic, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), hasPaymentPwd, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_IS_SIGNUP), isSignup, SHARE_PREFERENCES_MODE_STRING);
			
			// Reached only after every put has been committed.
			result = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Expects the settings inside a "data" member. For example, {"data":{"splash":"..."}} and
	 * {"data":"{\"splash\":\"...\"}"} both work, because the member is taken as text and then
	 * parsed again as an object. All 17 fields must be present or nothing is written and false is
	 * returned.
	 */
	public boolean setInitialData(String jsonData) {
		
		boolean result = false;
		
		try {
			JSONObject obj = new JSONObject(jsonData);
			
			// For a nested object, getString returns the object's JSON text, which the next line
			// parses back into a JSONObject.
			String getData = obj.getString("data");

			JSONObject data = new JSONObject(getData);
			String deal_show_record = data.getString("deal_show_record");
			String deal_show_coupon = data.getString("deal_show_coupon");
			String fb_permission_required = data.getString("fb_permission_required");
			String mall_search_placeholder_zh = data.getString("mall_search_placeholder_zh");
			String mall_search_placeholder_en = data.getString("mall_search_placeholder_en");
			String mall_stamp_placeholder_zh = data.getString("mall_stamp_placeholder_zh");
			String mall_stamp_placeholder_en = data.getString("mall_stamp_placeholder_en");
			String mall_pay_placeholder_zh = data.getString("mall_pay_placeholder_zh");
			String mall_pay_placeholder_en = data.getString("mall_pay_placeholder_en");
			String app_min_version = data.getString("app_min_version");
			String require_update = data.getString("require_update");
			String app_update_en = data.getString("app_update_en");
			String app_update_zh = data.getString("app_update_zh");
			String splash = data.getString("splash");
			String content = data.getString("content");
			String category_selection = data.getString("category_selection");
			String district_selection = data.getString("district_selection");
			
			// Like setAppData, every value is written as a string under its own resource key, one
			// commit per key.
			mUserConfig = getInstance(mContext);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_DEAL_SHOW_RECORD), deal_show_record, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_DEAL_SHOW_COUPON), deal_show_coupon, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_FB_PERMISSION_REQUIRED), fb_permission_required, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_MALL_SEARCH_PLACEHOLDER_ZH), mall_search_placeholder_zh, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_MALL_SEARCH_PLACEHOLDER_EN), mall_search_placeholder_en, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_MALL_STAMP_PLACEHOLDER_ZH), mall_stamp_placeholder_zh, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_MALL_STAMP_PLACEHOLDER_EN), mall_stamp_placeholder_en, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_MALL_PAY_PLACEHOLDER_ZH), mall_pay_placeholder_zh, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_MALL_PAY_PLACEHOLDER_EN), mall_pay_placeholder_en, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_APP_MIN_VERSION), app_min_version, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_REQUIRE_UPDATE), require_update, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_APP_UPDATE_EN), app_update_en, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_APP_UPDATE_ZH), app_update_zh, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_APP_SPLASH), splash, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_APP_CONTENT), content, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_CATEGORY_SELECTION), category_selection, SHARE_PREFERENCES_MODE_STRING);
			mUserConfig.setAppDataByKey(mContext.getResources().getString(R.string.INITIAL_DISTRICT_SELECTION), district_selection, SHARE_PREFERENCES_MODE_STRING);
			
			result = true;
			
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The cast in each branch must match the code. A mismatch, such as an Integer sent with
	 * SHARE_PREFERENCES_MODE_STRING, throws ClassCastException, which is caught and printed; the
	 * key then keeps its old value and the call returns normally. A null sent with a numeric or
	 * boolean code fails the same way when it is unboxed.
	 */
	public void setAppDataByKey(String key, Object value, int valueType) {
		mEditor = mSharePreference.edit();
		
		// An unknown code matches no case, so nothing is put, but the empty editor is still
		// committed.
		switch (valueType) {
		case SHARE_PREFERENCES_MODE_STRING:
			try {
				mEditor.putString(key, (String) value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SHARE_PREFERENCES_MODE_INT:
			try {
				mEditor.putInt(key, (Integer) value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SHARE_PREFERENCES_MODE_LONG:
			try {
				mEditor.putLong(key, (Long) value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SHARE_PREFERENCES_MODE_FLOAT:
			try {
				mEditor.putFloat(key, (Float) value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SHARE_PREFERENCES_MODE_BOOLEAN:
			try {
				mEditor.putBoolean(key, (Boolean) value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		
		// commit writes synchronously and returns whether it succeeded; that result is dropped
		// here, so callers cannot learn whether the write reached storage.
		mEditor.commit();
	}
	
	/**
	 * Returns the stored value boxed as Object, or the given default when the key is absent;
	 * callers must cast it back to the type their code names.
	 */
	public Object getAppDataByKey(String key, Object defaultValue, int valueType) {
		
		switch (valueType) {
		case SHARE_PREFERENCES_MODE_STRING:
			try {
				// Reading a key that was stored with another type throws ClassCastException, which
				// lands in the catch and makes the method return null rather than the default.
				return mSharePreference.getString(key, (String) defaultValue);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		case SHARE_PREFERENCES_MODE_INT:
			try {
				// A null default fails when it is unboxed, so asking for an int with a null
				// default returns null even when the key exists.
				return mSharePreference.getInt(key, (Integer) defaultValue);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		case SHARE_PREFERENCES_MODE_LONG:
			try {
				return mSharePreference.getLong(key, (Long) defaultValue);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		case SHARE_PREFERENCES_MODE_FLOAT:
			try {
				return mSharePreference.getFloat(key, (Float) defaultValue);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		case SHARE_PREFERENCES_MODE_BOOLEAN:
			try {
				return mSharePreference.getBoolean(key, (Boolean) defaultValue);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		// Any code outside 0 to 4 returns null without reading.
		default:
			return null;
		}
		
	}
	
	/**
	 * Removes the same 24 member keys that setAppData writes; the startup keys written by
	 * setInitialData are kept. Each key is committed separately, so other readers may see the
	 * profile partly cleared in between.
	 */
	public void removeAppData() {
		mUserConfig = getInstance(mContext);
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_MAIL));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_NAME));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_FIRST_NAME));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_LAST_NAME));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_KEY));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_GROUPDOLLAR));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_TOKEN));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_DEVICE_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_DEVICE_PLATFORM));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_DEVICE_OS));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_LINK));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_TOKEN));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_IS_RECEIVE_NOTIFICATION));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_BRAINTREE_CUSTOMER_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_BRAINTREE_TOKEN));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_STRIPE_CUSTOMER_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_AUTHENTICATION_USER_ID));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_MEMBER_PROFILE_PIC));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD));
		mUserConfig.removeAppDataByKey(mContext.getResources().getString(R.string.KEY_LOGIN_IS_SIGNUP));
	}
	
	/**
	 * Removing a key that is not present leaves the file unchanged; a commit is still made.
	 */
	public void removeAppDataByKey(String key) {
		mEditor = mSharePreference.edit();
		mEditor.remove(key);
		mEditor.commit();
	}
	
	/**
	 * Answers only whether the key exists, not its type, so getAppDataByKey can still return null
	 * for a present key if the wrong code is used.
	 */
	public boolean isAppDataExist(String key) {
		return mSharePreference.contains(key);
	}
	
}
