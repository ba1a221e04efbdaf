package com.lanvizo.groupbuyer.activities.main;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealSequence;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Issues the deal, coupon and member API requests through NetworkManager, stores parsed results
 * through DataManager, and reports each outcome as a local broadcast whose boolean extra
 * "intentSuccess" tells receivers whether the data was stored.
 */
public class AppManager implements NetworkManager.ConnectionListener {
	private Context _context;
	
	private User _loggedInUser;
	private DealDetail _selectedDeal;
	
	private GlobalSetting _globalSetting;
	
	/**
	 * Set while a request is in flight; each flag is cleared by its own failure callback and after
	 * a parsed response has been stored.
	 */
	private boolean _dealTotalPurchasedUpdating;
	private boolean _dealSequenceUpdating;
	
	/**
	 * Refreshes the totals for one deal. Because a deal id is always present here, the five-minute
	 * throttle below never applies.
	 */
	public void getDealTotalPurchasedInformationFromServer(int dealId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deal_id", String.valueOf(dealId));
		getDealTotalPurchasedInformationFromServer(params);
	}
	
	/**
	 * A missing "deal_id" means a full refresh of all deals. Without a global setting nothing is
	 * sent and no broadcast is made.
	 */
	private void getDealTotalPurchasedInformationFromServer(HashMap<String, String> params) {
		if (_globalSetting == null) return;
		
		// Kept final so the callbacks can tell a single-deal refresh from a full one.
		final String dealId = params.get("deal_id"); 
		
		// a full refresh (no deal id) is skipped if the last one is less than 5 minutes old
		final String timeStamp = getStringPreferenceForKey("DealTotalPurchaseUpdateStamp");
		if (dealId == null && timeStamp != null) {
			Date lastUpdateDate = BZDevice.convertDateStringToDate(timeStamp, "yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date();
			// A saved stamp later than the device clock gives a negative difference, which also
			// counts as fresh.
			long milliSeconds = curDate.getTime() - lastUpdateDate.getTime();
			Log.d("AppManager", "getDealTotalPurchasedInformationFromServer: " + milliSeconds);
			// 1000 * 60 * 5 = 300,000 ms, which fits easily in an int.
			if (milliSeconds < 1000 * 60 * 5) return;
		}
	
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		// Only a single-deal refresh sends deal_id. A full refresh leaves it out entirely.
		if (dealId != null) {
			httpTask.addParameter("deal_id", dealId);
		}
		// Tags the task with the same key that was used to build its URL.
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				_dealTotalPurchasedUpdating = true;
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				
				HashMap<String, Object> result = JSONParser.parseDealTotalPurchasedInformationData(data);
				if (result != null) {
					DataManager.getInstance(_context).updateDealTotalPurchasedInformation(result);
					
					// Only a full refresh writes the stamp, so a single-deal refresh never resets
					// the five-minute window.
					if (dealId == null) {
						String datetimeString = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
						savePreferenceForKey("DealTotalPurchaseUpdateStamp", datetimeString);
					} else {
						
						// The cached selected deal is reloaded from DataManager only when one is
						// selected, so it reflects the totals just stored.
						if (_selectedDeal != null) {
							// The catch covers a non-numeric "deal_id" in params. In that case the
							// selected deal is left as it was.
							try {
								int id = Integer.parseInt(dealId);
								_selectedDeal = getDealDetailById(id);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					
					// Cleared before the broadcast, so receivers already see the refresh as
					// finished.
					_dealTotalPurchasedUpdating = false;
					
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
					intent.putExtra("intentSuccess", true);
					//send intent to receiver
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				_dealTotalPurchasedUpdating = false;
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);				
			}});
	}
	
	/**
	 * The throttle here always applies, since there is no single-item variant.
	 */
	public void getDealSequenceInformationFromServer() {
		if (_globalSetting == null) return;
		
		// skipped if the last refresh is less than 5 minutes old
		final String timeStamp = getStringPreferenceForKey("DealSequenceUpdateStamp");
		if (timeStamp != null) {
			Date lastUpdateDate = BZDevice.convertDateStringToDate(timeStamp, "yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date();
			long milliSeconds = curDate.getTime() - lastUpdateDate.getTime();
			Log.d("AppManager", "getDealSequenceInformationFromServer: " + milliSeconds);
			if (milliSeconds < 1000 * 60 * 5) return;
		}
		
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_SEQUENCE_INFORMATION");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_SEQUENCE_INFORMATION");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				_dealSequenceUpdating = true;
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				List<DealSequence> dealSequenceList = JSONParser.parseDealSequenceInformationData(data);
				if (dealSequenceList != null) {
					DataManager.getInstance(_context).updateDealSequenceInformation(dealSequenceList);
					
					// The stamp is written only after the list is stored. A response that fails to
					// parse keeps the old stamp, so the next call tries again.
					String datetimeString = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
					savePreferenceForKey("DealSequenceUpdateStamp", datetimeString);
					
					// Cleared before the broadcast, for the same reason as the total-purchased
					// refresh.
					_dealSequenceUpdating = false;
					
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED");
					intent.putExtra("intentSuccess", true);
					//send intent to receiver
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				_dealSequenceUpdating = false;
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				
			}});
	}
	
	/**
	 * Requires a loaded global setting and a logged-in user; both are read without a null check. A
	 * null dealCoupon leaves coupon_id out of the request.
	 */
	public void getDealCouponFromServer(DealCoupon dealCoupon) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";
		// Captured at request time, so the parsed coupons are tied to the member who asked, even
		// if the logged-in user changes before the response arrives.
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		if (dealCoupon != null) {
			httpTask.addParameter("coupon_id", String.valueOf(dealCoupon.getId()));
		}
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				List<DealCoupon> couponList = JSONParser.parseDealCouponData(data, memId);
				// Unlike the deal refreshes, this always broadcasts on a finished request. A
				// response that does not parse is reported as false.
				boolean updated = false;
				if (couponList != null) {
					DataManager.getInstance(_context).updateDealCoupon(couponList);
					updated = true;
				}
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED");
				intent.putExtra("intentSuccess", updated);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);				
			}});
	}
	
	/**
	 * Uses the same endpoint as the coupon list, with type "detail" and one coupon_id. It has the
	 * same preconditions as getDealCouponFromServer.
	 */
	public void getCouponDetailFromServer(int couponId) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "detail";
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// memId ties the parsed coupon to the member captured when the request was made.
				DealCoupon dealCoupon = JSONParser.parseGetDealCouponDetailResult(data, memId);
				boolean updated = false;
				if (dealCoupon != null) {
					DataManager.getInstance(_context).updateDealCoupon(dealCoupon);
					updated = true;
				}
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED");
				intent.putExtra("intentSuccess", updated);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);		
			}});
	}
	
	/**
	 * Sends the chosen deal, coupon, sel_id and address_id with type "update". The coupon returned
	 * by the server replaces the stored one.
	 */
	public void setMemberCoupon(int dealId, int couponId, int selectiveId, int addressId) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "update";
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_SET_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("sel_id", String.valueOf(selectiveId));
		httpTask.addParameter("address_id", String.valueOf(addressId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SET_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// Success means the response parsed into a coupon; that coupon is then written to
				// DataManager.
				DealCoupon dealCoupon = JSONParser.parseSetMemberCouponResult(data, memId);
				boolean success = false;
				if (dealCoupon != null) {
					DataManager.getInstance(_context).updateDealCoupon(dealCoupon);
					success = true;
				}
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", success);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);				
			}});
		
	}
	
	/**
	 * Every string argument is added as a request parameter exactly as passed. No "type" parameter
	 * is sent for this endpoint.
	 */
	public void setDeliveryAddress(int dealId, int couponId, String date, String email, String address, String consignee, String consigneeTel) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_SET_DELIVERY_ADDRESS");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("d_date", date);
		httpTask.addParameter("d_email", email);
		httpTask.addParameter("d_address", address);
		httpTask.addParameter("d_consignee", consignee);
		httpTask.addParameter("d_consignee_tel", consigneeTel);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SET_DELIVERY_ADDRESS");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// The coupon parsed from the response replaces the stored one, tagged with the
				// member captured at request time.
				DealCoupon dealCoupon = JSONParser.parseSetDeliveryAddressResult(data, memId);
				boolean success = false;
				if (dealCoupon != null) {
					DataManager.getInstance(_context).updateDealCoupon(dealCoupon);
					success = true;
				}
				
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED");
				intent.putExtra("intentSuccess", success);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				
			}});		
	}
	
	/**
	 * Asks the server to send a coupon with type "send". Nothing local is stored, so the broadcast
	 * carries only the parser's result.
	 */
	public void sendCouponToMemberEmail(int couponId) {
		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "send";
		final int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_SEND_MEMBER_COUPON");
		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);
		httpTask.addParameter("coupon_id", String.valueOf(couponId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_SEND_MEMBER_COUPON");
		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {

			@Override
			public void onHttpTaskStarted(HttpTask httpTask) {
				
			}

			@Override
			public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult) {
				byte[] data = httpResult.getResponseData();
				// The result comes straight from the parser. It is false in the failure callback
				// as well.
				boolean success = JSONParser.parseSendMemberCouponResult(data);
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", success);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED");
				intent.putExtra("intentSuccess", false);
				//send intent to receiver
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}});		
	}
	
	/**
	 * Creates an account of type "normal" from email and password. A null name is left out of the
	 * request rather than sent empty.
	 */
	public void memberCreate(String email, String passwd, String name) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "create");
		params.put("account_type", "normal");
		params.put("email", email);
		params.put("password", passwd);
		if (name != null) params.put("name", name);

		memberCreate(params);
	}

	/**
	 * Creates an account of type "facebook" from an access token, with no email or password. Both
	 * overloads share the same request path.
	 */
	public void memberCreate(String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "create");
		params.put("account_type", "facebook");
		params.put("access_token", accessToken);
		
		memberCreate(params);
	}
}
