/*
 * Turns raw server response bytes into the app's model objects, result wrappers and Bundles. There
 * are two families of responses. The parseBz methods read their JSON at the top level, using keys
 * such as "results", "error", "record" and arrays of records. The other parse methods first unwrap
 * a "data" envelope with fetchDataObject. Many of those payloads keep their list under "node",
 * either as a real JSON array or as a string holding JSON, and toJsonArrayString turns both into
 * something JSONArray can parse. Malformed entries are mostly printed and skipped. Sync timestamps
 * are set on the result or saved through AppManager preferences only when every entry of the batch
 * parsed.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.Campaign;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDescription;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealListResponse;
import com.lanvizo.groupbuyer.activities.database.DealLocation;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.database.DealSequence;
import com.lanvizo.groupbuyer.activities.database.DealSubCategory;
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.database.FacebookComment;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.database.GroupDollarTransaction;
import com.lanvizo.groupbuyer.activities.database.LocationNotification;
import com.lanvizo.groupbuyer.activities.database.LocationNotificationRequest;
import com.lanvizo.groupbuyer.activities.database.LocationNotificationUpdate;
import com.lanvizo.groupbuyer.activities.database.Merchant;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.MerchantSequence;
import com.lanvizo.groupbuyer.activities.database.MerchantStore;
import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.database.MissionApplication;
import com.lanvizo.groupbuyer.activities.database.NotificationShop;
import com.lanvizo.groupbuyer.activities.database.RequestLocationNotificationResult;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.database.UserTotalPurchase;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.network.ApiResult;
import com.lanvizo.groupbuyer.activities.network.FileUpdate;
import com.lanvizo.groupbuyer.activities.network.MerchantGiftRedeemResult;
import com.lanvizo.groupbuyer.activities.network.MerchantUpdate;
import com.lanvizo.groupbuyer.activities.network.MissionApplicationResult;
import com.lanvizo.groupbuyer.activities.network.MissionProgressResult;
import com.lanvizo.groupbuyer.activities.network.StampRedeemResult;
import com.lanvizo.groupbuyer.activities.network.SyncStampResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static-only helper with no mutable state of its own. Its only side effects are logging and, in
 * the methods that take a Context, writing preferences through AppManager.
 */
public class JSONParser {

	/**
	 * Tag used for every Log call in this class; the responses are logged through it, usually
	 * pretty-printed.
	 */
	private static final String DEBUG_TAG = "JSONParser";
	
	/**
	 * Key of the success flag inside the "data" envelope; the checks below treat the string "1" as
	 * success, and some of them ignore case.
	 */
	private static final String KEY_RESULT = "result";
	/**
	 * Key of the envelope object that fetchDataObject unwraps for every non-Bz response.
	 */
	private static final String KEY_DATA = "data";
	
	/**
	 * Per-entry keys of the static information arrays; each entry becomes one FileUpdate holding a
	 * source and a target.
	 */
	private static final String KEY_TARGET = "target";
	private static final String KEY_SOURCE = "source";
	/**
	 * Names of the three optional arrays that parseStaticInformationData concatenates, in this
	 * order: payment tutorial, about us, policy.
	 */
	private static final String KEY_PAYMENT_TUTORIAL = "teachpayment";
	private static final String KEY_ABOUT_US = "aboutus";
	private static final String KEY_POLICY = "policy";
	
	/**
	 * Key under which most enveloped payloads place their content: a JSON array, a JSON object, or
	 * a string that itself contains JSON.
	 */
	private static final String KEY_NODE = "node";
	
	/**
	 * Returns null instead of throwing when the text is not a JSON object; the JSONException is
	 * only printed, so a caller must null-check the result.
	 */
	public static JSONObject parseJSONString(String text){
		JSONObject json = null;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Uses null as the fallback, so a missing key gives null here, while the
	 * JSONObject.optString(name) calls elsewhere in this class give an empty string.
	 */
	public static String optString(JSONObject json, String name){
		return optString(json, name, null);
	}

	/**
	 * Tolerates a null object by returning the fallback. This lets the record parsers below accept
	 * an absent nested object without a null check.
	 */
	public static String optString(JSONObject json, String name, String fallback){
		if(json != null)
			return json.optString(name, fallback);
		return fallback;
	}

	/**
	 * Looks up the int with a fallback of 0; the declared return type widens that int to double.
	 */
	public static double optInt(JSONObject json, String name){
		return optInt(json, name, 0);
	}

	/**
	 * Returns the fallback when the object is null, the key is missing, or the value cannot be
	 * coerced; a numeric string such as "12" is coerced to 12.
	 */
	public static int optInt(JSONObject json, String name, int fallback){
		if(json != null)
			return json.optInt(name, fallback);
		return fallback;
	}

	/**
	 * Looks up the long with a fallback of 0; the declared return type widens it to double.
	 */
	public static double optLong(JSONObject json, String name){
		return optLong(json, name, 0);
	}

	/**
	 * Same null-tolerant pattern as optInt, but for long values.
	 */
	public static long optLong(JSONObject json, String name, long fallback){
		if(json != null)
			return json.optLong(name, fallback);
		return fallback;
	}

	/**
	 * Defaults to 0.0 when the key is missing or not numeric.
	 */
	public static double optDouble(JSONObject json, String name){
		return optDouble(json, name, 0);
	}

	/**
	 * Returns the fallback for a null object; otherwise JSONObject.optDouble coerces numeric
	 * strings and uses the fallback for anything else.
	 */
	public static double optDouble(JSONObject json, String name, double fallback){
		if(json != null)
			return json.optDouble(name, fallback);
		return fallback;
	}

	/**
	 * Defaults to false. The bare success, show_popup, completed and applied flags read in this
	 * class therefore count as false when absent.
	 */
	public static boolean optBoolean(JSONObject json, String name){
		return optBoolean(json, name, false);
	}

	/**
	 * JSONObject.optBoolean also accepts the strings "true" and "false" in any case, so a quoted
	 * "TRUE" parses as true.
	 */
	public static boolean optBoolean(JSONObject json, String name, boolean fallback){
		if(json != null)
			return json.optBoolean(name, fallback);
		return fallback;
	}

	/**
	 * Gives null both for a null object and for a key that is missing or not an object. Callers
	 * can chain it on possibly-absent parents without checks.
	 */
	public static JSONObject optJSONObject(JSONObject json, String name){
		return (json == null)? null : json.optJSONObject(name);
	}

	/**
	 * Same null propagation as optJSONObject, but for arrays.
	 */
	public static JSONArray optJSONArray(JSONObject json, String name){
		return (json == null)? null : json.optJSONArray(name);
	}

	/* Parse functions on BZ */
	
	public static void parseBzLoginResult(Context context, byte[] data){
		// Stores login settings as preferences and returns nothing. An "error" inside "results" is
		// only logged, and no preference is written in that case. Otherwise appStatus is saved
		// first, then each key/value pair, then the device id. A preference entry whose key is
		// "APP_SETTING_STATUS" would therefore overwrite the appStatus just saved. Any exception,
		// for example a missing "results" object, stops the method, but preferences saved before
		// that point stay saved.
		Log.i(DEBUG_TAG, "parseBzLoginResult:");
		try {
			// Decodes the bytes with the platform default charset before building the JSON object.
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			// Pretty-prints the whole response with an indent of 4 spaces. The full payload is
			// therefore written to the log.
			Log.i(DEBUG_TAG, json.toString(4));
			
			JSONObject results = json.getJSONObject("results");
			if(results.has("error")){
				String error = results.getString("error");
				Log.e(DEBUG_TAG, "### error: " + error);
			}
			else{
				if(results.has("appStatus")){
					String status = results.getString("appStatus");
					AppManager.getInstance(context).savePreferenceForKey("APP_SETTING_STATUS", status);
				}
				if(results.has("preferences")){
					JSONArray preferences = results.getJSONArray("preferences");
					// Each preference entry needs both "key" and "value" as strings; getString
					// throws on a missing one, which aborts the loop and skips bz_device_id, while
					// entries already saved remain.
					for(int i=0; i<preferences.length(); i++){
						JSONObject obj = preferences.getJSONObject(i);
						String key = obj.getString("key");
						String value = obj.getString("value");
						AppManager.getInstance(context).savePreferenceForKey(key, value);
					}
				}
				if(results.has("bz_device_id")){
					// getInt throws if bz_device_id is not numeric. The value is saved through the
					// int overload of savePreferenceForKey.
					int bzDeviceId = results.getInt("bz_device_id");
					AppManager.getInstance(context).savePreferenceForKey("APP_SETTING_BZ_DEVICE_ID", bzDeviceId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static LocationNotificationUpdate parseBzGetLocationNotificationUpdate(byte[] data){
		// Always returns a non-null LocationNotificationUpdate. The "shops" and "notifications"
		// arrays are both required: getJSONArray throws when either is missing. The outer catch
		// then returns whatever lists were already set. For example, if "notifications" is
		// missing, the shop list is filled, the notification list is never set and the timestamp
		// stays unset.
		Log.i(DEBUG_TAG, "parseBzGetLocationNotificationUpdate:");
		LocationNotificationUpdate result = new LocationNotificationUpdate();
		
		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));
			
			// Shared by both loops: one unparsable shop or notification is enough to keep
			// time_stamp off the result, while the good entries are still returned.
			boolean hasError = false;
			
			// Import shops
			JSONArray shops = json.getJSONArray("shops");
			List<NotificationShop> shopList = new ArrayList<NotificationShop>();
			for(int i=0; i<shops.length(); i++){
				try {
					// getJSONObject throws for a non-object element. That element is skipped
					// through the catch below, while the optX calls default missing fields to "",
					// 0 or NaN.
					JSONObject obj = shops.getJSONObject(i);
					NotificationShop shop = new NotificationShop();
					shop.setCreationTime(obj.optString("creation_time"));
					shop.setUpdateTime(obj.optString("update_time"));
					shop.setId(obj.optInt("id"));
					shop.setStationId(obj.optInt("station_id"));
					shop.setName(obj.optString("name"));
					shop.setLocation(obj.optString("location"));
					shop.setLatitude(obj.optDouble("latitude"));
					shop.setLongitude(obj.optDouble("longitude"));
					// Radius is read as a double and narrowed to float for the model.
					shop.setRadius((float) obj.optDouble("radius"));
					shop.setActive(obj.optInt("active"));
					shopList.add(shop);
				} catch (Exception e) {
					e.printStackTrace();
					hasError = true;
				}
			}
			// The list is set even when some shops failed, so the result can be partial.
			result.setShopList(shopList);
			
			// Import notifications
			JSONArray notifications = json.getJSONArray("notifications");
			List<LocationNotification> notificationList = new ArrayList<LocationNotification>();
			for(int i=0; i<notifications.length(); i++){
				try {
					JSONObject obj = notifications.getJSONObject(i);
					LocationNotification location = new LocationNotification();
					// Notifications carry no creation_time, so the update time stands in for it.
					location.setCreationTime(obj.optString("update_time"));
					// update_time is read twice, once into the creation time and once into the
					// update time.
					location.setUpdateTime(obj.optString("update_time"));
					location.setId(obj.optInt("id"));
					location.setShopId(obj.optInt("shop_id"));
					location.setStartDate(obj.optString("start_date"));
					location.setEndDate(obj.optString("end_date"));
					location.setStartTime(obj.optString("start_date"));
					location.setEndTime(obj.optString("end_date"));
					location.setMessage(obj.optString("message"));
					location.setDealId(obj.optInt("deal_id"));
					location.setUrl(obj.optString("url"));
					location.setQuota(obj.optInt("quota"));
					location.setGender(obj.optInt("gender"));
					location.setAgeGroup(obj.optInt("age_group"));
					location.setImageFile(obj.optString("image_file"));
					location.setActive(obj.optInt("active"));
					notificationList.add(location);
				} catch (Exception e) {
					e.printStackTrace();
					hasError = true;
				}
			}
			result.setNotificationList(notificationList);

			// Only a fully clean batch records the time stamp; optString yields "" when time_stamp
			// is absent.
			if(!hasError){
				String timeStamp = json.optString("time_stamp");
				result.setTimeStamp(timeStamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static RequestLocationNotificationResult parseBzRequestLocationNotificationResult(byte[] data){
		// Always returns a non-null result; success and show_popup default to false when missing.
		Log.i(DEBUG_TAG, "parseBzRequestLocationNotificationResult:");
		RequestLocationNotificationResult result = new RequestLocationNotificationResult();

		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));
			
			result.setSuccess(json.optBoolean("success"));

			result.setShowPopup(json.optBoolean("show_popup"));

			// The record is read only on success. If "record" is absent, the dereference throws
			// and the catch leaves the request unset, while success and showPopup keep their
			// parsed values.
			if(result.isSuccess()){
				JSONObject record = json.optJSONObject("record");
				LocationNotificationRequest request = new LocationNotificationRequest();
				request.setCreationTime(record.optString("creation_time"));
				request.setId(record.optInt("id"));
				request.setNotificationId(record.optInt("notification_id"));
				result.setRequest(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static MerchantUpdate parseBzGetMerchantUpdate(byte[] data){
		// Always returns a non-null MerchantUpdate. It imports seven required arrays in a fixed
		// order: merchants, stores, sequences, beacons, campaigns, gifts, missions. A missing
		// array throws from getJSONArray, and the outer catch skips every later section and the
		// time stamp. The sections already imported stay set. Bad single entries are skipped and
		// only clear the time stamp.
		MerchantUpdate result = new MerchantUpdate();

		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));

			// One flag shared by all seven sections; a single bad entry anywhere suppresses
			// time_stamp for the whole update.
			boolean hasError = false;
			{
				// Import merchants
				JSONArray merchants = json.getJSONArray("merchants");
				List<Merchant> merchantList = new ArrayList<Merchant>();
				for(int i=0; i<merchants.length(); i++){
					try {
						JSONObject obj = merchants.getJSONObject(i);
						// The merchant is held in a variable named shop; the server keys "desc"
						// and "addr" map to description and address.
						Merchant shop = new Merchant();
						shop.setCreationTime(obj.optString("creation_time"));
						shop.setUpdateTime(obj.optString("update_time"));
						shop.setId(obj.optInt("id"));
						shop.setName(obj.optString("name"));
						shop.setDescription(obj.optString("desc"));
						shop.setAddress(obj.optString("addr"));
						shop.setLatitude(obj.optDouble("latitude"));
						shop.setLongitude(obj.optDouble("longitude"));
						shop.setPhone(obj.optString("phone"));
						shop.setEmail(obj.optString("email"));
						shop.setIconImg(obj.optString("icon_img"));
						shop.setCoverImg(obj.optString("cover_img"));
						shop.setDescImg(obj.optString("desc_img"));
						shop.setDistrict(obj.optString("district"));
						shop.setCategory(obj.optString("category"));
						shop.setActive(obj.optInt("active"));
						merchantList.add(shop);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setMerchantList(merchantList);
			}
			{
				// Import stores
				JSONArray stores = json.getJSONArray("stores");
				List<MerchantStore> storeList = new ArrayList<MerchantStore>();
				for(int i=0; i<stores.length(); i++){
					try {
						JSONObject obj = stores.getJSONObject(i);
						// Stores use the same "addr" key as merchants and also carry the owning
						// user_id.
						MerchantStore store = new MerchantStore();
						store.setCreationTime(obj.optString("creation_time"));
						store.setUpdateTime(obj.optString("update_time"));
						store.setId(obj.optInt("id"));
						store.setUserId(obj.optInt("user_id"));
						store.setName(obj.optString("name"));
						store.setAddress(obj.optString("addr"));
						store.setDistrict(obj.optString("district"));
						store.setLatitude(obj.optDouble("latitude"));
						store.setLongitude(obj.optDouble("longitude"));
						store.setPhone(obj.optString("phone"));
						store.setActive(obj.optInt("active"));
						storeList.add(store);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setStoreList(storeList);
			}
			{
				// Import sequences
				JSONArray array = json.getJSONArray("sequences");
				List<MerchantSequence> list = new ArrayList<MerchantSequence>();
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject obj = array.getJSONObject(i);
						// A sequence carries only a merchant id and its display_order, nothing
						// else.
						MerchantSequence seq = new MerchantSequence();
						seq.setId(obj.optInt("id"));
						seq.setDisplayOrder(obj.optInt("display_order"));
						list.add(seq);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setSequenceList(list);
			}
			{
				// Import beacons
				JSONArray beacons = json.getJSONArray("beacons");
				List<MerchantBeacon> beaconList = new ArrayList<MerchantBeacon>();
				for(int i=0; i<beacons.length(); i++){
					try {
						JSONObject obj = beacons.getJSONObject(i);
						// Beacon identity is the uuid string plus the major and minor ints, with a
						// numeric type and the owning merchant_id.
						MerchantBeacon beacon = new MerchantBeacon();
						beacon.setCreationTime(obj.optString("creation_time"));
						beacon.setUpdateTime(obj.optString("update_time"));
						beacon.setId(obj.optInt("id"));
						beacon.setName(obj.optString("name"));
						beacon.setUuid(obj.optString("uuid"));
						beacon.setMajor(obj.optInt("major"));
						beacon.setMinor(obj.optInt("minor"));
						beacon.setType(obj.optInt("type"));
						beacon.setMerchantId(obj.optInt("merchant_id"));
						beacon.setActive(obj.optInt("active"));
						beaconList.add(beacon);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setBeaconList(beaconList);
			}
			{
				// Import campaign
				JSONArray campaigns = json.getJSONArray("campaigns");
				List<Campaign> campaignList = new ArrayList<Campaign>();
				for(int i=0; i<campaigns.length(); i++){
					try {
						JSONObject obj = campaigns.getJSONObject(i);
						// Campaign dates are kept as the raw strings sent by the server, without
						// parsing.
						Campaign campaign = new Campaign();
						campaign.setCreationTime(obj.optString("creation_time"));
						campaign.setUpdateTime(obj.optString("update_time"));
						campaign.setId(obj.optInt("id"));
						campaign.setMerchantId(obj.optInt("merchant_id"));
						campaign.setStartDate(obj.optString("start_date"));
						campaign.setEndDate(obj.optString("end_date"));
						campaign.setTitle(obj.optString("title"));
						campaign.setTnc(obj.optString("tnc"));
						campaign.setActive(obj.optInt("active"));
						campaignList.add(campaign);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setCampaignList(campaignList);
			}
			{
				// Import gift
				JSONArray gifts = json.getJSONArray("gifts");
				List<MerchantGift> giftList = new ArrayList<MerchantGift>();
				for(int i=0; i<gifts.length(); i++){
					try {
						JSONObject obj = gifts.getJSONObject(i);
						// Each gift links to its campaign through campaign_id; quantity and
						// stamp_required default to 0 when absent.
						MerchantGift gift = new MerchantGift();
						gift.setCreationTime(obj.optString("creation_time"));
						gift.setUpdateTime(obj.optString("update_time"));
						gift.setId(obj.optInt("id"));
						gift.setCampaignId(obj.optInt("campaign_id"));
						gift.setName(obj.optString("name"));
						gift.setIconImg(obj.optString("icon_img"));
						gift.setQuantity(obj.optInt("quantity"));
						gift.setStampRequired(obj.optInt("stamp_required"));
						gift.setTnc(obj.optString("tnc"));
						gift.setActive(obj.optInt("active"));
						giftList.add(gift);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setGiftList(giftList);
			}
			{
				// Import e-coupon
				JSONArray coupons = json.getJSONArray("coupons");
				List<ECoupon> couponList = new ArrayList<ECoupon>();
				for(int i=0; i<coupons.length(); i++){
					try {
						JSONObject obj = coupons.getJSONObject(i);
						// Coupon fields mirror the campaign fields, plus "desc" and an image
						// string.
						ECoupon coupon = new ECoupon();
						coupon.setCreationTime(obj.optString("creation_time"));
						coupon.setUpdateTime(obj.optString("update_time"));
						coupon.setId(obj.optInt("id"));
						coupon.setMerchantId(obj.optInt("merchant_id"));
						coupon.setStartDate(obj.optString("start_date"));
						coupon.setEndDate(obj.optString("end_date"));
						coupon.setTitle(obj.optString("title"));
						coupon.setDescription(obj.optString("desc"));
						coupon.setTnc(obj.optString("tnc"));
						coupon.setImage(obj.optString("image"));
						coupon.setActive(obj.optInt("active"));
						couponList.add(coupon);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setCouponList(couponList);
			}
			{
				// Import mission
				JSONArray missions = json.getJSONArray("missions");
				List<Mission> missionList = new ArrayList<Mission>();
				for(int i=0; i<missions.length(); i++){
					try {
						JSONObject obj = missions.getJSONObject(i);
						// params is kept as an opaque string; the type field decides how it is
						// read elsewhere.
						Mission mission = new Mission();
						mission.setCreationTime(obj.optString("creation_time"));
						mission.setUpdateTime(obj.optString("update_time"));
						mission.setId(obj.optInt("id"));
						mission.setStartDate(obj.optString("start_date"));
						mission.setEndDate(obj.optString("end_date"));
						mission.setTitle(obj.optString("title"));
						mission.setDescription(obj.optString("desc"));
						mission.setTnc(obj.optString("tnc"));
						mission.setType(obj.optInt("type"));
						mission.setParams(obj.optString("params"));
						mission.setWinnerCount(obj.optInt("winner_count"));
						mission.setImage(obj.optString("image"));
						mission.setActive(obj.optInt("active"));
						missionList.add(mission);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setMissionList(missionList);
			}

			// Set only when no entry in any of the seven sections failed.
			if(!hasError){
				String timeStamp = json.optString("time_stamp");
				result.setTimeStamp(timeStamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static SyncStampResult parseBzSyncStampResult(byte[] data){
		// Always returns a non-null SyncStampResult. It needs four arrays: stamps, gifts,
		// applications and completed_missions, each parsed entry by entry through the private
		// record parsers. The settings object is optional. A missing array aborts the remaining
		// sections and the time stamp through the outer catch.
		SyncStampResult result = new SyncStampResult();

		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));

			boolean hasError = false;
			{
				JSONArray stampsArray = json.getJSONArray("stamps");
				List<StampRedeem> stampList = new ArrayList<StampRedeem>();
				for(int i=0; i<stampsArray.length(); i++){
					try {
						JSONObject obj = stampsArray.getJSONObject(i);
						// parseStampRedeemData tolerates missing fields. Only a non-object element
						// throws here, and that element is skipped and marks the batch as having
						// an error.
						StampRedeem stamp = parseStampRedeemData(obj);
						stampList.add(stamp);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setStampList(stampList);
			}
			{
				JSONArray giftsArray = json.getJSONArray("gifts");
				List<MerchantGiftRedeem> giftList = new ArrayList<MerchantGiftRedeem>();
				for(int i=0; i<giftsArray.length(); i++){
					try {
						JSONObject obj = giftsArray.getJSONObject(i);
						MerchantGiftRedeem gift = parseMerchantGiftRedeemData(obj);
						giftList.add(gift);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setGiftList(giftList);
			}
			{
				JSONArray applicationsArray = json.getJSONArray("applications");
				List<MissionApplication> applicationList = new ArrayList<MissionApplication>();
				for(int i=0; i<applicationsArray.length(); i++){
					try {
						JSONObject obj = applicationsArray.getJSONObject(i);
						MissionApplication application = parseMissionApplicationData(obj);
						applicationList.add(application);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setApplicationList(applicationList);
			}
			{
				JSONArray completedMissionsArray = json.getJSONArray("completed_missions");
				// Completed missions are stored as decimal strings in a set, so duplicates
				// collapse: [3, 3, 7] becomes {"3", "7"}.
				Set<String> missionSet = new HashSet<String>();
				for(int i=0; i<completedMissionsArray.length(); i++){
					try {
						// getInt coerces numeric strings, but a value like "x" throws, which skips
						// that id and suppresses the time stamp.
						int missionId = completedMissionsArray.getInt(i);
						String missionString = Integer.toString(missionId);
						missionSet.add(missionString);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				result.setCompletedMissionSet(missionSet);
			}
			{
				// Import settings
				JSONObject settings = json.optJSONObject("settings");
				// A missing settings object leaves the result's settings unset and does not affect
				// hasError or the time stamp.
				if(settings != null){
					SyncStampResult.Settings setting = new SyncStampResult.Settings();

					// Each default applies when its key is missing or not numeric: notifications
					// 1, age group 0, gender 0, remind day 9.
					int receiveStampNotification = optInt(settings, "receive_stamp_notification", 1);
					int ageGroup = optInt(settings, "age_group", 0);
					int gender = optInt(settings, "gender", 0);
					int stampRemindDay = optInt(settings, "stamp_remind_day", 9);
					
					setting.setReceiveStampNotification(receiveStampNotification);
					setting.setAgeGroup(ageGroup);
					setting.setGender(gender);
					setting.setStampRemindDay(stampRemindDay);
					result.setSettings(setting);
				}
			}
			
			if(!hasError){
				String timeStamp = json.optString("time_stamp");
				result.setTimeStamp(timeStamp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static StampRedeemResult parseBzRedeemStampResult(byte[] data){
		// Never throws. The common error is parsed first, then merchant_id (default 0), then the
		// record. Any exception replaces the error with a new ApiError whose message is "Parse
		// data error" and whose code is left unset.
		StampRedeemResult result = new StampRedeemResult();
		
		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));

			// Common fields
			parseCommonDataForApiResult(json, result);
			
			// Merchant id
			int merchantId = optInt(json, "merchant_id", 0);
			// If "record" is missing, the null object still produces a StampRedeem with null
			// strings and zero ids, so the redeem record is never null on a successful parse.
			result.setMerchantId(merchantId);
			
			// Redeem record
			JSONObject recordJSONObject = optJSONObject(json, "record");
			StampRedeem redeemRecord = parseStampRedeemData(recordJSONObject);
			result.setRedeemRecord(redeemRecord);

		} catch (Exception e) {
			ApiError error = new ApiError();
			error.setMessage("Parse data error");
			result.setError(error);
		}
		
		return result;
	}
	
	public static ArrayList<StampRedeemResult> parseBzRedeemStampArrayResult(byte[] data){
		// Builds one StampRedeemResult per element of the "record" array. Every result copies the
		// same top-level error and merchant_id. For example, three records with no "error" key
		// give three results with a null error and the same merchant id. If "record" is missing,
		// calling length() on null throws. The catch then appends a single result carrying "Parse
		// data error", after any results already added.
		ArrayList<StampRedeemResult> redeemResultArray = new ArrayList<StampRedeemResult>();
		
		try {
			String responseText = new String(data);
			// Logs the raw text at debug level instead of the pretty-printed JSON used elsewhere.
			Log.d(DEBUG_TAG, responseText);
			JSONObject json = new JSONObject(responseText);
			
			// Redeem records
			JSONArray recordJSONArray = optJSONArray(json, "record");
			// An empty array yields an empty list with no error entry.
			for(int i=0; i<recordJSONArray.length(); i++){
				StampRedeemResult result = new StampRedeemResult();

				// Common fields
				parseCommonDataForApiResult(json, result);
				
				// merchant id
				int merchantId = optInt(json, "merchant_id", 0);
				result.setMerchantId(merchantId);
				
				// Redeem record
				JSONObject recordJSONObject = recordJSONArray.getJSONObject(i);
				StampRedeem redeemRecord = parseStampRedeemData(recordJSONObject);
				result.setRedeemRecord(redeemRecord);
				
				// Add to array
				redeemResultArray.add(result);
			}
		} catch (Exception e) {
			ApiError error = new ApiError();
			error.setMessage("Parse data error");

			StampRedeemResult result = new StampRedeemResult();
			result.setError(error);
			redeemResultArray.add(result);
		}
		
		return redeemResultArray;
	}
	
	private static StampRedeem parseStampRedeemData(JSONObject json){
		// Accepts a null object: every helper call then returns its fallback. Strings become null
		// rather than "" because the two-argument optString passes null as the fallback.
		StampRedeem record = new StampRedeem();
		record.setCreationTime(optString(json, "creation_time"));
		record.setUpdateTime(optString(json, "update_time"));
		record.setId(optInt(json, "id", 0));
		record.setCampaignId(optInt(json, "campaign_id", 0));
		record.setUserId(optInt(json, "user_id", 0));
		record.setStatus(optInt(json, "status", 0));
		return record;
	}

	public static MerchantGiftRedeemResult parseBzRedeemMerchantGiftResult(byte[] data){
		// Never throws. It parses the common error, then the gift redeem record, then an optional
		// stamps array. A missing "record" still yields a record with null or zero fields. A bad
		// stamp entry is printed and skipped without setting an error, unlike a failure outside
		// that loop.
		MerchantGiftRedeemResult result = new MerchantGiftRedeemResult();
		
		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));

			// Common fields
			parseCommonDataForApiResult(json, result);
			
			// Gift redeem record
			JSONObject recordJSONObject = optJSONObject(json, "record");
			MerchantGiftRedeem redeemRecord = parseMerchantGiftRedeemData(recordJSONObject);
			result.setRedeemRecord(redeemRecord);
			
			// Stamp records
			JSONArray stampsArray = optJSONArray(json, "stamps");
			// Without a "stamps" array the stamp list is left unset rather than set to an empty
			// list.
			if(stampsArray != null){
				List<StampRedeem> stampList = new ArrayList<StampRedeem>();
				for(int i=0; i<stampsArray.length(); i++){
					try {
						JSONObject obj = stampsArray.getJSONObject(i);
						StampRedeem stamp = parseStampRedeemData(obj);
						stampList.add(stamp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result.setStampList(stampList);
			}
		} catch (Exception e) {
			ApiError error = new ApiError();
			error.setMessage("Parse data error");
			result.setError(error);
		}
		
		return result;
	}
	
	private static MerchantGiftRedeem parseMerchantGiftRedeemData(JSONObject json){
		// A gift redemption carries no update time, only its creation time, id, gift id and user
		// id, each defaulting to null or 0.
		MerchantGiftRedeem record = new MerchantGiftRedeem();
		record.setCreationTime(optString(json, "creation_time"));
		record.setId(optInt(json, "id", 0));
		record.setGiftId(optInt(json, "gift_id", 0));
		record.setUserId(optInt(json, "user_id", 0));
		return record;
	}
	
	private static MissionApplication parseMissionApplicationData(JSONObject json){
		// Same shape as the gift redemption record, but keyed by mission_id; a null object gives
		// null and zero fields.
		MissionApplication record = new MissionApplication();
		record.setCreationTime(optString(json, "creation_time"));
		record.setId(optInt(json, "id", 0));
		record.setMissionId(optInt(json, "mission_id", 0));
		record.setUserId(optInt(json, "user_id", 0));
		return record;
	}
	
	public static MissionProgressResult parseBzCheckMissionProgressResult(byte[] data){
		// Never throws. Any parse failure replaces the common error with "Parse data error". The
		// progress string is null when absent, and the completed and applied flags default to
		// false.
		MissionProgressResult result = new MissionProgressResult();
		
		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));

			// Common fields
			parseCommonDataForApiResult(json, result);

			// Result info
			int userId = optInt(json, "user_id", 0);
			int missionId = optInt(json, "mission_id", 0);
			String progress = optString(json, "progress");
			boolean isCompleted = optBoolean(json, "completed");
			boolean isApplied = optBoolean(json, "applied");
			
			result.setUserId(userId);
			result.setMissionId(missionId);
			result.setProgress(progress);
			result.setCompleted(isCompleted);
			result.setApplied(isApplied);
		} catch (Exception e) {
			ApiError error = new ApiError();
			error.setMessage("Parse data error");
			result.setError(error);
		}
		
		return result;
	}
	
	public static MissionApplicationResult parseBzApplyMissionAwardResult(byte[] data){
		// Mirrors the mission progress parser. The ids default to 0, applied defaults to false,
		// and any exception becomes a "Parse data error" ApiError.
		MissionApplicationResult result = new MissionApplicationResult();
		
		try {
			String responseText = new String(data);
			JSONObject json = new JSONObject(responseText);
			Log.i(DEBUG_TAG, json.toString(4));

			// Common fields
			parseCommonDataForApiResult(json, result);
			
			// Result info
			int applicationId = optInt(json, "application_id", 0);
			int userId = optInt(json, "user_id", 0);
			int missionId = optInt(json, "mission_id", 0);
			boolean isApplied = optBoolean(json, "applied");
			
			result.setApplicationId(applicationId);
			result.setUserId(userId);
			result.setMissionId(missionId);
			result.setApplied(isApplied);
		} catch (Exception e) {
			ApiError error = new ApiError();
			error.setMessage("Parse data error");
			result.setError(error);
		}
		
		return result;
	}
	
	public static boolean parseBzUpdateCustomerResult(byte[] data){
		// Returns true only when the top-level "success" is true, or the string "true" in any
		// case. Malformed JSON and a missing flag both give false.
		String responseStr = new String(data);
		Log.i(DEBUG_TAG, "parseBzUpdateCustomerResult: " + responseStr);

		boolean success = false;
		try {
			JSONObject json = new JSONObject(responseStr);
			success = optBoolean(json, "success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return success;
	}

	/* Common parse function */

	public static void parseCommonDataForApiResult(JSONObject json, ApiResult result){
		// Always overwrites the result's error. When no "error" object is present it sets null, so
		// calling this after an error was already set would clear it. The callers above call it
		// before reading their other fields.
		JSONObject errorJSONObject = optJSONObject(json, "error");
		ApiError error = parseApiError(errorJSONObject);
		result.setError(error);
	}

	public static ApiError parseApiError(JSONObject json){
		// Null in gives null out, which is how "no error" is represented. A present error defaults
		// its code to 0 and its message to null.
		ApiError error = null;
		if(json != null){
			error = new ApiError();
			int code = optInt(json, "code", 0);
			String message = optString(json, "message");
			error.setCode(code);
			error.setMessage(message);
		}
		return error;
	}
	
	public static boolean parseRegisterDeviceResult(byte[] data){
		// Logs the raw response bytes as text before unwrapping the envelope.
		Log.i(DEBUG_TAG, "parseRegisterDeviceResult: " + new String(data));
		JSONObject json = fetchDataObject(data);
		// Success requires result to read exactly "1"; a numeric 1 also matches because optString
		// turns it into text, but "true" does not.
		return (json == null)? false : json.optString(KEY_RESULT).equals("1");
	}
	
	public static GlobalSetting parseGlobalSetting(byte[] data){
		// Returns null when the envelope is missing or malformed. Otherwise the three int fields
		// default to 0 and the two update messages to "".
		Log.i(DEBUG_TAG, "parseGlobalSetting:");
		GlobalSetting result = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			result = new GlobalSetting();
			result.setCode(json.optString("code"));
			result.setDealShowRecord(json.optInt("deal_show_record"));
			result.setDealShowCoupon(json.optInt("deal_show_coupon"));
			result.setRequireUpdate(json.optInt("require_update"));
			result.setUpdateMsgEn(json.optString("app_update_en"));
			result.setUpdateMsgZh(json.optString("app_update_zh"));
		}

		return result;
	}
	
	/**
	 * Parsing JSONObject
	 */
	public static List<FileUpdate> parseStaticInformationData(Context context, byte[] data){
		Log.i(DEBUG_TAG, "parseStaticInformationData:");
		// Returns null only when the envelope is missing. Otherwise it returns a flat, possibly
		// empty list of source/target pairs. Any of the three arrays may be absent and is then
		// skipped.
		List<FileUpdate> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			list = new ArrayList<FileUpdate>();
			boolean hasError = false;
			
			// The list follows this key order: for example, two tutorial entries and one about-us
			// entry give three items with both tutorial entries first.
			String[] keys = {KEY_PAYMENT_TUTORIAL, KEY_ABOUT_US, KEY_POLICY};
			for(String key : keys){
				JSONArray array = json.optJSONArray(key);
				if(array != null){
					for(int i=0; i<array.length(); i++){
						try {
							JSONObject obj = array.getJSONObject(i);
							String source = obj.optString(KEY_SOURCE);
							String target = obj.optString(KEY_TARGET);
							FileUpdate fileUpdate = new FileUpdate();
							fileUpdate.setSource(source);
							fileUpdate.setTarget(target);
							list.add(fileUpdate);
						} catch (Exception e) {
							e.printStackTrace();
							hasError = true;
						}
					}
				}
			}
			// The envelope uses "timestamp" with no underscore, unlike the Bz responses. It is
			// saved as StaticDataUpdateStamp only if every entry parsed and the value is
			// non-empty.
			if(!hasError){
				String timeStamp = json.optString("timestamp");
				if(!BZUtils.isNullOrEmptyString(timeStamp)){
					AppManager.getInstance(context).savePreferenceForKey("StaticDataUpdateStamp", timeStamp);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<DealCategory> parseDealCategoryData(byte[] data){
		// Returns null when the envelope or the node array is missing. Here node must be a real
		// JSON array, because a string form is not unwrapped as it is for deals.
		Log.i(DEBUG_TAG, "parseDealCategoryData:");
		List<DealCategory> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray node = json.optJSONArray(KEY_NODE);
			if(node != null){
				list = new ArrayList<DealCategory>();
				for(int i=0; i<node.length(); i++){
					try {
						JSONObject item = node.getJSONObject(i);
						DealCategory dealCategory = new DealCategory();
						dealCategory.setId(item.optString("id"));
						dealCategory.setCode(item.optString("code"));
						dealCategory.setName(item.optString("name"));
						dealCategory.setShowSubCategory(item.optString("show_sub_category"));
						dealCategory.setShowLocation(item.optString("show_location"));
						// The display order is the index in the server array, skipped entries
						// included. If item 1 fails, the remaining categories get orders 0 and 2,
						// leaving a gap.
						dealCategory.setDisplayOrder(i);
						list.add(dealCategory);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<DealSubCategory> parseDealSubCategoryData(byte[] data){
		// Same shape as the category parser, but the id is an int, and the parent category is
		// linked through cat_code while code is the subcategory's own code.
		Log.i(DEBUG_TAG, "parseDealSubCategoryData:");
		List<DealSubCategory> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray node = json.optJSONArray(KEY_NODE);
			if(node != null){
				list = new ArrayList<DealSubCategory>();
				for(int i=0; i<node.length(); i++){
					try {
						JSONObject item = node.getJSONObject(i);
						DealSubCategory dealSubCategory = new DealSubCategory();
						dealSubCategory.setId(item.optInt("id"));
						dealSubCategory.setCategoryCode(item.optString("cat_code"));
						dealSubCategory.setSubCategoryCode(item.optString("code"));
						dealSubCategory.setName(item.optString("name"));
						dealSubCategory.setDisplayOrder(i);
						list.add(dealSubCategory);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<DealLocation> parseDealLocationData(byte[] data){
		// Only the location string is kept; its display order is again the raw array index.
		Log.i(DEBUG_TAG, "parseDealLocationData:");
		List<DealLocation> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray node = json.optJSONArray(KEY_NODE);
			if(node != null){
				list = new ArrayList<DealLocation>();
				for(int i=0; i<node.length(); i++){
					try {
						JSONObject item = node.getJSONObject(i);
						DealLocation dealLocation = new DealLocation();
						dealLocation.setLocation(item.optString("location"));
						dealLocation.setDisplayOrder(i);
						list.add(dealLocation);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return list;
	}
	
	
	/**
	 * Parsing JSONArray
	 */
	public static List<DealDetail> parseDealDetailData(Context context, byte[] data){
		// Returns null when the envelope is missing or node cannot be made into an array.
		// Otherwise it returns the deals that parsed, and a bad deal is skipped. The time stamp is
		// saved as DealDataUpdateStamp only when none failed.
		Log.i(DEBUG_TAG, "parseDealDetailData:");
		List<DealDetail> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray array = null;
			try {
				// Reading node as a string accepts a real array, an object, or text holding JSON.
				// optString yields the JSON text of an array or object value, and
				// toJsonArrayString wraps a lone object. A missing node becomes "" and then "[]",
				// which gives an empty list and still saves the time stamp.
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				boolean hasError = false;
				list = new ArrayList<DealDetail>();
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject node = array.getJSONObject(i);
						DealDetail dealDetail = parseDealDetail(node);
						list.add(dealDetail);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				if(!hasError){
					String timeStamp = json.optString("timestamp");
					if(!BZUtils.isNullOrEmptyString(timeStamp)){
						AppManager.getInstance(context).savePreferenceForKey("DealDataUpdateStamp", timeStamp);
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static DealListResponse parseDealListResponse(Context context, byte[] data){
		// Stricter than parseDealDetailData: a single unparsable deal makes the whole response
		// null instead of partial. The time stamp is returned in the response rather than saved as
		// a preference. The page number defaults to -1.
		Log.i(DEBUG_TAG, "parseDealListResponse:");
		DealListResponse response = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray array = null;
			try {
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				boolean hasError = false;
				List<DealDetail> list = new ArrayList<DealDetail>();
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject node = array.getJSONObject(i);
						DealDetail dealDetail = parseDealDetail(node);
						list.add(dealDetail);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				// Both values are read before the error check but are used only when every deal
				// parsed.
				String timeStamp = json.optString("timestamp");
				int page = json.optInt("page", -1);
				if(!hasError){
					response = new DealListResponse();
					response.setDealList(list);
					response.setTimeStamp(timeStamp);
					response.setPage(page);
				}
			}
		}
		
		return response;
	}
	
	private static DealDetail parseDealDetail(JSONObject node){
		// Maps the flat fields and passes each nested object to its helper. Every helper accepts a
		// missing object and returns an empty sub-object or "". The nested values set here are
		// therefore never null.
		DealDetail dealDetail = new DealDetail();
		dealDetail.setId(node.optInt("id"));
		dealDetail.setDisplay(node.optInt("display"));
		dealDetail.setLastPostDate(node.optString("last_postdate"));
		dealDetail.setMainDeal(node.optString("is_main_deal"));
		dealDetail.setDealUrl(node.optString("deal_url"));
		dealDetail.setCategoryCode(parseDealDetailCategory(node.optJSONObject("deal_category")));
		dealDetail.setSubCategory(parseDealDetailSubCategory(node.optJSONObject("deal_subcategory")));
		dealDetail.setLocation(parseDealDetailLocation(node.optJSONObject("deal_location")));
		dealDetail.setImage(parseDealDetailImage(node.optJSONObject("image")));
		dealDetail.setDate(parseDealDetailDate(node.optJSONObject("date")));
		dealDetail.setHaveSelective(node.optString("deal_have_selective"));
		dealDetail.setHaveDescription(node.optString("deal_have_description"));
		dealDetail.setTotalPurchased(node.optInt("deal_total_purchased"));
		dealDetail.setTopic(node.optString("deal_topic"));
		dealDetail.setShortTopic(node.optString("deal_short_topic"));
		dealDetail.setPrice(parseDealDetailPrice(node.optJSONObject("price")));
		dealDetail.setPackage(parseDealDetailPackage(node.optJSONObject("package")));
		dealDetail.setQuantity(parseDealDetailQuantity(node.optJSONObject("deal_qty")));
		dealDetail.setCalendar(parseDealDetailCalendar(node.optJSONObject("calendar")));
		dealDetail.setOther(parseDealDetailOther(node.optJSONObject("other")));
		dealDetail.setExchangeAddress(parseDealDetailAddress(node.optJSONObject("deal_address")));
		dealDetail.setDealCompany(parseDealDetailCompany(node.optJSONObject("deal_company")));
		dealDetail.setSpecialDealURL(node.optString("special_deal_url"));
		return dealDetail;
	}

	public static String parseDealDetailCategory(JSONObject json){
		// Returns category_code from the nested object, or "" when the object is absent.
		String result = "";
		if(json != null){
			result = json.optString("category_code");
		}
		return result;
	}
	
	public static String parseDealDetailSubCategory(JSONObject json){
		// Returns the raw subcategory string, which may itself be JSON; the overload below splits
		// it by key.
		String result = "";
		if(json != null){
			result = json.optString("subcategory");
		}
		return result;
	}

	public static List<String> parseDealDetailSubCategory(String subCategory, String lang){
		// Splits a stored subcategory string into one value per element, taken under the key lang.
		// Each element must be JSON object text. For example, [{"en":"Food"},{"en":"Spa"}] with
		// lang "en" gives ["Food", "Spa"]. A lone object is first wrapped into a one-element
		// array. An element that is not an object contributes "". A parse failure returns the
		// entries gathered so far.
		List<String> list = new ArrayList<String>();
		try {
			String jsonStr = toJsonArrayString(subCategory);
			JSONArray subCategories = new JSONArray(jsonStr);
			for(int i=0; i<subCategories.length(); i++){
				// optString(i) gives the element's JSON text, which getStringValueFromJSONString
				// parses again as an object.
				String obj = subCategories.optString(i);
				String result = getStringValueFromJSONString(obj, lang);
				list.add(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static String parseDealDetailLocation(JSONObject json){
		// Returns the location field of the nested object, or "" when the object is absent.
		String result = "";
		if(json != null){
			result = json.optString("location");
		}
		return result;
	}
	
	public static List<String> parseDealDetailLocation(String location, String lang){
		// Same splitting as the subcategory overload: each element is object text, and its value
		// under lang is added, or "" when the element cannot be read.
		List<String> list = new ArrayList<String>();
		try {
			String jsonStr = toJsonArrayString(location);
			JSONArray locations = new JSONArray(jsonStr);
			for(int i=0; i<locations.length(); i++){
				String obj = locations.optString(i);
				String result = getStringValueFromJSONString(obj, lang);
				list.add(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	private static DealDetail.Image parseDealDetailImage(JSONObject json){
		// Both image strings stay null on the Image when the object is missing, because the
		// setters are skipped rather than given "".
		DealDetail.Image image = new DealDetail.Image();
		if(json != null){
			String thumbnail = json.optString("thumbnail");
			String main = json.optString("main");
			image.setThumbnail(thumbnail);
			image.setMainImage(main);
		}
		return image;
	}
	
	private static DealDetail.Date parseDealDetailDate(JSONObject json){
		// All four dates are stored as the raw server strings; nothing is parsed here.
		DealDetail.Date date = new DealDetail.Date();
		if(json != null){
			String startDate = json.optString("deal_start_date");
			String endDate = json.optString("deal_end_date");
			String couponStartDate = json.optString("deal_coupon_start_date");
			String couponEndDate = json.optString("deal_coupon_end_date");
			date.setStartDate(startDate);
			date.setEndDate(endDate);
			date.setCouponStartDate(couponStartDate);
			date.setCouponEndDate(couponEndDate);
		}
		return date;
	}
	
	private static DealDetail.Price parseDealDetailPrice(JSONObject json){
		// Each price defaults to 0 when missing or non-numeric; the deposit flag stays a string.
		DealDetail.Price price = new DealDetail.Price();
		if(json != null){
			double originalPrice = json.optDouble("deal_price", 0);
			double finalPrice = json.optDouble("deal_final_price", 0);
			double displayPrice = json.optDouble("deal_display_price", 0);
			double discount = json.optDouble("deal_discount", 0);
			String isDeposit = json.optString("is_deposit");
			price.setOriginalPrice(originalPrice);
			price.setFinalPrice(finalPrice);
			price.setDisplayPrice(displayPrice);
			price.setDiscount(discount);
			price.setDeposit(isDeposit);
		}
		return price;
	}
	
	private static DealDetail.Package parseDealDetailPackage(JSONObject json){
		// The package price defaults to 0 and the package count to 0; the name is "" when absent.
		DealDetail.Package dealPackage = new DealDetail.Package();
		if(json != null){
			double packagePrice = json.optDouble("deal_package_price", 0);
			int numPackage = json.optInt("deal_num_package");
			String packageName = json.optString("deal_package_name");
			dealPackage.setPackagePrice(packagePrice);
			dealPackage.setNumPackage(numPackage);
			dealPackage.setPackageName(packageName);
		}
		return dealPackage;
	}
	
	private static DealDetail.Quantity parseDealDetailQuantity(JSONObject json){
		// The target count and the per-person minimum and maximum purchase limits default to 0
		// when absent.
		DealDetail.Quantity qty = new DealDetail.Quantity();
		if(json != null){
			int targetPerson = json.optInt("deal_target_person");
			int maxBuy = json.optInt("target_person_allow_max_buy");
			int minBuy = json.optInt("target_person_allow_min_buy");
			int total = json.optInt("deal_total_qty");
			qty.setTargetPerson(targetPerson);
			qty.setTargetPersonAllowMaxBuy(maxBuy);
			qty.setTargetPersonAllowMinBuy(minBuy);
			qty.setTotalQty(total);
		}
		return qty;
	}
	
	private static DealDetail.Calendar parseDealDetailCalendar(JSONObject json){
		// The calendar mode stays a string flag, and the delay in days defaults to 0.
		DealDetail.Calendar calendar = new DealDetail.Calendar();
		if(json != null){
			String mode = json.optString("is_calendar_mode");
			int delayDay = json.optInt("calendar_delay_day");
			calendar.setCalendarMode(mode);
			calendar.setCalendarDelayDay(delayDay);
		}
		return calendar;
	}
	
	private static DealDetail.Other parseDealDetailOther(JSONObject json){
		// The boolean-like options are kept as strings exactly as the server sends them. Only
		// delivery_delay_day is read as an int.
		DealDetail.Other other = new DealDetail.Other();
		if(json != null){
			String support = json.optString("is_support_multiple_coupon_code");
			int deliveryDay = json.optInt("delivery_delay_day");
			String limit = json.optString("is_limit_provide");
			String download = json.optString("download_coupon_calendar_mode");
			String facebook = json.optString("can_facebook_wallpost");
			other.setSupportMultipleCouponMode(support);
			other.setDeliveryDelayDay(deliveryDay);
			other.setLimitProvide(limit);
			other.setDownloadCouponCalendarMode(download);
			other.setCanFacebookWallpost(facebook);
		}
		return other;
	}
	
	private static String parseDealDetailAddress(JSONObject json){
		// Returns the raw exchange_address text. parseDealExcahngeAddress later turns that text
		// into address records.
		String result = "";
		if(json != null){
			result = json.optString("exchange_address");
		}
		return result;
	}
	
	private static DealDetail.DealCompany parseDealDetailCompany(JSONObject json){
		// Each company field is "" when its key is missing; with no object at all the setters are
		// skipped.
		DealDetail.DealCompany company = new DealDetail.DealCompany();
		if(json != null){
			String name = json.optString("company_name");
			String tel = json.optString("company_tel");
			String email = json.optString("company_email");
			String address = json.optString("company_address");
			company.setName(name);
			company.setTel(tel);
			company.setEmail(email);
			company.setAddress(address);
		}
		return company;
	}

	/**
	 * Parsing JSONArray
	 */
	public static List<DealExchangeAddress> parseDealExcahngeAddress(int dealId, String lastPostDate, String data){
		// Parses a stored exchange address string into records, each stamped with the caller's
		// deal id, with lastPostDate as its update time. The whole loop shares one try, so the
		// first bad element ends parsing. For example, with three elements where the second is not
		// an object, the list holds only the first. A lone object string is wrapped into a
		// one-element array first.
		List<DealExchangeAddress> list = new ArrayList<DealExchangeAddress>();

		try {
			String jsonStr = toJsonArrayString(data);
			JSONArray array = new JSONArray(jsonStr);
			for(int i=0; i<array.length(); i++){
				JSONObject obj = array.getJSONObject(i);
				DealExchangeAddress exchangeAddress = new DealExchangeAddress();
				exchangeAddress.setUpdateTime(lastPostDate);
				exchangeAddress.setDealId(dealId);
				exchangeAddress.setAddressId(obj.optInt("address_id"));
				exchangeAddress.setAddress(obj.optString("deal_address"));
				exchangeAddress.setShortAddress(obj.optString("deal_short_address"));
				exchangeAddress.setPhone(obj.optString("phone"));
				exchangeAddress.setGoogleMap(obj.optString("google_map"));
				list.add(exchangeAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	public static DealDescription parseDealDescriptionData(byte[] data, int dealId){
		// Returns null when the envelope is missing. The id comes from the caller's dealId and not
		// from the response.
		Log.i(DEBUG_TAG, "parseDealDescriptionData:");
		DealDescription result = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			result = new DealDescription();
			result.setId(dealId);
			result.setTopic(json.optString("deal_topic"));
			result.setShortTopic(json.optString("deal_short_topic"));
			result.setSellingPoint(json.optString("deal_selling_point"));
			result.setDescription(json.optString("deal_description"));
			result.setRule(json.optString("deal_rule"));
			result.setAbout(json.optString("deal_about"));
		}
		
		return result;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<DealSelective> parseDealSelectiveData(byte[] data, int dealId){
		// Returns null when the envelope is missing or node cannot be parsed. A bad selective is
		// printed and skipped, and no flag or time stamp is involved. node may be a real array or
		// text holding JSON, as with deal details.
		Log.i(DEBUG_TAG, "parseDealSelectiveData:");
		List<DealSelective> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray array = null;
			try {
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				list = new ArrayList<DealSelective>();
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject item = array.getJSONObject(i);
						
						DealSelective dealSelective = new DealSelective();
						dealSelective.setDealId(dealId);
						dealSelective.setId(item.optInt("id"));
						dealSelective.setImage(parseDealSelectiveImage(item.optJSONObject("image")));
						dealSelective.setName(item.optString("deal_selective_name"));
						dealSelective.setTypeName(item.optString("deal_selective_type_name"));
						dealSelective.setPrice(item.optDouble("deal_selective_price", 0));
						dealSelective.setTotalPurchased(item.optInt("deal_selective_total_purchased"));
						dealSelective.setQuantity(parseDealSelectiveQuantity(item.optJSONObject("deal_selective_qty")));
						// The exchange address is stored as an id only; it is 0 when the nested
						// object or its address_id is missing.
						dealSelective.setExchangeAddressId(parseDealSelectiveExchangeAddress(item.optJSONObject("deal_exchange_address")));
						
						list.add(dealSelective);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return list;
	}
	
	private static DealSelective.Image parseDealSelectiveImage(JSONObject json){
		// Only the thumbnail is read, and it stays unset when the image object is missing.
		DealSelective.Image image = new DealSelective.Image();
		if(json != null){
			String thumbnail = json.optString("thumbnail");
			image.setThumbnail(thumbnail);
		}
		return image;
	}
	
	private static DealSelective.Quantity parseDealSelectiveQuantity(JSONObject json){
		// The target count and the total quantity default to 0 when missing.
		DealSelective.Quantity qty = new DealSelective.Quantity();
		if(json != null){
			int targetPerson = json.optInt("deal_selective_target_person");
			int totalQty = json.optInt("deal_selective_total_qty");
			qty.setTargetPerson(targetPerson);
			qty.setTotalQty(totalQty);
		}
		return qty;
	}
	
	private static int parseDealSelectiveExchangeAddress(JSONObject json){
		// Returns 0 for a missing object, the same value optInt gives for a missing address_id.
		int addressId = 0;
		if(json != null){
			addressId = json.optInt("address_id");
		}
		return addressId;
	}
	
	public static UserTotalPurchase parseUserTotalPurchasedData(byte[] data){
		// Always returns a non-null UserTotalPurchase, left at its defaults when the envelope or
		// node object is missing. It fills the deal's totals and then, for each selective entry,
		// records its purchase count under the selective id.
		Log.i(DEBUG_TAG, "parseDealTotalPurchasedInformationData:");
		UserTotalPurchase result = new UserTotalPurchase();

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONObject node = json.optJSONObject(KEY_NODE);
			if(node != null){
				result.setDealId(node.optInt("id"));
				result.setDealUrl(node.optString("deal_url"));
				result.setTotalPurchased(node.optInt("deal_total_purchased"));
				
				JSONObject selectiveObj = node.optJSONObject("deal_selective");
				if(selectiveObj != null){
					JSONArray array = null;
					try {
						// The nested selective node goes through the same string-or-array
						// normalization as the top-level node.
						String selective = selectiveObj.optString(KEY_NODE);
						selective = toJsonArrayString(selective);
						array = new JSONArray(selective);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(array != null){
						
						for(int i=0; i<array.length(); i++){
							try {
								JSONObject jsonObj = array.getJSONObject(i);
								int selectiveId = jsonObj.optInt("selective_id");
								int purchased = jsonObj.optInt("deal_selective_total_purchased");
								// Missing ids and counts fall back to 0, so such entries are
								// recorded under selective id 0.
								result.getSelectiveArray().put(selectiveId, purchased);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static HashMap<String, Object> parseDealTotalPurchasedInformationData(byte[] data){
		// Returns null when the envelope or node is unusable. Otherwise it returns a map with two
		// lists. The DealDetail list holds skeleton deals with only the id, the URL and the
		// purchased total. The DealSelective list holds the selectives of all deals flattened into
		// one list, each with only its id and count.
		Log.i(DEBUG_TAG, "parseDealTotalPurchasedInformationData:");
		HashMap<String, Object> result = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray array = null;
			try {
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				List<DealDetail> dealList = new ArrayList<DealDetail>();
				List<DealSelective> allSelectiveList = new ArrayList<DealSelective>();
				
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject jsonObj = array.getJSONObject(i);
						
						DealDetail deal = new DealDetail();
						deal.setId(jsonObj.optInt("id"));
						deal.setDealUrl(jsonObj.optString("deal_url"));
						deal.setTotalPurchased(jsonObj.optInt("deal_total_purchased"));
						dealList.add(deal);
						
						JSONObject selectiveJsonObj = jsonObj.optJSONObject("deal_selective");
						List<DealSelective> selectiveList = parseDealTotalPurchasedSelectiveInformation(selectiveJsonObj, deal.getId());
						if(selectiveList != null){
							allSelectiveList.addAll(selectiveList);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The map keys are the fully qualified class names. A reader must look up
				// DealDetail.class.getName() and DealSelective.class.getName() to get the two
				// lists.
				result = new HashMap<String, Object>();
				result.put(DealDetail.class.getName(), dealList);
				result.put(DealSelective.class.getName(), allSelectiveList);
			}
		}

		return result;
	}
	
	private static List<DealSelective> parseDealTotalPurchasedSelectiveInformation(JSONObject json, int dealId){
		// Returns null when the deal has no deal_selective object, which the caller checks before
		// addAll. Only JSONException is caught per element, which covers a non-object element.
		List<DealSelective> list = null;
		if(json != null){
			JSONArray array = null;
			try {
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				list = new ArrayList<DealSelective>();
				
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject jsonObj = array.getJSONObject(i);
						
						DealSelective selective = new DealSelective();
						selective.setId(jsonObj.optInt("selective_id"));
						selective.setTotalPurchased(jsonObj.optInt("deal_selective_total_purchased"));
						list.add(selective);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<DealSequence> parseDealSequenceInformationData(byte[] data){
		// Walks every key of the envelope. Under "main_deal" (matched ignoring case), a node list
		// of ids gives sequences with only that type. Under any other key, a category →
		// subcategory → id-list nesting gives sequences with the type and the category, while the
		// subcategory key is not stored. For example,
		// {"main_deal":{"node":[{"id":5}]},"travel":{"hk":{"all":[{"id":7}]}}} gives (main_deal,
		// 5) and (travel, hk, 7). Top-level values that are not objects are skipped.
		Log.i(DEBUG_TAG, "parseDealSequenceInformationData:");
		List<DealSequence> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			list = new ArrayList<DealSequence>();

			Iterator<String> keys = json.keys();
			while(keys.hasNext()){
				// The list order follows the key order that JSONObject.keys() yields, nested the
				// same way.
				String type = keys.next();
				JSONObject node = json.optJSONObject(type);
				if(node != null){
					if(type.equalsIgnoreCase("main_deal")){
						JSONArray array = null;
						try {
							String nodeStr = node.optString(KEY_NODE);
							nodeStr = toJsonArrayString(nodeStr);
							array = new JSONArray(nodeStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(array != null){
							for(int i=0; i<array.length(); i++){
								try {
									JSONObject obj = array.getJSONObject(i);
									DealSequence dealSequence = new DealSequence();
									dealSequence.setType(type);
									dealSequence.setId(obj.optInt("id"));
									list.add(dealSequence);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					else{
						
						Iterator<String> nodeKeys = node.keys();
						while(nodeKeys.hasNext()){
							String category = nodeKeys.next();						
							JSONObject categoryJSONObject = node.optJSONObject(category);
							if(categoryJSONObject != null){
								Iterator<String> categoryKeys = categoryJSONObject.keys();
								while(categoryKeys.hasNext()){
									String subcategory = categoryKeys.next();
									JSONArray array = null;
									try {
										String nodeStr = categoryJSONObject.optString(subcategory);
										nodeStr = toJsonArrayString(nodeStr);
										array = new JSONArray(nodeStr);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if(array != null){
										for(int i=0; i<array.length(); i++){
											try {
												JSONObject obj = array.getJSONObject(i);
												DealSequence dealSequence = new DealSequence();
												dealSequence.setType(type);
												dealSequence.setCategory(category);
												dealSequence.setId(obj.optInt("id"));
												list.add(dealSequence);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return list;
	}
	
	public static List<DealCoupon> parseDealCouponData(byte[] data, int userId){
		// Always returns a non-null list, empty when the envelope or node is unusable. A bad
		// coupon is printed and skipped.
		Log.i(DEBUG_TAG, "parseDealCouponData:");
		List<DealCoupon> list = new ArrayList<DealCoupon>();
		
		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray array = null;
			try {
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject node = array.getJSONObject(i);
						DealCoupon dealCoupon = parseDealCoupon(node, userId);
						list.add(dealCoupon);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return list;
	}
	
	private static DealCoupon parseDealCoupon(JSONObject node, int userId){
		// The user id comes from the caller. The exchange address, delivery address and selective
		// fields stay raw strings, which the parse helpers below decode when needed.
		DealCoupon dealCoupon = new DealCoupon();
		dealCoupon.setUserId(userId);
		dealCoupon.setId(node.optInt("id"));
		dealCoupon.setDealId(node.optInt("deal_id"));
		dealCoupon.setShortTopic(node.optString("deal_short_topic"));
		dealCoupon.setImage(parseDealCouponImage(node.optJSONObject("image")));
		dealCoupon.setCouponCode(node.optString("coupon_code"));
		dealCoupon.setCouponQty(node.optInt("coupon_qty"));
		dealCoupon.setCouponStatus(node.optString("coupon_status"));
		dealCoupon.setCouponIsDownload(node.optString("coupon_is_download"));
		dealCoupon.setCouponIsUsed(node.optString("coupon_is_used"));
		dealCoupon.setBoughtDate(node.optString("coupon_bought_date"));
		dealCoupon.setStartDate(node.optString("coupon_start_date"));
		dealCoupon.setEndDate(node.optString("coupon_end_date"));
		dealCoupon.setDealSelective(node.optString("deal_selective"));
		dealCoupon.setExchangeAddress(node.optString("coupon_exchange_address"));
		dealCoupon.setDeliveryAddress(node.optString("coupon_delivery_address"));
		dealCoupon.setOther(parseDealCouponOther(node.optJSONObject("other")));
		return dealCoupon;
	}
	
	private static DealCoupon.Image parseDealCouponImage(JSONObject json){
		// Only the thumbnail is kept; it stays unset when the image object is missing.
		DealCoupon.Image image = new DealCoupon.Image();
		if(json != null){
			String thumbnail = json.optString("thumbnail");
			image.setThumbnail(thumbnail);
		}
		return image;
	}
	
	private static DealCoupon.Other parseDealCouponOther(JSONObject json){
		// Reads the single calendar-download flag, which stays unset when "other" is missing.
		DealCoupon.Other other = new DealCoupon.Other();
		if(json != null){
			String download = json.optString("download_coupon_calendar_mode");
			other.setDownloadCouponCalendarMode(download);
		}
		return other;
	}
	
	public static DealExchangeAddress parseDealCouponExchangeAddress(int dealId, String data){
		// Returns null when the text is not a JSON object. A coupon address uses the key
		// "address", whereas the deal address list uses "deal_address".
		DealExchangeAddress exchangeAddress = null;
		try {
			JSONObject obj = new JSONObject(data);
			exchangeAddress = new DealExchangeAddress();
			exchangeAddress.setDealId(dealId);
			exchangeAddress.setAddress(obj.optString("address"));
			exchangeAddress.setPhone(obj.optString("phone"));
			exchangeAddress.setGoogleMap(obj.optString("google_map"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exchangeAddress;
	}
	
	public static DealCoupon.DeliveryAddress parseDealCouponDeliveryAddress(String data){
		// Returns null when the text is not a JSON object; each missing field becomes "".
		DealCoupon.DeliveryAddress deliveryAddress = null;
		try {
			JSONObject obj = new JSONObject(data);
			deliveryAddress = new DealCoupon.DeliveryAddress();
			deliveryAddress.setDate(obj.optString("delivery_date"));
			deliveryAddress.setAddress(obj.optString("delivery_address"));
			deliveryAddress.setConsignee(obj.optString("delivery_consignee"));
			deliveryAddress.setEmail(obj.optString("delivery_buyer_email"));
			deliveryAddress.setTelephone(obj.optString("delivery_consignee_telephone"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deliveryAddress;
	}
	
	public static List<DealSelective> parseDealCouponSelctive(int dealId, String data){
		// Pairs two parallel arrays by index, using the length of the names array. For example,
		// names ["Red","Blue"] with types ["Size"] give (Red, Size) and (Blue, ""), since
		// optString past the end returns "". Any parse failure returns null.
		List<DealSelective> list = null;
		try {
			JSONObject obj = new JSONObject(data);
			
			String name = obj.optString("deal_selective_name");
			name = toJsonArrayString(name);
			JSONArray nameArray = new JSONArray(name);
			
			String type_name = obj.optString("deal_selective_type_name");
			type_name = toJsonArrayString(type_name);
			JSONArray typeNameArray = new JSONArray(type_name);
			
			list = new ArrayList<DealSelective>();
			for(int i=0; i<nameArray.length(); i++){
				String _name = nameArray.optString(i);
				String _type_name = typeNameArray.optString(i);
				DealSelective selective = new DealSelective();
				selective.setDealId(dealId);
				selective.setName(_name);
				selective.setTypeName(_type_name);
				list.add(selective);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static DealCoupon parseGetDealCouponDetailResult(byte[] data, int userId){
		// Returns null when the envelope or the node object is missing; result is not checked
		// here, unlike the two set-result parsers below.
		Log.i(DEBUG_TAG, "parseGetDealCouponDetailResult:");
		DealCoupon dealCoupon = null;
		
		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONObject node = json.optJSONObject(KEY_NODE);
			if(node != null){
				dealCoupon = parseDealCoupon(node, userId);
			}
		}

		return dealCoupon;
	}
	
	public static DealCoupon parseSetMemberCouponResult(byte[] data, int userId){
		// Returns a coupon only when result equals "1", ignoring case, and the node object is
		// present; otherwise it returns null.
		Log.i(DEBUG_TAG, "parseSetMemberCouponResult:");
		DealCoupon dealCoupon = null;
		
		JSONObject json = fetchDataObject(data);
		if(json != null){
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			if(result){
				JSONObject node = json.optJSONObject(KEY_NODE);
				if(node != null)
					dealCoupon = parseDealCoupon(node, userId);
			}
		}

		return dealCoupon;
	}
	
	public static DealCoupon parseSetDeliveryAddressResult(byte[] data, int userId){
		// Same success rule as the member coupon result: result "1" plus a node object, or else
		// null.
		Log.i(DEBUG_TAG, "parseSetDeliveryAddressResult:");
		DealCoupon dealCoupon = null;
		
		JSONObject json = fetchDataObject(data);
		if(json != null){
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			if(result){
				JSONObject node = json.optJSONObject(KEY_NODE);
				if(node != null)
					dealCoupon = parseDealCoupon(node, userId);
			}
		}

		return dealCoupon;
	}
	
	/**
	 * Parsing JSONObject
	 */
	public static boolean parseSendMemberCouponResult(byte[] data){
		// True only when the envelope exists and result reads exactly "1".
		Log.i(DEBUG_TAG, "parseSendMemberCouponResult:");
		JSONObject json = fetchDataObject(data);
		return (json == null)? false : json.optString(KEY_RESULT).equals("1");
	}

	public static Bundle parseUserInformation(byte[] data){
		// Returns null when the envelope is missing. Otherwise the Bundle always holds a "result"
		// boolean. It may also hold "alert", taken from alert.email, and "member", a serialized
		// User.
		Log.i(DEBUG_TAG, "parseUserInformation:");
		Bundle b = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			b = new Bundle();
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			b.putBoolean(KEY_RESULT, result);
			
			JSONObject alertObj = json.optJSONObject("alert");
			if(alertObj != null){
				String alertStr = alertObj.optString("email");
				b.putString("alert", alertStr);
			}
			
			JSONObject memberObj = json.optJSONObject("member");
			if(memberObj != null){
				User user = new User();
				user.setId(memberObj.optInt("id"));
				// The same "key" value is written into both the memkey and the key fields.
				user.setMemkey(memberObj.optString("key"));
				user.setName(memberObj.optString("name"));
				user.setFirstName(memberObj.optString("first_name"));
				user.setLastName(memberObj.optString("last_name"));
				user.setEmail(memberObj.optString("email"));
				user.setGroupDollar(memberObj.optInt("group_dollar"));
				user.setGiftPoint(memberObj.optInt("gift_point"));
				user.setKey(memberObj.optString("key"));
				b.putSerializable("member", user);
			}
		}

		return b;
	}

	public static boolean parseMemberUpdateInfomationResult(byte[] data){
		// Success is result "1", compared ignoring case; a missing envelope gives false.
		Log.i(DEBUG_TAG, "parseMemberUpdateInfomationResult:");
		JSONObject json = fetchDataObject(data);
		return (json == null)? false : json.optString(KEY_RESULT).equalsIgnoreCase("1");
	}
	
	public static boolean parseMemberLogoutResult(byte[] data){
		// fetchDataObject returns null for malformed JSON or a missing or null data key, and that
		// is the only way this method returns false.
		Log.i(DEBUG_TAG, "parseMemberLogoutResult:");
		boolean result = false;
		JSONObject json = fetchDataObject(data);
		if(json != null){
			String resultStr = json.optString(KEY_RESULT);
			resultStr.equalsIgnoreCase("1");
			// Any response carrying a data object counts as a successful logout
			result = true;
		}
		return result;
	}
	
	public static Bundle parseMemberForgetPasswordResult(byte[] data, String email){
		Log.i(DEBUG_TAG, "parseMemberForgetPasswordResult:");
		Bundle b = null;
		JSONObject json = fetchDataObject(data);
		if(json != null){
			b = new Bundle();
			
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			
			if(result){
				JSONObject memberJSONObject = json.optJSONObject("member");
				if(memberJSONObject == null){
					result = false;
				}
				else{
					String sentEmail = memberJSONObject.optString("email");
					result = sentEmail.equals(email);
				}
			}
			else{
				JSONObject alertJSONObject = json.optJSONObject("alert");
				if(alertJSONObject != null){
					String message = alertJSONObject.optString("member");
					b.putString("member", message);
				}
			}
			b.putBoolean(KEY_RESULT, result);
		}
		
		return b;
	}
	
	public static Bundle parseMemberChangePasswordResult(byte[] data, int memberId){
		// Same shape as the forgot-password parser, but success needs the returned member id to
		// equal memberId. A member object without an id reads as 0, so it matches only a memberId
		// of 0.
		Log.i(DEBUG_TAG, "parseMemberChangePasswordResult:");
		Bundle b = null;
		JSONObject json = fetchDataObject(data);
		if(json != null){
			b = new Bundle();
			
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			
			if(result){
				JSONObject memberJSONObject = json.optJSONObject("member");
				if(memberJSONObject == null){
					result = false;
				}
				else{
					int id = memberJSONObject.optInt("id");
					result = (memberId == id);
				}
			}
			else{
				JSONObject alertJSONObject = json.optJSONObject("alert");
				if(alertJSONObject != null){
					String message = alertJSONObject.optString("member");
					b.putString("member", message);
				}
			}
			b.putBoolean(KEY_RESULT, result);
		}
		
		return b;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<FacebookFeed> parseFacebookFeedData(byte[] data){
		// Returns null when the envelope or node is missing. Here node must be a real array.
		// Counts default to 0, and a bad item is skipped.
		Log.i(DEBUG_TAG, "parseFacebookFeedData:");
		List<FacebookFeed> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray node = json.optJSONArray(KEY_NODE);
			if(node != null){
				list = new ArrayList<FacebookFeed>();
				for(int i=0; i<node.length(); i++){
					try {
						JSONObject item = node.getJSONObject(i);
						FacebookFeed facebookFeed = new FacebookFeed();
						facebookFeed.setId(item.optString("id"));
						facebookFeed.setType(item.optString("type"));
						facebookFeed.setLink(item.optString("link"));
						facebookFeed.setMessage(item.optString("message"));
						facebookFeed.setPicture(item.optString("picture"));
						facebookFeed.setCreatedTime(item.optString("created_time"));
						facebookFeed.setUpdatedTime(item.optString("updated_time"));
						facebookFeed.setLikeCount(item.optInt("like_count"));
						facebookFeed.setCommentCount(item.optInt("comment_count"));
						list.add(facebookFeed);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return list;
	}

	/**
	 * Parsing JSONArray
	 */
	public static Bundle parseFacebookCommentData(byte[] data){
		// Returns null when the envelope or node is missing. Otherwise the Bundle holds
		// "comment_list", "total_count" (0 when missing) and, only when non-empty, "next".
		Log.i(DEBUG_TAG, "parseFacebookCommentData:");
		Bundle bundle = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray node = json.optJSONArray(KEY_NODE);
			if(node != null){
				bundle = new Bundle();
				
				List<FacebookComment> commentList = new ArrayList<FacebookComment>();
				for(int i=0; i<node.length(); i++){
					try {
						JSONObject item = node.getJSONObject(i);
						FacebookComment facebookComment = new FacebookComment();
						facebookComment.setId(item.optString("id"));
						facebookComment.setFromName(item.optString("from_name"));
						facebookComment.setFromId(item.optString("from_id"));
						facebookComment.setMessage(item.optString("message"));
						facebookComment.setCreatedTime(item.optString("created_time"));
						commentList.add(facebookComment);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The raw ArrayList cast works because commentList was created as an ArrayList.
				bundle.putParcelableArrayList("comment_list", (ArrayList) commentList);
				String next = json.optString("next");
				if(!BZUtils.isNullOrEmptyString(next)){
					bundle.putString("next", next);
				}
				int totalCount = json.optInt("total_count");
				bundle.putInt("total_count", totalCount);
			}
		}
		
		return bundle;
	}
	
	public static List<GroupDollarTransaction> parseGroupDollarTransactionData(byte[] data, int userId){
		// Returns null unless result is "1". In that case the list exists even when node cannot be
		// parsed, so the caller can tell an empty history from a failed call.
		Log.i(DEBUG_TAG, "parseGroupDollarTransactionData:");
		List<GroupDollarTransaction> list = null;
		
		JSONObject json = fetchDataObject(data);
		if(json != null){
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			if(result){
				list = new ArrayList<GroupDollarTransaction>();

				JSONArray array = null;
				try {
					String node = json.optString(KEY_NODE);
					node = toJsonArrayString(node);
					array = new JSONArray(node);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(array != null){
					for(int i=0; i<array.length(); i++){
						try {
							JSONObject node = array.getJSONObject(i);
							GroupDollarTransaction transaction = new GroupDollarTransaction();
							transaction.setUserId(userId);
							transaction.setDate(node.optString("date"));
							// Unlike the other fields, id uses getInt, so a transaction without a
							// numeric id throws and is skipped.
							transaction.setId(node.getInt("id"));
							transaction.setGroupDollar(node.optDouble("groupdollar", 0));
							transaction.setAction(node.optString("action"));
							transaction.setContent(node.optString("content"));
							list.add(transaction);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return list;
	}
	
	public static Bundle parseGroupDollarRechargeResult(byte[] data){
		// Returns null when the envelope is missing. Otherwise the Bundle holds the success
		// boolean and the event string, "" when absent.
		Log.i(DEBUG_TAG, "parseGroupDollarRechargeResult:");
		Bundle bundle = null;
		
		JSONObject json = fetchDataObject(data);
		if(json != null){
			bundle = new Bundle();
			
			String resultStr = json.optString(KEY_RESULT);
			boolean result = resultStr.equalsIgnoreCase("1");
			bundle.putBoolean(KEY_RESULT, result);
			
			String eventStr = json.optString("event");
			bundle.putString("event", eventStr);
		}

		return bundle;
	}
	
	/**
	 * Parsing JSONArray
	 */
	public static List<Gift> parseGiftData(Context context, byte[] data){
		// Returns null when the envelope or node is unusable. node may be a real array or text
		// holding JSON. The time stamp is saved as GiftDataUpdateStamp only when every gift parsed
		// and the value is non-empty.
		Log.i(DEBUG_TAG, "parseGiftData:");
		List<Gift> list = null;

		JSONObject json = fetchDataObject(data);
		if(json != null){
			JSONArray array = null;
			try {
				String node = json.optString(KEY_NODE);
				node = toJsonArrayString(node);
				array = new JSONArray(node);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(array != null){
				boolean hasError = false;
				list = new ArrayList<Gift>();
				for(int i=0; i<array.length(); i++){
					try {
						JSONObject node = array.getJSONObject(i);
						
						Gift gift = new Gift();
						gift.setId(node.optInt("id"));
						gift.setLogo(node.optString("logo"));
						gift.setCategoryCode(parseGiftCategory(node.optJSONObject("gift_category")));
						gift.setTopic(node.optString("topic"));
						gift.setStartDate(node.optString("start_date"));
						gift.setEndDate(node.optString("end_date"));
						gift.setEffectiveDate(node.optString("effective_date"));
						gift.setPrice(node.optDouble("price", 0));
						gift.setExchangePoint(node.optInt("exchange_point"));
						gift.setTotalQty(node.optInt("total_qty"));
						gift.setTotalPurchased(node.optInt("total_purchased"));
						gift.setHotSale(node.optString("is_hot_sale"));
						gift.setAddress(node.optString("address"));
						gift.setTerms(node.optString("terms"));
						gift.setPostDate(node.optString("postdate"));
						list.add(gift);
					} catch (Exception e) {
						e.printStackTrace();
						hasError = true;
					}
				}
				if(!hasError){
					String timeStamp = json.optString("timestamp");
					if(!BZUtils.isNullOrEmptyString(timeStamp)){
						AppManager.getInstance(context).savePreferenceForKey("GiftDataUpdateStamp", timeStamp);
					}
				}
			}
		}
		
		return list;
	}
	
	public static String parseGiftCategory(JSONObject json){
		// Returns category_code from the nested gift category object, or "" when the object is
		// absent.
		String result = "";
		if(json != null){
			result = json.optString("category_code");
		}
		return result;
	}
	
	
	// -----------------------------------------------------------------------------------------------------
	
	/**
	 * Parse the "data" object of a server response
	 * @param data byte from server response
	 * @return value of key "data", or null if missing
	 */
	public static JSONObject fetchDataObject(byte[] data){
		// Returns null for malformed JSON, for a missing data key or a JSON null, and for a data
		// value that is not an object, because getJSONObject throws and the catch keeps null.
		JSONObject dataObject = null;
		try {
			String str = new String(data);
			JSONObject json = new JSONObject(str);
			// Every enveloped response passes through here, so each one is logged in full,
			// pretty-printed.
			Log.i(DEBUG_TAG, json.toString(4));
			dataObject = (json.isNull(KEY_DATA))? null : json.getJSONObject(KEY_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * get string value of the given key from the JSON string
	 */
	public static String getStringValueFromJSONString(String jsonString, String key){
		// Returns "" both for text that is not a JSON object and for a missing key, so a caller
		// cannot tell the two apart. The failure case logs the input text.
		String result = "";
		try {
			JSONObject json = new JSONObject(jsonString);
			result = json.optString(key);
		} catch(Exception e) {
			Log.e(DEBUG_TAG, "getStringValueFromJSONString: ### Cannot convert to JSONObject: " + jsonString);
		}
		return result;
	}

	private static String toJsonArrayString(String str){
		// Wraps the text in brackets only when it neither starts with "[" nor ends with "]". So
		// {"id":1} becomes [{"id":1}], "" becomes "[]", and [1,2] is unchanged. A null argument
		// throws NullPointerException, and every caller here catches it.
		if(!str.startsWith("[") && !str.endsWith("]")){
			str = "[" + str + "]";
		}
		return str;
	}
	
	public static String[] toStringArray(String str){
		// Returns null when the text is not a JSON array. Otherwise each element is converted with
		// optString, so an object element becomes its JSON text.
		String[] result = null;
		try {
			JSONArray json = new JSONArray(str);
			int size = json.length();
			
			result = new String[size];
			for(int i=0; i<size; i++){
				result[i] = json.optString(i);
			}
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "toStringArray: ### Cannot convert to JSONArray: " + str);
		}
		return result;
	}
}
