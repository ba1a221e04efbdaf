package com.lanvizo.groupbuyer.activities.main;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZNetwork;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.MyApplication;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.Campaign;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.database.ExpireStampInfo;
import com.lanvizo.groupbuyer.activities.database.Merchant;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Facade over DataManager, shared preferences, AlarmManager and the application object; when no
 * user is logged in, user-scoped lookups pass user id 0.
 */
public class AppManager implements NetworkManager.ConnectionListener {
	private AppSetting.Language _appLanguage;
	private DecimalFormat _decimalFormat = new DecimalFormat("#0.00");
	private Context _context;
	private User _loggedInUser;

	/**
	 * Repeats daily from the next local midnight in the device zone; milliseconds are not cleared,
	 * so the trigger keeps the current millisecond.
	 */
	public void startCouponReminderAlarm() {
		boolean reminderOn = getBooleanPreferenceForKey("APP_SETTING_NOTIFICATION_REMINDER", true);
		if (reminderOn) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			int interval = 1000 * 60 * 60 * 24;
			Intent intent = new Intent(_context, CouponAlarmReceiver.class);
			// Request code 90005 must match stopCouponReminderAlarm; FLAG_UPDATE_CURRENT means a
			// second start replaces this alarm rather than adding one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90005,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
		}
	}

	public void stopCouponReminderAlarm() {
		Intent intent = new Intent(_context, CouponAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90005, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public String getLocationNotificationImagePath(String sourcePath) {
		// Keeps only the text after the last "/", so "a/b/c.png" gives "c.png"; with no "/",
		// lastIndexOf returns -1 and the whole string is kept.
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_LOCATION_NOTIFICATION_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}

	/**
	 * A null location is ignored and the previously stored value is kept.
	 */
	public void saveUserLocation(Location location) {
		if (location != null) {
			String locString = location.getLatitude() + "," + location.getLongitude();
			String encodedLocString = BZNetwork.encodeString(locString);
			savePreferenceForKey("lastLoc", encodedLocString);
		}
	}

	/**
	 * Only a stored value that splits into exactly two parts yields a Location; otherwise null is
	 * returned. A part that fails to parse leaves that coordinate at 0, and a Location is still
	 * returned.
	 */
	public Location getUserLastLocation() {
		Location location = null;
		String encodedLocString = getStringPreferenceForKey("lastLoc");
		if (encodedLocString != null) {
			String[] loc = BZNetwork.decodeString(encodedLocString).split(",");
			if (loc.length == 2) {
				double latitude = 0;
				double longitude = 0;
				try {
					latitude = Double.parseDouble(loc[0]);
					longitude = Double.parseDouble(loc[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				location = new Location("");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
			}
		}
		return location;
	}

	public void savePmLocation(Location location) {
		if (location != null) {
			String locString = location.getLatitude() + "," + location.getLongitude();
			String encodedLocString = BZNetwork.encodeString(locString);
			savePreferenceForKey("pmLoc", encodedLocString);
		}
	}

	public Location getPmLocation() {
		Location location = null;
		String encodedLocString = getStringPreferenceForKey("pmLoc");
		if (encodedLocString != null) {
			String[] loc = BZNetwork.decodeString(encodedLocString).split(",");
			if (loc.length == 2) {
				double latitude = 0;
				double longitude = 0;
				try {
					latitude = Double.parseDouble(loc[0]);
					longitude = Double.parseDouble(loc[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				location = new Location("");
				location.setLatitude(latitude);
				location.setLongitude(longitude);
			}
		}
		return location;
	}

	public void startLocationAlarm() {
		boolean reminderOn = getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
		if (reminderOn) {
			Log.d("AppManager", "startLocationAlarm");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// Fields are read and set in GMT+8, not the device zone. At 15:30 the alarm starts
			// tomorrow at 12:00; at 09:00 it starts today at 12:00.
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			// past today's noon: start tomorrow
			if (calendar.get(Calendar.HOUR_OF_DAY) > 12
					|| (calendar.get(Calendar.HOUR_OF_DAY) == 12 && calendar.get(Calendar.MINUTE) > 0)) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// At 12:00 exactly the minute is 0, so today's noon is kept even though it has just
			// passed; AlarmManager delivers a trigger time in the past at once.
			int interval = 1000 * 60 * 60 * 24; // 24 hour
			Intent intent = new Intent(_context, LocationAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90016,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
		}
	}

	public void stopLocationAlarm() {
		Log.d("AppManager", "stopLocationAlarm");
		Intent intent = new Intent(_context, LocationAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90016, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Spreads the one-shot report alarm over half-hour slots by device id. With the default count
	 * of 12, id 25 gives group 1, so 00:30 GMT+8; ids in groups 0..11 land between 00:00 and
	 * 05:30. Without a device id the group equals the count, so 12 gives 06:00. A stored count of
	 * 0 with a non-zero id throws ArithmeticException.
	 */
	public void setReportLocationAlarm() {
		int bzDeviceId = getIntPreferenceForKey("APP_SETTING_BZ_DEVICE_ID", 0);
		int userGroupCount = getIntPreferenceForKey("APP_SETTING_BZ_USER_GROUP_COUNT", 12);
		int groupId;
		if (bzDeviceId != 0) {
			groupId = bzDeviceId % userGroupCount;
		} else {
			groupId = userGroupCount;
		}

		int hour = groupId / 2;
		int minute = groupId % 2 == 0 ? 0 : 30;

		Log.w("AppManager", "bzDeviceId: " + bzDeviceId + " | groupId: " + groupId + " - time: " + hour + ":" + minute);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Switching the zone after setting the time keeps the instant, so the hour and minute set
		// below are GMT+8 wall-clock fields.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// The day is added before the slot is set, so the alarm always falls on the next day, even
		// when today's slot is still ahead.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);

		Intent intent = new Intent(_context, ReportAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90017, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		
		// One-shot, not repeating; the next report time is only set when this method is called
		// again.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	// Merchant

	public List<MerchantDetails> loadAllAvailableMerchantList(Location location) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getAllMerchant(location, 0f);
		return merchantList;
	}

	public List<MerchantDetails> loadAllAvailableMerchantListWithoutDuplication(Location location) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getAllMerchantWithoutDuplication(
				location, 0f);
		return merchantList;
	}

	public List<Merchant> loadMerchants(List<Integer> idList) {
		List<Merchant> merchantList = DataManager.getInstance(_context).getMerchantById(idList);
		return merchantList;
	}

	public List<MerchantDetails> loadMerchantDetails(List<Integer> idList) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getMerchantDetailsById(idList);
		return merchantList;
	}

	public MerchantDetails loadMerchantById(int merchantId) {
		List<Integer> idList = new ArrayList<Integer>();
		idList.add(merchantId);
		List<MerchantDetails> merchantList = loadMerchantDetails(idList);
		MerchantDetails merchant = null;
		// Returns the first match, or null when nothing matches.
		if (merchantList != null && merchantList.size() > 0) {
			merchant = merchantList.get(0);
		}
		return merchant;
	}

	public List<MerchantDetails> loadMyStampMerchantList() {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).getUserRedeemedMerchant(userId);
		return merchantList;
	}

	public List<MerchantDetails> searchMerchants(String keyword) {
		List<MerchantDetails> merchantList = DataManager.getInstance(_context).searchMerchants(keyword);
		return merchantList;
	}

	public String getMerchantImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MERCHANT_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}

	public String getMerchantHtmlBasePath() {
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		// dataRoot is appended without a separator, so any separator has to be part of the stored
		// value.
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}

	public String loadMerchantHtmlString() {
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		// The stored file name is a format pattern that receives the language name; it is joined
		// to dataRoot with no separator.
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_MERCHANT"),
				_appLanguage.getName());
		String htmlPath = dataRoot + filename;
		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}

	public List<Campaign> loadAvailableMerchantCampaign(int merchantId) {
		List<Campaign> campaignList = DataManager.getInstance(_context).getStampCampaignByMerchantId(merchantId);
		return campaignList;
	}
	
	public List<MerchantGift> loadAvailableGiftForCampaign(Campaign campaign) {
		List<MerchantGift> giftList = DataManager.getInstance(_context).getMerchantGiftByCampaignId(campaign.getId());
		return giftList;
	}
	
	public List<MerchantGiftRedeem> loadUserRedeemedGiftListForCampaign(Campaign campaign) {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		List<MerchantGiftRedeem> redeemList = DataManager.getInstance(_context).getMerchantGiftRedeemListByCampaignIdAndUserId(campaign.getId(), userId);
		return redeemList;
	}

	public List<StampRedeem> loadUserRedeemedStampForCampaign(Campaign campaign, boolean available) {
		return loadUserRedeemedStampForCampaign(campaign.getId(), available);
	}
	
	public List<StampRedeem> loadUserRedeemedStampForCampaign(int campaignId, boolean available) {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		List<StampRedeem> stampList = DataManager.getInstance(_context).getStampRedeemByCampaignIdAndUserId(campaignId, userId, available);
		return stampList;
	}

	public MerchantGiftRedeem loadUserLatestRedeemedGift(int giftId) {
		int userId = _loggedInUser == null ? 0 : _loggedInUser.getId();
		MerchantGiftRedeem redeem = DataManager.getInstance(_context).getLatestMerchantGiftRedeemByGiftIdAndUserId(giftId, userId);
		return redeem;
	}

	public List<ECoupon> loadAvailableMerchantCoupons(int merchantId) {
		List<ECoupon> couponList = DataManager.getInstance(_context).getECouponByMerchantId(merchantId);
		return couponList;
	}

	public String getMerchantCouponImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MERCHANT_COUPON_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}
	
	public String getMerchantGiftImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MERCHANT_GIFT_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}

	public MerchantBeacon getMerchantBeacon(String uuid, int major, int minor, int type) {
		MerchantBeacon beacon = DataManager.getInstance(_context).getMerchantBeacon(uuid, major, minor, type);
		return beacon;
	}

	public List<Mission> loadAllAvailableMissionList() {
		int userId;
		if (_loggedInUser == null) {
			userId = 0;
		} else {
			userId = _loggedInUser.getId();
		}
		// Missions are sorted by Mission's natural order before completion flags are applied.
		List<Mission> missionList = DataManager.getInstance(_context).getAllMission(10, userId);
		
		Collections.sort(missionList);
		Set<String> completedMissionSet = getStringSetPreferenceForKey("CompletedMissions");
		
		if (completedMissionSet != null) {
			for (Mission mission : missionList) {
				// Completed mission ids are stored as strings, so the id is converted before
				// lookup; a missing set leaves every mission as not completed.
				if (completedMissionSet.contains(String.valueOf(mission.getId()))) {
					mission.setCompleted(true);
					Log.e("AppManager", "completed: " + mission.getId());
				}
			}
		}
		
		return missionList;
	}

	public Mission loadMissionById(int missionId) {
		Mission mission = DataManager.getInstance(_context).getMissionById(missionId);
		return mission;
	}

	public String getMissionImagePath(String sourcePath) {
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_MISSION_DATA_ROOT");
		String imagePath = dataRoot + File.separator + filename;
		return imagePath;
	}
	
	/**
	 * More than 1 gives the counted form, exactly 1 the last-day text, and 0 or less the ended
	 * text.
	 */
	public String getMissionDayLeftString(int daysLeft) {
		String daysLeftString = _context.getString(R.string.MERCHANT_MISSION_ENDED);
		if (daysLeft > 1) {
			daysLeftString = _context.getString(R.string.MERCHANT_MISSION_DAYS_LEFT, daysLeft);
		} else if (daysLeft == 1) {
			daysLeftString = _context.getString(R.string.MERCHANT_MISSION_DAYS_LEFT_LAST);
		}
		return daysLeftString;
	}

	public void startStampReminderAlarm() {
		boolean reminderOn = getBooleanPreferenceForKey("APP_SETTING_STAMP_REMINDER", true);
		if (reminderOn) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			int interval = 1000 * 60 * 60 * 24;
			
			Intent intent = new Intent(_context, StampAlarmReceiver.class);
			// Request code 90500 must match stopStampReminderAlarm for cancel to find this alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90500,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
		}
	}
	
	public void stopStampReminderAlarm() {
		Intent intent = new Intent(_context, StampAlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 90500, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
	
	public int getWillExpireStampCount(int userId, int expireDay) {
		int count = DataManager.getInstance(_context).getWillExpireStampCount(userId, expireDay);
		return count;
	}
	
	public List<ExpireStampInfo> getWillExpireStampInfo(int userId, int expireDay){
		List<ExpireStampInfo> infoList = DataManager.getInstance(_context).getWillExpireStampInfo(userId, expireDay);
		return infoList;
	}

	public void startBackgroundBeaconScan() {
		// Uses the same preference as the location alarm, default off; stopping is unconditional.
		boolean receiveNotification = getBooleanPreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
		if (receiveNotification) {
			MyApplication app = (MyApplication) _context.getApplicationContext();
			app.startBackgroundBeaconScan();
		}
	}

	public void stopBackgroundBeaconScan() {
		MyApplication app = (MyApplication) _context.getApplicationContext();
		app.stopBackgroundBeaconScan();
	}

	public String formatPrice(double price) {
		// "#0.00" always gives two decimals: 5 becomes "5.00" and 0.5 becomes "0.50".
		return _context.getString(R.string.COMMON_HK_DOLLAR_FORMAT) + _decimalFormat.format(price);
	}

	public String formatDistnace(double distanceKM) {
		String distString;
		// Values are truncated, not rounded: 0.4567 km gives 456 metres, and 2.9 km gives 2
		// kilometres.
		if (distanceKM < 1) {
			int meter = (int) (distanceKM * 1000);
			distString = String.valueOf(meter) + _context.getString(R.string.COMMON_DISTANCE_METER);
		} else {
			int kilometer = (int) distanceKM;
			distString = String.valueOf(kilometer) + _context.getString(R.string.COMMON_DISTANCE_KILOMETER);
		}
		return distString;
	}

	public String formatGroupDollar(double groupDollar) {
		return _decimalFormat.format(groupDollar);
	}
	
	public boolean isDealExpired(String dealEndDate) {
		// Strings longer than 10 characters are parsed with a time part; shorter ones are parsed
		// with the date-only pattern.
		Date endDate = BZDevice.convertDateStringToDate(dealEndDate, dealEndDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Date curDate = new Date();
		
		return curDate.after(endDate);
	}

	public boolean isDealSelectiveAvailable(String selectiveDate, int delayDay) {
		Date selDate = BZDevice.convertDateStringToDate(selectiveDate, selectiveDate.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The comparison point is midnight, delayDay days from today. The result is true when the
		// date falls on or after that midnight.
		calendar.add(Calendar.DAY_OF_MONTH, delayDay);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date checkDate = calendar.getTime();
		
		return selDate.compareTo(checkDate) >= 0;
	}

	public boolean isAppInForeground() {
		ActivityManager.RunningTaskInfo componentInfo = ((ActivityManager) _context.getSystemService(
				Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
		return componentInfo.topActivity.getPackageName().equals(_context.getPackageName());
	}

	public boolean isEmailValid(String email) {
		String regex = _context.getString(R.string.COMMON_REGEX_EMAIL);
		return email.matches(regex);
	}

	public boolean isPhoneValid(String phone) {
		String regex = _context.getString(R.string.COMMON_REGEX_TELEPHONE);
		return phone.matches(regex);
	}

	public String getDealsUpdateTimeString() {
		String timeString = "";
		String timeStamp = getStringPreferenceForKey("DealDataUpdateStamp");
		if (!BZUtils.isNullOrEmptyString(timeStamp)) {
			long stamp;
			try {
				// The stored stamp is in seconds. A value of 0 or one that fails to parse gives an
				// empty string; a valid value is formatted in the device zone.
				stamp = Long.parseLong(timeStamp) * 1000;
				if (stamp == 0) {
					return timeString;
				}
			} catch (Exception e) {
				return timeString;
			}

			Date date = new Date();
			date.setTime(stamp);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timeString = dateFormat.format(date);
		}
		return timeString;
	}
	
	public int calculateDaysLeft(String endDateString) {
		Date endDate = BZDevice.convertDateStringToDate(endDateString, endDateString.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Date todayDate = new Date();
		// Integer division truncates toward zero, then 1 is added. 36 hours ahead gives 2, 2 hours
		// ahead gives 1, and 2 hours past also gives 1, because the -0.08 day truncates to 0. 30
		// hours past gives 0.
		int daysLeft = (int) ((endDate.getTime() - todayDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
		return daysLeft;
	}
	
	public int calculateDaysLeft(String endDateString, int extraDays) {
		Date endDate = BZDevice.convertDateStringToDate(endDateString, endDateString.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		// Moves the end date by extraDays before the same day count is taken, so an extra day
		// raises the result by one.
		calendar.add(Calendar.DAY_OF_MONTH, extraDays);
		endDate = calendar.getTime();
		Date todayDate = new Date();
		int daysLeft = (int) ((endDate.getTime() - todayDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
		return daysLeft;
	}
}
