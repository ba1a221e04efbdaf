package com.lanvizo.groupbuyer.activities.main;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.lanvizo.groupbuyer.activities.CompanyInfoFragment;
import com.lanvizo.groupbuyer.activities.PaymentActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.database.DealDescription;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.database.DealDetailGroup;
import com.lanvizo.groupbuyer.activities.database.DealExchangeAddress;
import com.lanvizo.groupbuyer.activities.database.DealLocation;
import com.lanvizo.groupbuyer.activities.database.DealNearBy;
import com.lanvizo.groupbuyer.activities.database.DealSelective;
import com.lanvizo.groupbuyer.activities.database.DealSubCategory;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.database.Gift;
import com.lanvizo.groupbuyer.activities.database.GroupDollarTransaction;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.network.NetworkManager;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppManager implements NetworkManager.ConnectionListener
{	
	private Context _context;
	private User _loggedInUser;
	private GlobalSetting _globalSetting;
	private AppSetting.Language _appLanguage;
	private DealDetail _selectedDeal;

	/**
	 * Requires a logged-in user. The change is written to "user_data.bz" before updateCustomerInfo
	 * runs, so the local copy is updated first.
	 */
	public void updateUserAgeGroup(int ageGroup)
	{
		_loggedInUser.setAgeGroup(ageGroup);
		BZFile.saveSerializableObjectToAppDataFolder(_context, _loggedInUser, "user_data.bz");
		
		updateCustomerInfo();
	}

	public List<DealCategory> getDealCategoryList()
	{
		List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
		return categoryList;
	}
	
	/**
	 * The preference value is a format with one %s for the icon name. 0 is returned both when no
	 * drawable matches and when the lookup throws.
	 */
	public int getCategoryMenuIconResId(String iconName) 
	{
		String iconFormat = getStringPreferenceForKey("SIDE_MENU_ICON_IMAGE_NAME");
		String iconFullName = String.format(iconFormat, iconName);
		int resId = 0;
		try {
			resId = _context.getResources().getIdentifier(iconFullName, "drawable", _context.getPackageName());	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return resId;
	}
	
	public List<DealSubCategory> getDealSubCategoryList(String categoryCode)
	{
		List<DealSubCategory> subCategoryList = DataManager.getInstance(_context).getDealSubCategory(categoryCode);
		return subCategoryList;
	}
	
	public List<DealLocation> getDealLocationList()
	{
		List<DealLocation> locationList = DataManager.getInstance(_context).getAllDealLocation();
		return locationList;
	}
	
	/**
	 * The main deal, if any, comes first as a group with null name and code. After it comes one
	 * group per category that has deals. Without global settings the limit is 0, the same value
	 * showMore passes.
	 */
	public List<DealDetailGroup> getLatestDealDetailList()
	{
		int showLimit = 0;
		if(_globalSetting != null) {
			showLimit = _globalSetting.getDealShowCoupon();
		}
		
		List<DealDetailGroup> groupList = new ArrayList<DealDetailGroup>();
			
		//Create main deal detail group.
		DealDetail mainDeal = DataManager.getInstance(_context).getMainDealDetail();
		if(mainDeal != null) {
			List<DealDetail> mainDealList = new ArrayList<DealDetail>();
			mainDealList.add(mainDeal);

			// A null name and code mark the group that holds only the main deal.
			DealDetailGroup group = new DealDetailGroup(null, null, mainDealList);	
			groupList.add(group);
		}

		List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
		for(DealCategory category : categoryList) {
			List<DealDetail> detailList = DataManager.getInstance(_context).getIndexDealDetail(category.getCode(), showLimit);
			if(detailList.size() != 0) {
				// Category names are looked up by the current app language name.
				String groupName = category.getName(_appLanguage.getName());
				DealDetailGroup group = new DealDetailGroup(groupName, category.getCode(), detailList);	
				groupList.add(group);	
			}
		}

		Log.d("AppManager", "getLatestDealDetailList: " + groupList.size());
		return groupList;
	}
	
	/**
	 * Builds the "new" list from chunk categories "new_1" to "new_N", e.g. 3 reads new_1, new_2
	 * and new_3 in that order. A currentChunk of 0 still adds a "new" group, with an empty deal
	 * list. Without a category coded "new" (any case), nothing is returned, not even the main
	 * deal.
	 */
	public List<DealDetailGroup> getLatestDealDetailList(int currentChunk)
	{
    	List<DealDetailGroup> groupList = new ArrayList<DealDetailGroup>();
		
		List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
		
		//Get new category.
		DealCategory newCategory = null;
		for(DealCategory category : categoryList) {
			if(category.getCode().equalsIgnoreCase("new")) {
				newCategory = category;
				break;
			}
		}
			
		if(newCategory != null) {
			DealDetail mainDeal = DataManager.getInstance(_context).getMainDealDetail();
			if(mainDeal != null) {
				List<DealDetail> mainDealList = new ArrayList<DealDetail>();
				mainDealList.add(mainDeal);

				DealDetailGroup group = new DealDetailGroup(null, null, mainDealList);	
				groupList.add(group);	
			}

			List<DealDetail> chunkList = new ArrayList<DealDetail>();
			for(int i = 1; i <= currentChunk; i++) {
				String categoryCode = String.format("new_%s", Integer.toString(i));
				List<DealDetail> detailList = DataManager.getInstance(_context).getIndexDealDetail(categoryCode, 0);
				chunkList.addAll(detailList);
			}
			
			String groupName = newCategory.getName(_appLanguage.getName());
			DealDetailGroup group = new DealDetailGroup(groupName, newCategory.getCode(), chunkList);	
			groupList.add(group);
		}

		return groupList;
	}
	
	/**
	 * Returns an empty list when global settings are not loaded. showMore replaces the configured
	 * record limit with 0.
	 */
	public List<DealDetailGroup> getLatestDealDetailList(boolean showMore)
	{
		List<DealDetailGroup> groupList = new ArrayList<DealDetailGroup>();
		if(_globalSetting != null) {
			int limit = _globalSetting.getDealShowRecord();
			if(showMore) {
				limit = 0;
			}
			
			List<DealCategory> categoryList = DataManager.getInstance(_context).getAllDealCategory();
			
			//Get new category.
			DealCategory newCategory = null;
			for(DealCategory category : categoryList) {
				if(category.getCode().equalsIgnoreCase("new")) {
					newCategory = category;
					break;
				}
			}
			
			if(newCategory != null) {
				DealDetail mainDeal = DataManager.getInstance(_context).getMainDealDetail();
				if(mainDeal != null) {
					List<DealDetail> mainDealList = new ArrayList<DealDetail>();
					mainDealList.add(mainDeal);

					DealDetailGroup group = new DealDetailGroup(null, null, mainDealList);	
					groupList.add(group);	
				}
				
				List<DealDetail> detailList = DataManager.getInstance(_context).getIndexDealDetail(newCategory.getCode(), limit);	
			
				String groupName = newCategory.getName(_appLanguage.getName());
				DealDetailGroup group = new DealDetailGroup(groupName, newCategory.getCode(), detailList);	
				groupList.add(group);	
			}
		}
		
		return groupList;
	}
	
	public boolean isLatestDealHasMoreChunk(int chunk)
	{
		boolean hasMore = DataManager.getInstance(_context).hasMoreIndexDealDetail(chunk);
		return hasMore;
	}
	
	public List<DealDetail> getDealDetailListByCategory(String categoryCode)
	{
		List<DealDetail> detailList = DataManager.getInstance(_context).getDealDetailByCategory(categoryCode, 0);
		return detailList;
	}
	
	public List<DealDetail> getDealDetailListByKeyword(String keyword)
	{
		List<DealDetail> detailList = DataManager.getInstance(_context).getDealDetailByKeyword(keyword);
		return detailList;
	}
	
	public DealDetail getDealDetailById(int dealId)
	{
		DealDetail dealDetail = DataManager.getInstance(_context).getDealDetailById(dealId);
		return dealDetail;
	}
	
	public List<DealNearBy> getDealNearByList(Location location)
	{
		List<DealNearBy> dealList = DataManager.getInstance(_context).getDealNearBy(location, 2.0f);
		return dealList;
	}
	
	public List<DealExchangeAddress> getDealExchangeAddressList(int dealId)
	{
		List<DealExchangeAddress> addressList = DataManager.getInstance(_context).getDealExchangeAddress(dealId);
		return addressList;
	}
	
	public String getDealImagePath(int dealId, String sourcePath)
	{	
		// Keeps only the text after the last "/"; a path without "/" is used whole, e.g.
		// "a/b/c.jpg" gives "c.jpg".
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_DEAL_DATA_ROOT");
		// No separator is added after dataRoot, so the root must end with one, e.g. root +
		// "12/c.jpg".
		String imagePath = dataRoot + String.valueOf(dealId) + File.separator + filename;

		return imagePath;
	}
	
	public String getDealNearByHtmlBasePath()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}
	
	public String loadDealNearByHtmlString()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		
		// The file name format takes the app language name through %s, so each language has its
		// own HTML file.
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DEAL_NEARBY"), _appLanguage.getName());
		String htmlPath = dataRoot + filename;

		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}
	
	public DealDescription getDealDescriptionById(int dealId)
	{
		DealDescription dealDescription = DataManager.getInstance(_context).getDealDescriptionByDealId(dealId);
		return dealDescription;
	}
	
	public String getDealDescriptionHtmlBasePath()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}
	
	public String loadDealDescriptionHtmlString()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DEAL_DESCRIPTION"), _appLanguage.getName());
		
		String htmlPath = dataRoot + filename;

		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}
	
	public String getDealShareUrl(DealDetail dealDetail)
	{
		String htmlPrefix = getStringPreferenceForKey("API_CONSTANT_DEAL_PREFIX");
		String htmlPath = htmlPrefix + dealDetail.getDealUrl();
		return htmlPath;
	}
	
	public List<DealSelective> getDealSelectiveList(int dealId)
	{
		List<DealSelective> selectiveList = DataManager.getInstance(_context).getDealSelective(dealId);
		return selectiveList;
	}
		
	/**
	 * Needs _globalSetting, _loggedInUser and _selectedDeal to be set. The deal id comes from
	 * _selectedDeal, not from the option list or address.
	 */
	public String getPaymentUrl(PaymentActivity.Type type, List<DealSelective> selectedOptionList, DealExchangeAddress address, int qty)
	{
		// Stays empty for any type other than PAYPAL or GROUP_DOLLAR, and "type=" is still sent.
		String paymentType = "";
		switch(type) {
		case PAYPAL:
            paymentType = "payment";
            break;
            
		case GROUP_DOLLAR:
			paymentType = "groupdollar";
			break;
        }
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code",	_globalSetting.getCode());
		params.put("type",	paymentType);
		params.put("id", String.valueOf(_loggedInUser.getId()));
		params.put("mem_key", _loggedInUser.getKey());
		params.put("deal_id", String.valueOf(_selectedDeal.getId()));
		params.put("qty", String.valueOf(qty));
		params.put("lang", _appLanguage.getName());
		
		//Add mobile data.
		params.put("device_platform", "android");		
		params.put("device_os", BZDevice.getOSVersionString());
		params.put("app_version", BZDevice.getAppVersionString(_context, "%s"));
		
		//Add response format data.
		params.put("output", getStringPreferenceForKey("API_CONSTANT_DEFAULT_OUTPUT_FORMAT"));
		
		if(address != null) {
			params.put("address_id", String.valueOf(address.getAddressId()));
		}
		
		if(selectedOptionList != null) {
			int size = selectedOptionList.size();
			String[] selIdArray = new String[size];
			for(int i = 0; i < size; i++) {
				DealSelective selective = selectedOptionList.get(i);
				selIdArray[i] = String.valueOf(selective.getId());
			}
			
			// Option ids are colon-joined, e.g. ids 3 and 7 give "3:7". An empty list still sends
			// sel_id with an empty value; only a null list omits it.
			String selIdString = TextUtils.join(":", selIdArray);
			params.put("sel_id", selIdString);
		}

		Log.d("AppManager", "selectedOptionList: " + (selectedOptionList != null ? selectedOptionList.size() : null));
		
		StringBuilder builder = new StringBuilder();
		for(String key : params.keySet()) {
			String value = params.get(key);
			
			try {
				// URLEncoder.encode throws NullPointerException on a null value, so every getter
				// feeding params must return non-null. If UTF-8 were unsupported, the raw value
				// would be appended unencoded.
				value = URLEncoder.encode(value, "UTF-8");	
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			
			builder.append("&" + key + "=" + value);
		}
		// Every value is URL-encoded, so the only literal "&" left is the leading one. Turning it
		// into "?" yields a query string, e.g. "&qty=2&lang=en" becomes "?qty=2&lang=en".
		// Parameter order follows HashMap iteration and is not fixed.
		String queryString = builder.toString().replaceFirst("&", "?");
		
		String urlString = getApiUrlString("API_CONSTANT_PATH_PAYMENT") + queryString;
		Log.i("AppManager", "urlString: " + urlString);
		
		return urlString;
	}

	public List<DealCoupon> getDealCouponList(DealCoupon firstCoupon, DealCoupon lastCoupon, int limit)
	{
		List<DealCoupon> couponList = DataManager.getInstance(_context).getDealCoupon(_loggedInUser.getId(), firstCoupon, lastCoupon, limit);
		return couponList;
	}
	
	public List<DealCoupon> getWillExpireDealCouponList()
	{
		List<DealCoupon> couponList = DataManager.getInstance(_context).getWillExpireDealCoupon(_loggedInUser.getId(), 7);
		return couponList;
	}
	
	public DealCoupon getDealCouponByCouponId(int couponId)
	{
		// Only this coupon lookup tolerates a missing user. The other coupon and transaction
		// queries dereference _loggedInUser directly.
		if(_loggedInUser == null){
			return null;
		}
		
		DealCoupon coupon = DataManager.getInstance(_context).getDealCouponByCouponId(_loggedInUser.getId(), couponId);
		return coupon;
	}
	
	public String getDealCouponHtmlBasePath()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String basePath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot;
		return basePath;
	}
	
	public String loadDealCouponHtmlString()
	{
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		
		String filename = String.format(getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DEAL_COUPON"), _appLanguage.getName());
		
		String htmlPath = dataRoot + filename;

		String htmlString = loadHtmlStringFromFile(htmlPath);
		return htmlString;
	}
	
	public String getCouponImagePath(int dealId, String couponCode)
	{	
		// Coupon images are named by deal id and coupon code, e.g. deal 12 with code ABC gives
		// "12_ABC.jpg".
		String filename = dealId + "_" + couponCode + ".jpg";
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_COUPON_DATA_ROOT");
		String imagePath = dataRoot + filename;

		return imagePath;
	}
	
	public String getCouponStatusString(String status, boolean couponIsDownload)
	{
		String couponStatus;
		// Status is matched ignoring case and must be non-null. Any status other than pending or
		// disable shows download or downloaded, chosen by the flag.
		if (status.equalsIgnoreCase("pending")) {
			couponStatus = _context.getString(R.string.COUPON_STATUS_PENDING);
		} else if (status.equalsIgnoreCase("disable")) {
			couponStatus = _context.getString(R.string.COUPON_STATUS_DISABLE);
		} else {
			couponStatus = _context.getString(couponIsDownload ? R.string.COUPON_STATUS_DOWNLOADED : R.string.COUPON_STATUS_DOWNLOAD);
		}
		
		return couponStatus;
	}
	
	public boolean willCouponExpire(String couponEndDate)
	{
		boolean willExpire = false;
		
		Date endDate = BZDevice.convertDateStringToDate(couponEndDate, "yyyy-MM-dd");
		Date curDate = new Date();
		
		// The end date has no time part, so it is read as the start of that day. The difference is
		// measured from now.
		long mSecDiff = (endDate.getTime() - curDate.getTime());		
		// Rounds up to whole days. 36 hours left gives 1.5, which becomes 2. On the end date
		// itself at noon, -0.5 rounds to 0 and still counts as expiring. A day later, -1.5 gives
		// -1, which does not.
		int dayDiff = (int) Math.ceil((mSecDiff / 86400000.0f));
		
		int reminderDay = getIntPreferenceForKey("APP_SETTING_REMINDER_DATE", 0);
		// The window is the stored reminder days plus one, never under 7. A stored 3 gives 4,
		// raised to 7; a stored 10 gives 11.
		reminderDay += 1;
		if(reminderDay < 7) {
			reminderDay = 7;
		}

		Log.d("AppManager", "willCouponExpire: " + couponEndDate + " / " + dayDiff);
		// Both bounds are inclusive. Already-expired coupons, with a negative dayDiff, never
		// count.
		if(dayDiff >= 0 && dayDiff <= reminderDay) {
			willExpire = true;
		}
		
		return willExpire;
	}
	
	public int getWillExpireCouponCount(int userId, int expireDay) {
		int count = DataManager.getInstance(_context).getWillExpireCouponCount(userId, expireDay);
		return count;
	}
	
	public List<FacebookFeed> getFacebookFeedList(String since, String until, int limit)
	{
		List<FacebookFeed> feedList = DataManager.getInstance(_context).getFacebookFeed(since, until, limit);
		return feedList;
	}

	public String getFacebookImagePath(String feedId, String sourcePath)
	{	
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		// File names are cut to at most 30 characters. Two long names sharing that prefix map to
		// the same file.
		if(filename.length() > 30) {
			filename = filename.substring(0, 30);
		}
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_DATA_ROOT");
		String imagePath = dataRoot + feedId + File.separator + filename;

		return imagePath;
	}

	public String getFacebookProfileImagePath(String userId)
	{
		String filename = userId + ".jpg";
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_DATA_ROOT");
		String profileFolder = getStringPreferenceForKey("APP_MANAGER_FILE_FACEBOOK_PROFILE_FOLDER");
		String imagePath = dataRoot + profileFolder + File.separator + filename;

		return imagePath;
	}
	
	public String getFacebookProfileRequestPath(String userId)
	{
		String apiPathFormat = getStringPreferenceForKey("API_CONSTANT_PATH_GET_FACEBOOK_PROFILE");
		String apiPath = String.format(apiPathFormat, userId);
		return apiPath;
	}

	public String getFacebookPrettyDate(String dateString)
	{
		Calendar curDate = Calendar.getInstance();
		curDate.setTime(new Date());

		Calendar feedDate = Calendar.getInstance();
		feedDate.setTime(BZDevice.convertDateStringToDate(dateString, "yyyy-MM-dd HH:mm:ss"));

		int year = feedDate.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added for display.
		int month = feedDate.get(Calendar.MONTH) + 1;
		int date = feedDate.get(Calendar.DATE);
		int hour = feedDate.get(Calendar.HOUR_OF_DAY);
		int minute = feedDate.get(Calendar.MINUTE);

		// Seconds elapsed since the feed time. It is used only inside the same-day branch.
		long diff = (long) ((curDate.getTimeInMillis() - feedDate.getTimeInMillis()) / 1000f);
		// Compares day-of-year numbers, so it counts calendar days rather than 24-hour periods. A
		// feed from 23:50 yesterday gives 1 even a few minutes later.
		int dayDiff = curDate.get(Calendar.DAY_OF_YEAR) - feedDate.get(Calendar.DAY_OF_YEAR);
		int yearDiff = curDate.get(Calendar.YEAR) - year;

		String prettyDateString;
		// Same calendar day. Under 60 seconds shows "just now". Under an hour shows whole minutes,
		// e.g. 150 s gives 2. Otherwise whole hours, e.g. 7300 s gives 2.
		if(dayDiff < 1) {
			if(diff < 60) {
				prettyDateString = _context.getString(R.string.NEWS_DATE_JUST_NOW);
			} else if(diff < 60*60) {
				int minutes = (int) Math.floor(diff/60f);
				prettyDateString = _context.getResources().getQuantityString(R.plurals.NEWS_DATE_MINUTE, minutes, minutes);
			} else {
				int hours = (int) Math.floor(diff/3600f);
				prettyDateString = _context.getResources().getQuantityString(R.plurals.NEWS_DATE_HOUR, hours, hours);
			}
		} else {
			if(yearDiff < 1) {
				if(dayDiff == 1) {
					// Yesterday shows only the time of day; older dates in the same year add month
					// and day.
					prettyDateString = _context.getString(R.string.NEWS_DATE_YESTERDAY, hour, minute);
				} else {
					prettyDateString = _context.getString(R.string.NEWS_DATE_DAY, month, date, hour, minute);
				}
			} else {
				prettyDateString = _context.getString(R.string.NEWS_DATE_YEAR, year, month, date, hour, minute);
			}
		}

		return prettyDateString;
	}

	public void updateFacebookFeed(FacebookFeed feed)
	{
		DataManager.getInstance(_context).updateFacebookFeed(feed);
	}
	
	public List<GroupDollarTransaction> getGroupDollarTransactionList(GroupDollarTransaction firstTransaction, GroupDollarTransaction lastTransaction, int limit)
	{
		List<GroupDollarTransaction> transactionList = DataManager.getInstance(_context).getGroupDollarTransaction(firstTransaction, lastTransaction, limit, _loggedInUser.getId());
		return transactionList;
	}
	
	public List<Gift> getGiftList()
	{
		List<Gift> giftList = DataManager.getInstance(_context).getAvailableGift();
		return giftList;
	}
	
	public String getGiftImagePath(int giftId, String sourcePath)
	{	
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_GIFT_DATA_ROOT");
		String imagePath = dataRoot + String.valueOf(giftId) + File.separator + filename;

		return imagePath;
	}
	
	public String getCompanyInfoHtmlPath(CompanyInfoFragment.Type type)
	{
		String filename = "";
		switch(type) {
			case PAYMENT_TUTORIAL:
				filename = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_PAYMENT_TUTORIAL");
				break;
				
			case ABOUT_US:
				filename = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_ABOUT_US");
				break;
				
			case POLICY:
				filename = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_POLICY");
				break;
		}
		
		// Types not listed leave the file name empty, so the path ends at the data root.
		filename = String.format(filename, _appLanguage.getName());
		
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_HTML_DATA_ROOT");
		String htmlPath = "file://" + BZFile.getAppDataFolderPath(_context) + dataRoot + filename;
		return htmlPath;
	}
	
	public String getGcmImagePath(String sourcePath)
	{	
		String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
				
		String dataRoot = getStringPreferenceForKey("APP_MANAGER_FILE_GCM_DATA_ROOT");
		// Unlike the other image paths, a separator is inserted right after the root.
		String imagePath = dataRoot + File.separator	+ filename;

		return imagePath;
	}
}
