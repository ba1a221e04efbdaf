package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealDescription;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealListResponse;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.database.DealSequence;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.database.UserTotalPurchase;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches deal data from the server, writes it through DataManager and reports each outcome as a
 * local broadcast. Receivers key on the action strings and the "intentSuccess" extra, so those
 * names must stay in step with them.
 */
public class AppManager implements NetworkManager.ConnectionListener {
	private Context _context;
	private User _loggedInUser;
	private GlobalSetting _globalSetting;
	/**
	 * Static, so it is shared by every instance. The shown code never resets it, so it counts
	 * every call to getDealInBackground for the life of the process.
	 */
	private static int _backgroundCount = 0;
	private static String _dealTimeStamp = null;
	/**
	 * Set when a deal download starts and cleared when it ends or fails. The no-argument
	 * getDealListInfoFromServer() does nothing while it is true.
	 */
	private boolean _dealDataUpdating;

	/**
	 * From the sixth call on, this sends ACTION_DEAL_DATA_UPDATED with success true and makes no
	 * request, so listeners waiting on that broadcast are still released.
	 */
	private void getDealInBackground() {
		_backgroundCount++;

		/* Skip if more than threshold */
		if (_backgroundCount > 5) {
			Log.e("AppManager", "### Download too much, skip...");

			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
			intent.putExtra("intentSuccess", true);

			LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

			return;
		}

		String timeStamp = _dealTimeStamp;
		// Returns without any broadcast, so a caller waiting for ACTION_DEAL_DATA_UPDATED gets
		// nothing on this path.
		if (BZUtils.isNullOrEmptyString(timeStamp)) {
			Log.e("AppManager", "### Invalid time stamp...");
			return;
		}

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION");
		Log.e("AppManager", "getDealInBackground #" + _backgroundCount + " /urlString=" + urlString + " /_dealTimeStamp=" + _dealTimeStamp);

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("type", "update");
		parameters.put("timestamp", timeStamp);

		Iterator itr = parameters.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String value = parameters.get(key);
			httpTask.addParameter(key, value);
		}

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_DETAIL_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
				// This shares the flag with the paged list download, so the two downloads block
				// each other's no-argument entry point.
				_dealDataUpdating = true;
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				// Used only for logging. It is decoded with the platform default charset.
				String json = new String(responseData);
				Log.e("AppManager", "getDealInBackground #" + _backgroundCount + " result: " + json);

				List<DealDetail> dealList = JSONParser.parseDealDetailData(_context, responseData);
				// A null result means parsing failed: nothing is stored, but the flag is still
				// cleared below.
				if (dealList != null) {
					/* Save deal data into database */
					DataManager.getInstance(_context).updateDealDetail(dealList);

					/* Update exchange address */
					List<Integer> deleteDealIds = new ArrayList<Integer>();
					List<DealExchangeAddress> exchangeAddressList = new ArrayList<DealExchangeAddress>();

					for (DealDetail deal : dealList) {

						String address = deal.getExchangeAddress();
						List<DealExchangeAddress> addressList = JSONParser.parseDealExcahngeAddress(deal.getId(), deal.getLastPostDate(), address);

						// Every deal in the batch is queued for address deletion, even if its new
						// address list is empty. A deal whose addresses were dropped on the server
						// therefore loses them locally too.
						deleteDealIds.add(deal.getId());
						exchangeAddressList.addAll(addressList);
					}

					// The delete must run before the insert, or the fresh rows for these deal ids
					// would be removed with the old ones.
					DataManager.getInstance(_context).removeDealExchangeAddress(deleteDealIds);
					DataManager.getInstance(_context).updateDealExchangeAddress(exchangeAddressList);
				}

				// Asks for a collection once the response bytes and parsed lists are no longer
				// needed. The VM may ignore the request.
				System.gc();

				_dealDataUpdating = false;
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				_dealDataUpdating = false;
			}
		});
	}

	/**
	 * Entry point for an incremental update. It resumes from the last saved stamp, falls back to
	 * the default stamp on a first run, and always starts at page 0.
	 */
	public void getDealListInfoFromServer() {

		if (_dealDataUpdating)
			return;

		String timeStamp = getStringPreferenceForKey("DealDataUpdateStamp");
		if (BZUtils.isNullOrEmptyString(timeStamp))
			timeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");

		getDealListInfoFromServer(timeStamp, 0);
	}

	/**
	 * Builds a plain "update" request. Extras such as "deal_id" from an earlier request are not
	 * carried over.
	 */
	public void getDealListInfoFromServer(String timeStamp, int page) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "update");
		params.put("timestamp", timeStamp);
		params.put("page", String.valueOf(page));

		getDealListInfoFromServer(params);
	}

	/**
	 * params may be null, in which case only the fixed output, code and app_version parameters are
	 * sent.
	 */
	public void getDealListInfoFromServer(HashMap<String, String> params) {

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_LIST_INFORMATION");
		Log.e("AppManager", "getDealListInfoFromServer: " + urlString);

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		/* Add parameters */
		if (params != null) {
			Iterator itr = params.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				String value = params.get(key);
				httpTask.addParameter(key, value);
			}
		}

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_LIST_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
				_dealDataUpdating = true;

				String timeStamp = task.getParameters().get("timestamp");
				String defaultTimeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
				// Stays -1 if "page" is missing or not a number, so the initializing broadcast
				// below is skipped.
				int page = -1;
				try {
					page = Integer.parseInt(task.getParameters().get("page"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// ACTION_DEAL_DATA_INITIALIZING is sent only for page 0 of a load that began from
				// the default stamp, which is a first full download.
				if (timeStamp.equalsIgnoreCase(defaultTimeStamp) && page == 0) {
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZING");
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				boolean isSuccess = false;

				DealListResponse dealListResponse = JSONParser.parseDealListResponse(_context, responseData);
				if (dealListResponse != null && dealListResponse.getDealList() != null) {
					List<DealDetail> dealList = dealListResponse.getDealList();

					DataManager.getInstance(_context).updateDealDetail(dealList);

					/* Update exchange address */
					List<Integer> deleteDealIds = new ArrayList<Integer>();
					List<DealExchangeAddress> exchangeAddressList = new ArrayList<DealExchangeAddress>();

					for (DealDetail deal : dealList) {

						String address = deal.getExchangeAddress();
						List<DealExchangeAddress> addressList = JSONParser.parseDealExcahngeAddress(deal.getId(), deal.getLastPostDate(), address);

						deleteDealIds.add(deal.getId());
						exchangeAddressList.addAll(addressList);
					}

					DataManager.getInstance(_context).removeDealExchangeAddress(deleteDealIds);
					DataManager.getInstance(_context).updateDealExchangeAddress(exchangeAddressList);

					isSuccess = true;
				}

				System.gc();

				/* A time stamp of "0" means more pages are waiting */
				if (dealListResponse != null && dealListResponse.getTimeStamp().equals("0")) {
					String timeStamp = task.getParameters().get("timestamp");
					// The next page reuses the original stamp and leaves _dealDataUpdating true
					// across the whole chain. The new request's params hold only type, timestamp
					// and page, so "deal_id" is absent from its final broadcast.
					getDealListInfoFromServer(timeStamp, dealListResponse.getPage());
					Log.e("AppManager", "getDealListInfoFromServer: Still have data");
				} else {
					// This branch also runs when the response could not be parsed. The flag is
					// cleared, the stored stamp is kept and UPDATED reports success false.
					_dealDataUpdating = false;
					Log.e("AppManager", "getDealListInfoFromServer: Update done");

					// The stamp is saved only at the end of the chain, so an interrupted paged
					// download restarts from the previous stamp on the next call.
					if (dealListResponse != null && !BZUtils.isNullOrEmptyString(dealListResponse.getTimeStamp()))
						savePreferenceForKey("DealDataUpdateStamp", dealListResponse.getTimeStamp());

					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
					intent.putExtra("intentSuccess", isSuccess);
					// params is the map given to this particular request. After paging, that is
					// the map of the last page.
					if (params != null) {
						intent.putExtra("intentUpdateType", params.get("type"));
						intent.putExtra("deal_id", params.get("deal_id"));
					}

					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

					/* Check if finish init */
					String timeStamp = task.getParameters().get("timestamp");
					String defaultTimeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
					// After the last page of a first full download, ACTION_DEAL_DATA_INITIALIZED
					// also goes out with success true.
					if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
						Intent intent2 = new Intent();
						intent2.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
						intent2.putExtra("intentSuccess", true);
						LocalBroadcastManager.getInstance(_context).sendBroadcast(intent2);
					}
				}
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {

				// A failure on any page ends the chain here. On a first full download, INITIALIZED
				// reports false before UPDATED does.
				String timeStamp = task.getParameters().get("timestamp");
				String defaultTimeStamp = getStringPreferenceForKey("APP_MANAGER_DEFAULT_UPDATE_STAMP");
				if (timeStamp.equalsIgnoreCase(defaultTimeStamp)) {
					Intent intent = new Intent();
					intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED");
					intent.putExtra("intentSuccess", false);
					LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
				}

				_dealDataUpdating = false;

				Intent intent2 = new Intent();
				intent2.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED");
				intent2.putExtra("intentSuccess", false);
				if (params != null) {
					intent2.putExtra("intentUpdateType", params.get("type"));
					intent2.putExtra("deal_id", params.get("deal_id"));
				}
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent2);
			}
		});
	}

	/**
	 * Posts device details, the received deal ids, the stored display sequence and the database
	 * file for the current update.
	 */
	private void submitUpdateLog(List<DealDetail> dealList, String timeStamp) {
		String appVersion = BZDevice.getAppVersionString(_context, "%s");
		String deviceId = BZDevice.getDeviceId(_context);
		String deviceModel = BZDevice.getDeviceName();
		String osVersion = BZDevice.getOSVersionString();

		// Both lists start with a newline so that each entry sits on its own line. For example,
		// deal 12 with url "u" adds "12@u\n".
		String dealIds = "\n";
		String dealSeq = "\n";

		for (DealDetail deal : dealList) {
			dealIds += String.format("%d@%s\n", deal.getId(), deal.getDealUrl());
		}

		List<DealSequence> seqList = DataManager.getInstance(_context).getAllDealSequenceInformation();
		for (DealSequence seq : seqList) {
			// Each line reads type(category)|id|displayOrder, for example "a(b)|3|1".
			dealSeq += String.format("%s(%s)|%d|%d\n", seq.getType(), seq.getCategory(), seq.getId(), seq.getDisplayOrder());
		}

		String urlString = "API_CONSTANT_PATH_BZ_SUBMIT_UPDATE_LOG";

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.POST);

		httpTask.addParameter("appVersion", appVersion);
		httpTask.addParameter("deviceId", deviceId);
		httpTask.addParameter("deviceModel", deviceModel);
		httpTask.addParameter("osVersion", osVersion);
		httpTask.addParameter("platform", "Android");
		httpTask.addParameter("timestamp", timeStamp);
		httpTask.addParameter("dealIds", dealIds);
		httpTask.addParameter("dealSeq", dealSeq);

		// Environment.getDataDirectory() is normally "/data", so this resolves to
		// /data/data/<package>/databases/gbGroupBuyer.db.
		String filePath = Environment.getDataDirectory().toString() + "/data/com.lanvizo.groupbuyer.activities/databases/gbGroupBuyer.db";
		Log.d("AppManager", "filePath: " + filePath);
		httpTask.addFile("database", filePath);

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				String json = new String(responseData);
				Log.d("AppManager", "submit_update_log: " + json);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
			}
		});

	}

	/**
	 * Stores the description if it parses and always broadcasts ACTION_DEAL_DESCRIPTION_UPDATED.
	 * Receivers must handle a null or missing "intentDealDescription".
	 */
	public void getDealDescriptionFromServer(final int dealId) {

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "detail";

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_DESCRIPTION_INFORMATION");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_DESCRIPTION_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();
				DealDescription dealDescription = JSONParser.parseDealDescriptionData(responseData, dealId);
				if (dealDescription != null) {
					DataManager.getInstance(_context).updateDealDescription(dealDescription);
				}

				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED");
				intent.putExtra("intentDealDescription", dealDescription);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED");
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
		});
	}

	public void getDealSelectiveFromServer(final int dealId) {

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_DEAL_SELECTIVE_INFORMATION");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);
		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_DEAL_SELECTIVE_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();
				List<DealSelective> dealSelectvie = JSONParser.parseDealSelectiveData(responseData, dealId);

				boolean isSuccess = false;

				// A null list means the response did not parse. The broadcast then carries a null
				// list and success false.
				if (dealSelectvie != null) {
					DataManager.getInstance(_context).updateDealSelective(dealSelectvie);
					isSuccess = true;
				}

				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED");
				// The parser must return an ArrayList, or this cast throws.
				intent.putParcelableArrayListExtra("intentDealSelectvie", (ArrayList<DealSelective>) dealSelectvie);
				intent.putExtra("intentSuccess", isSuccess);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED");
				intent.putExtra("intentSuccess", false);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
		});
	}


	public void getUserTotalPurchasedFromServer(final int dealId) {

		Log.d("AppManager", "getUserTotalPurchasedFromServer: " + dealId);

		// Without a logged-in user, this reports success with an empty UserTotalPurchase and sends
		// no request.
		if (_loggedInUser == null) {
			Intent intent = new Intent();
			intent.setAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
			intent.putExtra("intentSuccess", true);
			intent.putExtra("intentUserTotalPurchased", new UserTotalPurchase());
			LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);

			Log.d("AppManager", "getUserTotalPurchasedFromServer null user");
			return;
		}

		String output = getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT");
		String code = _globalSetting.getCode();
		String type = "list";

		int memId = _loggedInUser.getId();
		String memKey = _loggedInUser.getKey();

		String urlString = getApiUrlString("API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");

		HttpTask httpTask = new HttpTask();
		httpTask.setUrlString(urlString);
		httpTask.setType(HttpTask.Type.DATA);
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

		httpTask.addParameter("output", output);
		httpTask.addParameter("code", code);
		httpTask.addParameter("type", type);

		httpTask.addParameter("member_id", String.valueOf(memId));
		httpTask.addParameter("mem_key", memKey);

		httpTask.addParameter("deal_id", String.valueOf(dealId));
		httpTask.addParameter("app_version", BZDevice.getAppVersionString(_context, "%s"));

		httpTask.addExtraInfo("connectApi", "API_CONSTANT_PATH_GET_TOTAL_PURCHASED_INFORMATION");

		NetworkManager.getInstance().startHttpTaskImmediately(httpTask, new NetworkManager.SingleRequestListener() {
			@Override
			public void onHttpTaskStarted(HttpTask task) {
			}

			@Override
			public void onHttpTaskFinished(HttpTask task, HttpResult result) {
				byte[] responseData = result.getResponseData();

				UserTotalPurchase userTotalPurchase = JSONParser.parseUserTotalPurchasedData(responseData);

				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
				// Success is reported whenever a response arrives, so the parsed purchase may
				// still be null.
				intent.putExtra("intentSuccess", true);
				intent.putExtra("intentUserTotalPurchased", userTotalPurchase);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}

			@Override
			public void onHttpTaskFailed(HttpTask task, HttpResult result) {
				Intent intent = new Intent();
				intent.setAction("com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED");
				intent.putExtra("intentSuccess", false);
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
		});

	}

	public void getDealTotalPurchasedInformationFromServer() {

		HashMap<String, String> dealTotalPurchasedSeqs = new HashMap<String, String>();

		// Delegates with an empty map, so the overload receives no sequence entries.
		getDealTotalPurchasedInformationFromServer(dealTotalPurchasedSeqs);

	}

}
