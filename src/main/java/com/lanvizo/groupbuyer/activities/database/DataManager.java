/*
 * Keeps a local SQLite copy of the app's deals, categories, coupons, feed items, merchants,
 * stores, beacons, campaigns, stamps, gifts, missions and notifications, and turns rows back into
 * model objects. One shared DataManager owns the helper and a single database handle. openDatabase
 * and closeDatabase keep a reference count over that handle: the first open gets it and the last
 * close closes it. Write methods compile one statement, bind and execute it once per element
 * inside a transaction, and commit only after the whole batch runs; an exception is printed and
 * the batch rolls back. Read methods build SQL, walk the cursor with the column helpers at the
 * bottom, and map each row through a read...FromCursor method. Location queries rank rows by the
 * cosine of their angular distance from the caller, using sine and cosine values stored when each
 * row is written.
 */
package com.lanvizo.groupbuyer.activities.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZUtils;

import com.lanvizo.groupbuyer.activities.main.AppSetting;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data methods share the _database handle, so each one opens it, uses it, closes its cursor and
 * only then closes it. Most are synchronized on the instance, so two synchronized calls never
 * interleave on the same manager.
 */
public class DataManager {
	private static final String DEBUG_TAG = "DataManager";
	/**
	 * Process-wide instance handed out by getInstance. releaseInstance sets it to null, so the
	 * next getInstance builds a new manager with its own helper and a connection count of zero.
	 */
	private static DataManager _dataManager;
	
	/**
	 * The context given to the first getInstance call. Later calls that pass another context do
	 * not replace it while this instance is cached.
	 */
	private Context _context;
	private DatabaseHelper _databaseHelper;
	/**
	 * Assigned only when the count rises from 0 to 1 and closed when it falls back to 0. It is
	 * valid only between an openDatabase call and its matching closeDatabase.
	 */
	private SQLiteDatabase _database;
	/**
	 * Number of openDatabase calls not yet matched by closeDatabase. Overlapping callers share one
	 * handle this way: an inner close cannot shut the database while another caller still holds an
	 * open.
	 */
	private AtomicInteger _dbConnectionCount;
	
	/**
	 * Private, so instances come only from getInstance. No database is opened here; the helper is
	 * created, and the first openDatabase asks it for a writable database.
	 */
	private DataManager(Context context) {
		Log.d(DEBUG_TAG, "Init: " + context);
		_context = context;		
    	_databaseHelper = new DatabaseHelper(_context);
    	_dbConnectionCount = new AtomicInteger();
	}
	
	/**
	 * Only clears the static reference. The handle is not closed and the count is not reset, so
	 * callers that still hold this instance keep using it while the next getInstance builds a
	 * separate manager.
	 */
	public void releaseInstance() {
		_dataManager = null;
		Log.d(DEBUG_TAG, "Release");
	}
	
	/**
	 * Returns the cached manager when there is one, otherwise builds and caches a new one. After
	 * the first call the context argument has no effect until releaseInstance clears the cache.
	 */
	public static DataManager getInstance(Context context) {
		if (_dataManager != null) {
			return _dataManager;
		} else {
			_dataManager = new DataManager(context);
			return _dataManager;
		}
	}
	
	/****************************************************************
	 * Begin Database Functions
	 ****************************************************************/
	
	/**
	 * Open the database connection, increment the connection count.
	 * @throws SQLException
	 */
	public synchronized void openDatabase() throws SQLException {
		// incrementAndGet returns the new count, so only the call that moves it from 0 to 1
		// fetches the writable database; later opens reuse that handle. Example: open, open, close
		// leaves the count at 1 and the handle still open.
		if (_dbConnectionCount.incrementAndGet() == 1) {
			_database = _databaseHelper.getWritableDatabase();
		}		
	}

	
	/**
	 * Close the database connection, decrement the connection count.
	 */
	public synchronized void closeDatabase() {
		// Only the close that brings the count back to 0 closes the handle. The next openDatabase
		// then fetches a new handle from the helper.
		if (_dbConnectionCount.decrementAndGet() == 0) {
			_database.close();
		}
	}
	
	/**
	 * Update the deal category table.
	 * 
	 * @param dealCategoryList
	 *            A list of DealCategory object.
	 */
	public synchronized void updateDealCategory(List<DealCategory> dealCategoryList) {
		// A null list is a no-op and never touches the database. An empty list still opens the
		// database, commits an empty transaction and logs a size of 0.
		if (dealCategoryList == null) {
			return;
		}
		
		// Open comes before beginTransaction, and the finally runs endTransaction before
		// closeDatabase. This keeps the count balanced and ends the transaction even when a bind
		// or execute throws.
		openDatabase();
		_database.beginTransaction();
		
		try {
			// INSERT OR REPLACE overwrites a stored row that clashes on one of the table's unique
			// keys instead of failing. datetime('now','localtime') stamps each row with the
			// device's local time as 'YYYY-MM-DD HH:MM:SS'.
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealCategory " +
					"(update_time, id, code, name, show_sub_category, show_location, display_order) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, ?6)";
			// Compiled once and reused. Each bind overwrites the value the previous element left
			// at the same index, so all six indexes must be bound again before every execute.
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (DealCategory dealCategory : dealCategoryList) {
				// bindString rejects null, so every string getter used here must return a non-null
				// value. One null throws, skips the commit and rolls back the whole list.
				statement.bindString(1, dealCategory.getId());
				statement.bindString(2, dealCategory.getCode());
				statement.bindString(3, dealCategory.getName());
				// Flags are stored as the text Y or N. getAllDealCategory passes those strings
				// back to the setters unchanged.
				statement.bindString(4, dealCategory.isShowSubCategory() ? "Y" : "N");
				statement.bindString(5, dealCategory.isShowLocation() ? "Y" : "N");
				statement.bindLong(6, dealCategory.getDisplayOrder());
				statement.execute();
			}
			
			// Reached only after every element has executed. If any element throws, this is
			// skipped, endTransaction rolls the batch back, and the caller gets no exception.
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealCategory: " + dealCategoryList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Returns all stored categories in ascending display_order. An empty table gives an empty
	 * list, not null.
	 */
	public List<DealCategory> getAllDealCategory() {
		String queryString = "SELECT * FROM gbGroupBuyer_DealCategory ORDER BY display_order";
		// The SQL has no ? placeholders, so no argument array is passed.
		String[] whereArgs = null;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		List<DealCategory> dealCategoryList = new ArrayList<DealCategory>();
		
		while (cursor.moveToNext()) {			
			String updateTime = getStringFromColumn(cursor, "update_time");
			String categoryId = getStringFromColumn(cursor, "id");
			String categoryCode = getStringFromColumn(cursor, "code");
			String categoryName = getStringFromColumn(cursor, "name");
			String showSubCategory = getStringFromColumn(cursor, "show_sub_category");
			String showLocation = getStringFromColumn(cursor, "show_location");
			// getIntFromColumn has no missing-column guard, unlike getStringFromColumn, so
			// display_order must exist in the result.
			int displayOrder = getIntFromColumn(cursor, "display_order");
			
			DealCategory dealCategory = new DealCategory();
			dealCategory.setUpdateTime(updateTime);
			dealCategory.setId(categoryId);
			dealCategory.setCode(categoryCode);
			dealCategory.setName(categoryName);
			dealCategory.setShowSubCategory(showSubCategory);
			dealCategory.setShowLocation(showLocation);
			dealCategory.setDisplayOrder(displayOrder);
			
			dealCategoryList.add(dealCategory);
		}
		
		// The cursor is closed before closeDatabase, so it is never left reading from a handle
		// that the last close has shut.
		cursor.close();
		closeDatabase();
		return dealCategoryList;
	}		
	
	/**
	 * Update Deal Sub Category table.
	 * 
	 * @param dealSubCategoryList
	 *            A list of DealSubCategory object.
	 */
	public synchronized void updateDealSubCategory(List<DealSubCategory> dealSubCategoryList) {
		// Same contract as updateDealCategory: null returns at once, and an empty list commits
		// nothing.
		if (dealSubCategoryList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			// Each sub-category row stores its parent's code in cat_code, which getDealSubCategory
			// filters on.
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealSubCategory " +
					"(update_time, id, cat_code, code, name, display_order) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (DealSubCategory dealSubCategory : dealSubCategoryList) {
				// Unlike category ids, which are bound as text, sub-category ids are bound as
				// integers.
				statement.bindLong(1, dealSubCategory.getId());
				statement.bindString(2, dealSubCategory.getCategoryCode());
				statement.bindString(3, dealSubCategory.getSubCategoryCode());
				statement.bindString(4, dealSubCategory.getName());
				statement.bindLong(5, dealSubCategory.getDisplayOrder());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealSubCategory: " + dealSubCategoryList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get all deal sub category by category code.
	 * 
	 * @param categoryCode
	 * @return List<DealSubCategory>
	 */
	public List<DealSubCategory> getDealSubCategory(String categoryCode) {
		// The code is bound through ?. It must not be null, because rawQuery binds arguments as
		// strings and rejects a null value.
		String queryString = "SELECT * FROM gbGroupBuyer_DealSubCategory " +
				"WHERE cat_code = ? ORDER BY display_order";
		String[] whereArgs = {categoryCode};
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		// Rows come back in ascending display_order. An unknown category code gives an empty list.
		List<DealSubCategory> dealSubCategoryList = new ArrayList<DealSubCategory>();
		
		while (cursor.moveToNext()) {			
			String updateTime = getStringFromColumn(cursor, "update_time");
			int id = getIntFromColumn(cursor, "id");
			String categoryCodeField = getStringFromColumn(cursor, "cat_code");
			String subCategoryCode = getStringFromColumn(cursor, "code");
			String name = getStringFromColumn(cursor, "name");			
			int displayOrder = getIntFromColumn(cursor, "display_order");
			
			DealSubCategory dealSubCategory = new DealSubCategory();
			dealSubCategory.setUpdateTime(updateTime);
			dealSubCategory.setId(id);
			dealSubCategory.setCategoryCode(categoryCodeField);
			dealSubCategory.setSubCategoryCode(subCategoryCode);	
			dealSubCategory.setName(name);
			dealSubCategory.setDisplayOrder(displayOrder);
			
			dealSubCategoryList.add(dealSubCategory);
		}
		
		cursor.close();
		closeDatabase();
		return dealSubCategoryList;
	}
	
	/**
	 * Update deal location table.
	 * 
	 * @param dealLocationList
	 *            A list of DealLocation object.
	 */
	public synchronized void updateDealLocation(List<DealLocation> dealLocationList) {
		// Null list leaves the stored locations untouched. An empty list clears the table, because
		// the DELETE below still runs and commits.
		if (dealLocationList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			// The table is emptied first, so after a successful call it holds exactly the given
			// list. The delete shares the transaction with the inserts, so a failed insert brings
			// the old rows back.
			String queryString = "DELETE FROM gbGroupBuyer_DealLocation";
			SQLiteStatement statement = _database.compileStatement(queryString);
			statement.execute();
			
			// Right after the delete, OR REPLACE only matters when the list itself repeats a
			// unique key; the later element then overwrites the earlier one.
			queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealLocation " +
					"(update_time, location, display_order) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2)";
			statement = _database.compileStatement(queryString);
			
			for (DealLocation dealLocation : dealLocationList) {
				// getLocation must not return null, since bindString rejects null and the whole
				// replacement would roll back.
				statement.bindString(1, dealLocation.getLocation());
				statement.bindLong(2, dealLocation.getDisplayOrder());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealLocation: " + dealLocationList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get all deal location.
	 * 
	 * @return a list of DealLocation objects.
	 */
	public synchronized List<DealLocation> getAllDealLocation() {
		// Returns the locations in ascending display_order, exactly as the last successful
		// updateDealLocation left them.
		String queryString = "SELECT * FROM gbGroupBuyer_DealLocation ORDER BY display_order";
		String[] whereArgs = null;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		List<DealLocation> dealLocationList = new ArrayList<DealLocation>();
		
		while (cursor.moveToNext()) {			
			String updateTime = getStringFromColumn(cursor, "update_time");
			String location = getStringFromColumn(cursor, "location");
			int displayOrder = getIntFromColumn(cursor, "display_order");
			
			DealLocation dealLocation = new DealLocation();
			dealLocation.setUpdateTime(updateTime);
			dealLocation.setLocation(location);
			dealLocation.setDisplayOrder(displayOrder);
			
			dealLocationList.add(dealLocation);
		}
		
		cursor.close();
		closeDatabase();
		return dealLocationList;
	}

	/**
	 * Update deal detail table.
	 * 
	 * @param dealDetailList
	 *            A list of DealDetail object.
	 */
	public synchronized void updateDealDetail(List<DealDetail> dealDetailList) {
		// Null list is a no-op. Deals already stored under the same unique key are overwritten
		// column by column with the new values.
		if (dealDetailList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			// Each ?N is the bind index used below. Adding a column needs a column name, a new ?N
			// in the same position and a bind with that N. deal_discount and special_deal_url sit
			// at 42 and 43 at the end of the list, even though the discount comes from the price
			// object.
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealDetail " +
					"(update_time, id, display, last_postdate, is_main_deal, " +
					"deal_url, category_code, subcategory, location, thumbnail, main, " +
					"deal_start_date, deal_end_date, deal_coupon_start_date, deal_coupon_end_date, " +
					"deal_have_selective, deal_have_description, deal_total_purchased, " +
					"deal_topic, deal_short_topic, " +
					"deal_price, deal_final_price, deal_display_price, is_deposit, " +
					"deal_package_price, deal_num_package, deal_package_name, " +
					"deal_target_person, target_person_allow_max_buy, target_person_allow_min_buy, " +
					"deal_total_qty, " +
					"is_calendar_mode, calendar_delay_day, " +
					"is_support_multiple_coupon_code, delivery_delay_day, is_limit_provide, download_coupon_calendar_mode, can_facebook_wallpost, " +
					"company_name, company_tel, company_email, company_address, deal_discount, special_deal_url) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, " +
					"?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, " +
					"?16, ?17, ?18, ?19, ?20, ?21, ?22, ?23, ?24, ?25, " +
					"?26, ?27, ?28, ?29, ?30, ?31, " +
					"?32, ?33, ?34, ?35, ?36, ?37, ?38, ?39, ?40, ?41, " +
					"?42, ?43)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (DealDetail dealDetail : dealDetailList) {
				statement.bindLong(1, dealDetail.getId());
				// display is written as the text 1 or 0, which matches the display = '1' filter in
				// the list queries. Most other flags here use Y and N instead.
				statement.bindString(2, dealDetail.isDisplay() ? "1" : "0");
				statement.bindString(3, dealDetail.getLastPostDate());
				statement.bindString(4, dealDetail.isMainDeal() ? "Y" : "N");
				statement.bindString(5, dealDetail.getDealUrl());
				statement.bindString(6, dealDetail.getCategoryCode());
				statement.bindString(7, dealDetail.getSubCategory());
				statement.bindString(8, dealDetail.getLocation());
				// getImage, getDate, getPrice, getPackage, getQuantity, getCalendar, getOther and
				// getDealCompany must return non-null objects, and their string getters non-null
				// strings. Any null throws and rolls back the whole list.
				statement.bindString(9, dealDetail.getImage().getThumbnail());
				statement.bindString(10, dealDetail.getImage().getMainImage());
				statement.bindString(11, dealDetail.getDate().getStartDate());
				statement.bindString(12, dealDetail.getDate().getEndDate());
				statement.bindString(13, dealDetail.getDate().getCouponStartDate());
				statement.bindString(14, dealDetail.getDate().getCouponEndDate());
				statement.bindString(15, dealDetail.haveSelective() ? "Y" : "N");
				statement.bindString(16, dealDetail.haveDescription() ? "Y" : "N");

				statement.bindLong(17, dealDetail.getTotalPurchased());
				statement.bindString(18, dealDetail.getTopic());
				statement.bindString(19, dealDetail.getShortTopic());
				statement.bindDouble(20, dealDetail.getPrice().getOriginalPrice());
				statement.bindDouble(21, dealDetail.getPrice().getFinalPrice());
				statement.bindDouble(22, dealDetail.getPrice().getDisplayPrice());
				statement.bindString(23, dealDetail.getPrice().isDeposit() ? "Y" : "N");
				statement.bindDouble(24, dealDetail.getPackage().getPackagePrice());
				statement.bindLong(25, dealDetail.getPackage().getNumPackage());
				statement.bindString(26, dealDetail.getPackage().getPackageName());
				statement.bindLong(27, dealDetail.getQuantity().getTargetPerson());
				statement.bindLong(28, dealDetail.getQuantity().getTargetPersonAllowMaxBuy());
				statement.bindLong(29, dealDetail.getQuantity().getTargetPersonAllowMinBuy());
				statement.bindLong(30, dealDetail.getQuantity().getTotalQty());
				statement.bindString(31, dealDetail.getCalendar().isCalendarMode() ? "Y" : "N");
				statement.bindLong(32, dealDetail.getCalendar().getCalendarDelayDay());
				// This flag is stored as 1 or 0 rather than Y or N, so readers must compare it
				// with those values.
				statement.bindString(33, dealDetail.getOther().isSupportMultipleCouponMode() ? "1" : "0");
				statement.bindLong(34, dealDetail.getOther().getDeliveryDelayDay());
				statement.bindString(35, dealDetail.getOther().isLimitProvide() ? "Y" : "N");
				statement.bindString(36, dealDetail.getOther().isDownloadCouponCalendarMode()  ? "Y" : "N");
				statement.bindString(37, dealDetail.getOther().canFacebookWallpost() ? "Y" : "N");
				statement.bindString(38, dealDetail.getDealCompany().getName());
				statement.bindString(39, dealDetail.getDealCompany().getTel());
				statement.bindString(40, dealDetail.getDealCompany().getEmail());
				statement.bindString(41, dealDetail.getDealCompany().getAddress());
				// The discount is bound last, at index 42, to match the column order above, not
				// where the other price fields are bound.
				statement.bindDouble(42, dealDetail.getPrice().getDiscount());
				statement.bindString(43, dealDetail.getSpecialDealURL());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealDetail: " + dealDetailList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get one deal detail as main deal.
	 * 
	 * @return DealDetail object.
	 */
	public synchronized DealDetail getMainDealDetail() {
		// The scalar subquery keeps only its first row, and ORDER BY RANDOM() makes that a
		// different random main_deal id on each call. With no main_deal rows it yields NULL, id =
		// NULL matches nothing, and the method returns null.
		String subQueryString = "SELECT id FROM gbGroupBuyer_DealSequence WHERE type = ? ORDER BY RANDOM()";
		String queryString = "SELECT * FROM gbGroupBuyer_DealDetail " + 
				"WHERE id = (" + subQueryString + ")";
		String[] whereArgs = {"main_deal"};
		
		DealDetail dealDetail = null;
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		
		// A sequence id missing from DealDetail also returns no row, so the result is null in that
		// case too.
		if (cursor.moveToNext()) {
			dealDetail = readDealDetailValueFromCursor(cursor);
		}
		
		cursor.close();
		closeDatabase();
		return dealDetail;
	}
	
	/**
	 * Get Index deals list.
	 * 
	 * @param category
	 *            Category to filter (optional)
	 * @param limitation
	 * @return List<DetailDetail>
	 */
	public synchronized List<DealDetail> getIndexDealDetail(String category, int limitation) {
		// Sequence rows drive the query. Although the join is LEFT, the display and date
		// conditions test DealDetail columns, which are NULL when no detail matches, so only
		// displayable deals that have started and not yet ended come back, in sequence order.
		String queryString = "SELECT a.display_order, b.* FROM gbGroupBuyer_DealSequence AS a "
				+ "LEFT JOIN gbGroupBuyer_DealDetail AS b "
				+ "ON a.id = b.id "
				+ "WHERE a.type = ? "
				+ "AND display = '1' "
				+ "AND deal_start_date <= datetime('now', 'localtime') "
				+ "AND deal_end_date > datetime('now', 'localtime')";
		List<String> args = new ArrayList<String>();
		args.add("index_deal");
		
		// A null category adds no filter. A given category is appended as a ? placeholder, and its
		// value is added to args at the same moment so the two stay in step.
		if (category != null) {
			queryString += " AND a.category = ?";
			args.add(category);
		}
		
		queryString += " ORDER BY display_order";
		
		// A limitation of 0 or less means no LIMIT. For example, 10 appends ' LIMIT 10'.
		if (limitation > 0) {
			queryString += " LIMIT " + limitation;
		}
		
		// toArray gives rawQuery one string per placeholder: one without a category, two with one.
		String[] whereArgs = args.toArray(new String[args.size()]);
		Log.d(DEBUG_TAG, "getIndexDealDetail: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		List<DealDetail> dealDetailList = new ArrayList<DealDetail>();
		
		while (cursor.moveToNext()) {
			// Each row also carries a.display_order, which the mapper does not read. The list
			// keeps the SQL order.
			DealDetail dealDetail = readDealDetailValueFromCursor(cursor);
			dealDetailList.add(dealDetail);
		}
		
		cursor.close();
		closeDatabase();
		return dealDetailList;
	}
	
	/**
	 * Check if more deal detail is available.
	 * 
	 * @param chunk
	 * @return boolean
	 */
	public synchronized boolean hasMoreIndexDealDetail(int chunk) {
		// chunk 2 gives the category text 'new_2'. The method returns true when at least one
		// index_deal sequence row carries that category.
		String category = String.format("new_%s", Integer.toString(chunk));
		String queryString = "SELECT COUNT(*) AS total " +
				"FROM gbGroupBuyer_DealSequence " +
				"WHERE type = ? " +
				"AND category = '" + category + "'";
		String[] whereArgs = {"index_deal"};
		
		Log.d(DEBUG_TAG, "hasMoreIndexDealDetail: " + queryString);
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		boolean hasMore = false;
		
		if (cursor.moveToNext()) {
			int total = getIntFromColumn(cursor, "total");
			// COUNT(*) always returns one row, so the method returns false only when the count is
			// 0.
			hasMore = total > 0 ? true : false;
		}
		
		cursor.close();
		closeDatabase();
		return hasMore;
	}
	
	/**
	 * Get all deals list by searching through category.
	 * 
	 * @param category Category to filter (optional)
	 * @param limitation max number of deals
	 * @return List<DetailDetail>
	 */
	public synchronized List<DealDetail> getDealDetailByCategory(String category, int limitation) {
		// Same query shape as getIndexDealDetail, but it reads the category_deal sequence rows, so
		// the two lists can order the same deals differently.
		String queryString = "SELECT a.display_order, b.* FROM gbGroupBuyer_DealSequence AS a "
				+ "LEFT JOIN gbGroupBuyer_DealDetail AS b "
				+ "ON a.id = b.id "
				+ "WHERE a.type = ? "
				+ "AND display = '1' "
				+ "AND deal_start_date <= datetime('now', 'localtime') "
				+ "AND deal_end_date > datetime('now', 'localtime')";
		List<String> args = new ArrayList<String>();
		args.add("category_deal");
		
		
		// Logs the query before the category filter and LIMIT are appended; the debug log further
		// down shows the final text.
		Log.e("GB","queryString="+queryString);
		
		if (category != null) {
			queryString += " AND a.category = ?";
			args.add(category);
		}
		
		queryString += " ORDER BY display_order";
		
		// As in the index query, a limitation of 0 or less returns every matching row.
		if (limitation > 0) {
			queryString += " LIMIT " + limitation;
		}
		
		String[] whereArgs = args.toArray(new String[args.size()]);
		Log.d(DEBUG_TAG, "getDealDetailByCategory: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		List<DealDetail> dealDetailList = new ArrayList<DealDetail>();
		
		while (cursor.moveToNext()) {
			DealDetail dealDetail = readDealDetailValueFromCursor(cursor);
			dealDetailList.add(dealDetail);
		}
		
		cursor.close();
		closeDatabase();
		return dealDetailList;
	}
	
	/**
	 * Get all deals list by searching through keyword.
	 * 
	 * @param keyword
	 *            keyword to search
	 * @return List<DetailDetail>
	 */
	public synchronized List<DealDetail> getDealDetailByKeyword(String keyword) {
		// Searches all stored deals directly, without the sequence table, so the results have no
		// display_order and come back in SQLite's row order.
		String queryString = "SELECT * FROM gbGroupBuyer_DealDetail "
				+ "WHERE display = '1' "
				+ "AND deal_start_date <= datetime('now', 'localtime') "
				+ "AND deal_end_date > datetime('now', 'localtime')";
		List<String> args = new ArrayList<String>();
		
		// When BZUtils.isNullOrEmptyString reports the keyword null or empty, no filter is added
		// and every live, displayed deal is returned. For example, 'spa' becomes '%spa%' and is
		// bound three times, once for each LIKE.
		if (BZUtils.isNullOrEmptyString(keyword) == false) {
			queryString += " AND (deal_topic LIKE ? OR deal_short_topic LIKE ? OR deal_url LIKE ?)";
			String arg = "%" + keyword + "%";
			args.add(arg);
			args.add(arg);
			args.add(arg);
		}		
		
		// With no keyword there are no placeholders, so null is passed instead of an empty array.
		String[] whereArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
		Log.d(DEBUG_TAG, "getDealDetailByKeyword: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		List<DealDetail> dealDetailList = new ArrayList<DealDetail>();
		
		while (cursor.moveToNext()) {
			DealDetail dealDetail = readDealDetailValueFromCursor(cursor);
			dealDetailList.add(dealDetail);
		}
		
		cursor.close();
		closeDatabase();
		return dealDetailList;
	}
	
	/**
	 * Get deal detail information by deal id.
	 * 
	 * @param dealId
	 * @return DealDetail object
	 */
	public synchronized DealDetail getDealDetailById(int dealId) {
		// The int id is joined straight into the SQL text. No placeholder is needed for a numeric
		// value.
		String queryString = "SELECT * FROM gbGroupBuyer_DealDetail WHERE id = " + dealId;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		DealDetail dealDetail = null;
		
		// Only the first matching row is mapped. An unknown id returns null.
		if (cursor.moveToNext()) {
			dealDetail = readDealDetailValueFromCursor(cursor);			
		}
		
		cursor.close();
		closeDatabase();
		return dealDetail;
	}
	
	/**
	 * Maps one row holding DealDetail's columns into a DealDetail, filling its nested image, date,
	 * price, package, quantity, calendar, other and company parts through their getters, which
	 * must return non-null objects. The row may come from a join and carry extra columns. Every
	 * int and double column must be present, because only the string helper tolerates a missing
	 * column.
	 */
	private DealDetail readDealDetailValueFromCursor(Cursor cursor) {
		String updateTime = getStringFromColumn(cursor, "update_time");
		int dealId = getIntFromColumn(cursor, "id");
		// display was written as the text 1 or 0. getInt returns it as a number, which setDisplay
		// receives.
		int isDisplay = getIntFromColumn(cursor, "display");
		String lastPostDate = getStringFromColumn(cursor,"last_postdate");
		// Flags such as this one come back as the stored Y or N text and are handed to the setters
		// as strings.
		String isMailDeal = getStringFromColumn(cursor, "is_main_deal");
		String dealURL = getStringFromColumn(cursor, "deal_url");
		String categoryCode = getStringFromColumn(cursor, "category_code");
		String subCategory = getStringFromColumn(cursor, "subcategory");
		String location = getStringFromColumn(cursor, "location");
		String thumbnail = getStringFromColumn(cursor, "thumbnail");
		String mainImage = getStringFromColumn(cursor, "main");
		String dealStartDate = getStringFromColumn(cursor, "deal_start_date");
		String dealEndDate = getStringFromColumn(cursor, "deal_end_date");
		String dealCouponStartDate = getStringFromColumn(cursor, "deal_coupon_start_date");
		String dealCouponEndDate = getStringFromColumn(cursor, "deal_coupon_end_date");
		String dealHaveSelective = getStringFromColumn(cursor, "deal_have_selective");
		String dealHaveDescription = getStringFromColumn(cursor, "deal_have_description");
		int totalPurchased = getIntFromColumn(cursor, "deal_total_purchased");
		String topic = getStringFromColumn(cursor, "deal_topic");
		String shortTopic = getStringFromColumn(cursor, "deal_short_topic");
		double price = getDoubleFromColumn(cursor, "deal_price");
		double finalPrice = getDoubleFromColumn(cursor, "deal_final_price");
		double displayPrice = getDoubleFromColumn(cursor, "deal_display_price");
		// Read from deal_discount, which the writer bound at index 42, and set on the same price
		// object as the three prices above.
		double discount = getDoubleFromColumn(cursor, "deal_discount");
		String isDeposit = getStringFromColumn(cursor, "is_deposit");
		double packagePrice = getDoubleFromColumn(cursor, "deal_package_price");
		int numPackage = getIntFromColumn(cursor, "deal_num_package");
		String packageName = getStringFromColumn(cursor, "deal_package_name");
		int targetPerson = getIntFromColumn(cursor, "deal_target_person");
		int targetPersonAllowMaxBuy = getIntFromColumn(cursor, "target_person_allow_max_buy");
		int targetPersonAllowMinBuy = getIntFromColumn(cursor, "target_person_allow_min_buy");
		int totalQty = getIntFromColumn(cursor, "deal_total_qty");
		String isCalendarMode = getStringFromColumn(cursor, "is_calendar_mode");
		int calendarDelayDay = getIntFromColumn(cursor, "calendar_delay_day");
		String isSupportMutipleCouponMode = getStringFromColumn(cursor, "is_support_multiple_coupon_code");
		int deliveryDelayDay = getIntFromColumn(cursor, "delivery_delay_day");
		String isLimitProvide = getStringFromColumn(cursor, "is_limit_provide");
		String downloadCouponCalendarMode = getStringFromColumn(cursor, "download_coupon_calendar_mode");
		String canFacebookWallpost = getStringFromColumn(cursor, "can_facebook_wallpost");		
		String dealCompanyName = getStringFromColumn(cursor, "company_name");
		String dealCompanyPhone = getStringFromColumn(cursor, "company_tel");
		String dealCompanyEmail = getStringFromColumn(cursor, "company_email");
		String dealCompanyAddress = getStringFromColumn(cursor, "company_address");
		String specialDealURL = getStringFromColumn(cursor, "special_deal_url");
		
		DealDetail dealDetail = new DealDetail();
		dealDetail.setUpdateTime(updateTime);
		dealDetail.setId(dealId);
		dealDetail.setDisplay(isDisplay);
		dealDetail.setLastPostDate(lastPostDate);
		dealDetail.setMainDeal(isMailDeal);
		dealDetail.setDealUrl(dealURL);
		dealDetail.setCategoryCode(categoryCode);
		dealDetail.setSubCategory(subCategory);
		dealDetail.setLocation(location);
		dealDetail.getImage().setThumbnail(thumbnail);
		dealDetail.getImage().setMainImage(mainImage);
		dealDetail.getDate().setStartDate(dealStartDate);
		dealDetail.getDate().setEndDate(dealEndDate);
		dealDetail.getDate().setCouponStartDate(dealCouponStartDate);
		dealDetail.getDate().setCouponEndDate(dealCouponEndDate);
		dealDetail.setHaveSelective(dealHaveSelective);
		dealDetail.setHaveDescription(dealHaveDescription);
		dealDetail.setTotalPurchased(totalPurchased);
		dealDetail.setTopic(topic);
		dealDetail.setShortTopic(shortTopic);
		dealDetail.getPrice().setOriginalPrice(price);
		dealDetail.getPrice().setFinalPrice(finalPrice);
		dealDetail.getPrice().setDisplayPrice(displayPrice);
		dealDetail.getPrice().setDiscount(discount);
		dealDetail.getPrice().setDeposit(isDeposit);
		dealDetail.getPackage().setPackagePrice(packagePrice);
		dealDetail.getPackage().setNumPackage(numPackage);
		dealDetail.getPackage().setPackageName(packageName);
		dealDetail.getQuantity().setTargetPerson(targetPerson);
		dealDetail.getQuantity().setTargetPersonAllowMaxBuy(targetPersonAllowMaxBuy);
		dealDetail.getQuantity().setTargetPersonAllowMinBuy(targetPersonAllowMinBuy);
		dealDetail.getQuantity().setTotalQty(totalQty);
		dealDetail.getCalendar().setCalendarMode(isCalendarMode);
		dealDetail.getCalendar().setCalendarDelayDay(calendarDelayDay);
		dealDetail.getOther().setSupportMultipleCouponMode(isSupportMutipleCouponMode);
		dealDetail.getOther().setDeliveryDelayDay(deliveryDelayDay);
		dealDetail.getOther().setLimitProvide(isLimitProvide);
		dealDetail.getOther().setDownloadCouponCalendarMode(downloadCouponCalendarMode);
		dealDetail.getOther().setCanFacebookWallpost(canFacebookWallpost);
		dealDetail.getDealCompany().setName(dealCompanyName);
		dealDetail.getDealCompany().setTel(dealCompanyPhone);
		dealDetail.getDealCompany().setEmail(dealCompanyEmail);
		dealDetail.getDealCompany().setAddress(dealCompanyAddress);
		dealDetail.setSpecialDealURL(specialDealURL);
		
		return dealDetail;
	}
	
	/**
	 * Get all deals near by the given location.
	 * 
	 * @param location
	 * @param radius
	 * @return a list of DealNearBy objects
	 */
	public synchronized List<DealNearBy> getDealNearBy(Location location, float radius) {
		// partial_dist is the cosine of the angle between the caller and each exchange address, so
		// a larger value means closer. The SQL keeps rows above cos(radius /
		// AppSetting.EARTH_RADIUS_KM) multiplied by an AppSetting factor, and sorts them nearest
		// first.
		String partialQuery = getPartialDistanceQuery(location, "sin_lat_rad", "cos_lat_rad", "sin_long_rad", "cos_long_rad");
		// One row per exchange address joined to its deal, so a deal with several addresses can
		// appear once for each address that passes both distance checks.
		String queryString = "SELECT b.*, a.google_map, " + partialQuery + " AS partial_dist "
				+ "FROM gbGroupBuyer_DealExchangeAddress AS a, gbGroupBuyer_DealDetail AS b "
				+ "WHERE a.deal_id = b.id "
				+ "AND b.display = '1' "
				+ "AND partial_dist > " + Math.cos(radius / AppSetting.EARTH_RADIUS_KM) * AppSetting.PARTIAL_DIST_DATA_LOSS_FIX
				+ " AND deal_start_date <= datetime('now', 'localtime') AND deal_end_date > datetime('now', 'localtime')"
				+ " ORDER BY partial_dist DESC";		
		
		Log.d(DEBUG_TAG, "getDealNearBy: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<DealNearBy> dealNearByList = new ArrayList<DealNearBy>();
		
		while (cursor.moveToNext()) {			
			int dealId = getIntFromColumn(cursor, "id");
			String companyName = getStringFromColumn(cursor, "company_name");
			String shortTopic = getStringFromColumn(cursor, "deal_short_topic");
			String thumbnail = getStringFromColumn(cursor, "thumbnail");
			double price = getDoubleFromColumn(cursor, "deal_price");
			double finalPrice = getDoubleFromColumn(cursor, "deal_final_price");
			double displayPrice = getDoubleFromColumn(cursor, "deal_display_price");
			int totalPurchased = getIntFromColumn(cursor, "deal_total_purchased");
			String googleMap = getStringFromColumn(cursor, "google_map");
			double latitude = 0;
			double longitude = 0;
			
			// Parse google map string to get latitude and longitude.
			if (BZUtils.isNullOrEmptyString(googleMap) == false) {
				// A google_map value such as '1.5,2.5' gives latitude 1.5 and longitude 2.5. Text
				// without a comma, or with non-numbers, throws and is printed, and whichever value
				// was not yet parsed stays at 0.
				try {
					String[] strLatLong = googleMap.split(",");
					latitude = Double.parseDouble(strLatLong[0]);
					longitude = Double.parseDouble(strLatLong[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// The SQL cutoff is only a prefilter. The exact distance in km from calculateDistance
			// decides, and rows beyond radius are skipped. The cursor is already sorted by
			// partial_dist, so the list stays nearest first.
			double distance = calculateDistance(location, latitude, longitude);
			if (distance > radius) {
				continue;
			}
			
			DealNearBy dealNearBy = new DealNearBy();
			dealNearBy.setId(dealId);
			dealNearBy.setCompanyName(companyName);
			dealNearBy.setShortTopic(shortTopic);
			dealNearBy.setThumbnail(thumbnail);
			dealNearBy.setPrice(price);
			dealNearBy.setFinalPrice(finalPrice);
			dealNearBy.setDisplayPrice(displayPrice);
			dealNearBy.setTotalPurchased(totalPurchased);
			dealNearBy.setLatitude(latitude);
			dealNearBy.setLongitude(longitude);
			dealNearBy.setDistance(distance);
			dealNearByList.add(dealNearBy);
		}
		
		cursor.close();
		closeDatabase();
		return dealNearByList;
	}
	
	/**
	 * Update total purchased number of deals and deal selectives.
	 * 
	 * @param dealList
	 */
	public synchronized void updateDealTotalPurchasedInformation(HashMap<String, Object> dealList) {
		// The map holds up to two lists keyed by class name: DealDetail.class.getName() for deals
		// and DealSelective.class.getName() for options. Either key may be missing. The values are
		// cast without a check, so a value of another type fails in the loop and rolls back both
		// updates.
		if (dealList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			// A plain UPDATE, so only rows already stored change. An id that is not in the table
			// matches nothing and is skipped silently, and all other columns keep their values.
			String queryString = "UPDATE gbGroupBuyer_DealDetail " +
					"SET deal_url = ?, deal_total_purchased = ? " +
					"WHERE id = ?";
			SQLiteStatement statement = _database.compileStatement(queryString);
			// A missing key yields null here, which the check below treats as nothing to update.
			List<DealDetail> dealDetailList = (List<DealDetail>) dealList.get(DealDetail.class.getName());
			
			if (dealDetailList != null) {
				for (DealDetail dealDetail : dealDetailList) {
					statement.bindString(1, dealDetail.getDealUrl());
					statement.bindLong(2, dealDetail.getTotalPurchased());
					statement.bindLong(3, dealDetail.getId());
					statement.execute();
				}
			}
			
			// Options are matched on both the owning deal_id and their own id.
			queryString = "UPDATE gbGroupBuyer_DealSelective " +
					"SET deal_selective_total_purchased = ? " +
					"WHERE deal_id = ? AND id = ?";
			statement = _database.compileStatement(queryString);
			List<DealSelective> dealSelectiveList = (List<DealSelective>) dealList.get(DealSelective.class.getName());
			
			if (dealSelectiveList != null) {
				for (DealSelective dealSelective : dealSelectiveList) {
					statement.bindLong(1, dealSelective.getTotalPurchased());
					statement.bindLong(2, dealSelective.getDealId());
					statement.bindLong(3, dealSelective.getId());
					statement.execute();
				}
			}
			
			// The deal and option updates commit together, so a failure in either list undoes
			// both.
			_database.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/****
	 * Deal Sequence
	 ****/
	
	/**
	 * Update deal sequence information for index deal, main deal or category order.
	 * 
	 * @param dealSequenceList
	 */
	public synchronized void updateDealSequenceInformation(List<DealSequence> dealSequenceList) {
		// A null list keeps the current sequence. An empty list clears every sequence row.
		if (dealSequenceList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			// A full replacement: rows of every type are deleted, so the list must hold every type
			// at once, including index_deal, main_deal and category_deal. The delete shares the
			// transaction with the inserts and is undone if any insert fails.
			String queryString = "DELETE FROM gbGroupBuyer_DealSequence";
			SQLiteStatement statement = _database.compileStatement(queryString);
			statement.execute();
			
			queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealSequence " +
					"(update_time, type, category, id, display_order) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4)";
			statement = _database.compileStatement(queryString);
			
			// display_order comes from the position in the list, not from the objects: three
			// entries get 0, 1 and 2. getIndexDealDetail and getDealDetailByCategory sort on this
			// value.
			int order = 0;
			
			for (DealSequence dealSequence : dealSequenceList) {
				statement.bindString(1, dealSequence.getType());
				// The category is bound as text and must be non-null. hasMoreIndexDealDetail
				// expects names such as new_2 here.
				statement.bindString(2, dealSequence.getCategory());
				statement.bindLong(3, dealSequence.getId());
				statement.bindLong(4, order++);
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealSequenceInformation: " + dealSequenceList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get all sequence information.
	 * 
	 * @return a list of DealSequence object
	 */
	public synchronized List<DealSequence> getAllDealSequenceInformation() {
		// No ORDER BY, so the rows come back in SQLite's own order rather than by display_order.
		String queryString = "SELECT * FROM gbGroupBuyer_DealSequence";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<DealSequence> dealSequenceList = new ArrayList<DealSequence>();
		
		while (cursor.moveToNext()) {			
			String type = getStringFromColumn(cursor, "type");
			String category = getStringFromColumn(cursor, "category");
			int id = getIntFromColumn(cursor, "id");
			int displayOrder = getIntFromColumn(cursor, "display_order");
			
			DealSequence dealSequence = new DealSequence();
			dealSequence.setType(type);
			dealSequence.setCategory(category);
			dealSequence.setId(id);
			dealSequence.setDisplayOrder(displayOrder);
			dealSequenceList.add(dealSequence);
		}
		
		cursor.close();
		closeDatabase();
		return dealSequenceList;
	}
	
	/****
	 * Deal Exchange Address
	 ****/	
	
	/**
	 * Update DealExchangeAddress table.
	 * 
	 * @param dealExchangeAddressList
	 */
	public synchronized void updateDealExchangeAddress(List<DealExchangeAddress> dealExchangeAddressList) {
		// Null list is a no-op. Addresses are upserted by the table's unique key. Addresses a deal
		// no longer has are removed only through removeDealExchangeAddress or
		// removeOutdatedDealData.
		if (dealExchangeAddressList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealExchangeAddress " +
					"(update_time, deal_id, address_id, deal_address, deal_short_address, phone, " +
					"google_map, sin_lat_rad, cos_lat_rad, sin_long_rad, cos_long_rad) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (DealExchangeAddress dealExchangeAddress : dealExchangeAddressList) {
				// These zeros are stored when google_map is empty or cannot be parsed. With all
				// four at 0, the partial-distance expression evaluates to 0 for that address.
				double sinLatRad = 0;
				double cosLatRad = 0;
				double sinLongRad = 0;
				double cosLongRad = 0;
				String googleMap = dealExchangeAddress.getGoogleMap();
				
				// Parse google map string to get latitude and longitude.
				if (BZUtils.isNullOrEmptyString(googleMap) == false) {
					try {
						String[] strLatLong = googleMap.split(",");
						double latitude = Double.parseDouble(strLatLong[0]);
						double longitude = Double.parseDouble(strLatLong[1]);
						// Sine and cosine of latitude and longitude in radians are stored, so the
						// distance query only multiplies stored columns by constants from the
						// caller's position. For example, latitude 30 gives sin 0.5 and cos about
						// 0.866.
						sinLatRad = Math.sin(Math.toRadians(latitude));
						cosLatRad = Math.cos(Math.toRadians(latitude));
						sinLongRad = Math.sin(Math.toRadians(longitude));
						cosLongRad = Math.cos(Math.toRadians(longitude));
					} catch (Exception ex) {
						Log.e(DEBUG_TAG, "updateDealExchangeAddress: ### Cannot parse the googleMap: " + googleMap);
					}
				}
				
				statement.bindLong(1, dealExchangeAddress.getDealId());
				statement.bindLong(2, dealExchangeAddress.getAddressId());
				statement.bindString(3, dealExchangeAddress.getAddress());
				statement.bindString(4, dealExchangeAddress.getShortAddress());
				statement.bindString(5, dealExchangeAddress.getPhone());
				// The raw string is stored even when it could not be parsed. It must be non-null
				// here, because bindString rejects null.
				statement.bindString(6, googleMap);
				statement.bindDouble(7, sinLatRad);
				statement.bindDouble(8, cosLatRad);
				statement.bindDouble(9, sinLongRad);
				statement.bindDouble(10, cosLongRad);
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealExchangeAddress: " + dealExchangeAddressList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get Deal Exchange Address by deal id.
	 * 
	 * @param dealId
	 * @return a list of DealExchangeAddress objects
	 */
	public synchronized List<DealExchangeAddress> getDealExchangeAddress(int dealId) {
		// Returns every address row of the deal in the table's own order. getDealNearBy reads the
		// same table with a join instead.
		String queryString = "SELECT * FROM gbGroupBuyer_DealExchangeAddress WHERE deal_id = " + dealId;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<DealExchangeAddress> exchangeAddressList = new ArrayList<DealExchangeAddress>();
		
		while (cursor.moveToNext()) {			
			String updateTime = getStringFromColumn(cursor, "update_time");
			int intDealId = getIntFromColumn(cursor, "deal_id");
			int addressId = getIntFromColumn(cursor, "address_id");
			String address = getStringFromColumn(cursor, "deal_address");
			String shortAddress = getStringFromColumn(cursor, "deal_short_address");
			String phone = getStringFromColumn(cursor, "phone");
			String googleMap = getStringFromColumn(cursor, "google_map");
			
			DealExchangeAddress dealExchangeAddress = new DealExchangeAddress();
			dealExchangeAddress.setUpdateTime(updateTime);
			dealExchangeAddress.setDealId(intDealId);
			dealExchangeAddress.setAddressId(addressId);
			dealExchangeAddress.setAddress(address);
			dealExchangeAddress.setShortAddress(shortAddress);
			dealExchangeAddress.setPhone(phone);
			dealExchangeAddress.setGoogleMap(googleMap);
			exchangeAddressList.add(dealExchangeAddress);
		}
		
		cursor.close();
		closeDatabase();
		return exchangeAddressList;
	}
	
	/**
	 * Remove Deal Exchange Address from table, by given list of deal id's.
	 * 
	 * @param ids
	 */
	public synchronized void removeDealExchangeAddress(List<Integer> ids) {
		// A null or empty list returns early, so the IN list is never empty. For example, ids [3,
		// 7] join to '3,7', which deletes every address of deals 3 and 7.
		if (ids == null || ids.size() == 0) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String strIds = TextUtils.join(",", ids);
			String queryString = "DELETE FROM gbGroupBuyer_DealExchangeAddress " +
					"WHERE deal_id IN (" + strIds + ")";
			SQLiteStatement statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeDealExchangeAddress: " + queryString);
			_database.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/****
	 * Deal Description
	 ****/
	
	public synchronized void updateDealDescription(DealDescription dealDescription) {
		// Writes one description without a batch transaction. A null argument is a no-op.
		if (dealDescription == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		// update_time is formatted with the pattern yyyy-MM-dd HH:mm:ss through BZDevice, the same
		// text shape that datetime('now','localtime') writes in the batch methods.
		values.put("update_time", BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss"));
		values.put("id", dealDescription.getId());
		values.put("deal_topic", dealDescription.getTopic());
		values.put("deal_short_topic", dealDescription.getShortTopic());
		values.put("deal_selling_point", dealDescription.getSellingPoint());
		values.put("deal_description", dealDescription.getDescription());
		values.put("deal_rule", dealDescription.getRule());
		values.put("deal_about", dealDescription.getAbout());
		
		openDatabase();
		// replace inserts the row, or deletes a row that clashes on a unique key and then inserts.
		// It returns the new row id, or -1 on failure, which is only logged.
		long rowId = _database.replace("gbGroupBuyer_DealDescription", null, values);
		closeDatabase();
		Log.d(DEBUG_TAG, "updateDealDescription: " + rowId);
	}
	
	/**
	 * Looks up the description by deal id. It returns null when the deal has no stored
	 * description.
	 */
	public DealDescription getDealDescriptionByDealId(int dealId) {
		String queryString = "SELECT * FROM gbGroupBuyer_DealDescription WHERE id = " + dealId;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		DealDescription dealDescription = null;
		
		if (cursor.moveToNext()) {
			String updateTime = getStringFromColumn(cursor, "update_time");
			int id = getIntFromColumn(cursor, "id");
			String topic = getStringFromColumn(cursor, "deal_topic");
			String shortTopic = getStringFromColumn(cursor, "deal_short_topic");
			String sellingPoint = getStringFromColumn(cursor, "deal_selling_point");
			String description = getStringFromColumn(cursor, "deal_description");
			String rule = getStringFromColumn(cursor, "deal_rule");
			String about = getStringFromColumn(cursor, "deal_about");
			
			dealDescription = new DealDescription();
			dealDescription.setUpdateTime(updateTime);
			dealDescription.setId(id);
			dealDescription.setTopic(topic);
			dealDescription.setShortTopic(shortTopic);
			dealDescription.setSellingPoint(sellingPoint);
			dealDescription.setDescription(description);
			dealDescription.setRule(rule);
			dealDescription.setAbout(about);
		}		
		
		cursor.close();
		closeDatabase();
		return dealDescription;
	}
	
	/****
	 * Deal Selective
	 ****/
	
	public synchronized void updateDealSelective(List<DealSelective> dealSelectiveList) {
		// Null list is a no-op. Each option is keyed by both its deal and its own id, and the same
		// key is used later by updateDealTotalPurchasedInformation.
		if (dealSelectiveList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealSelective " +
					"(update_time, deal_id, id, thumbnail, deal_selective_name, " +
					"deal_selective_type_name, deal_selective_price, " +
					"deal_selective_total_purchased, deal_selective_target_person, deal_selective_total_qty, address_id) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (DealSelective dealSelective : dealSelectiveList) {
				statement.bindLong(1, dealSelective.getDealId());
				statement.bindLong(2, dealSelective.getId());
				// getImage must return a non-null object with a non-null thumbnail, or the whole
				// batch rolls back.
				statement.bindString(3, dealSelective.getImage().getThumbnail());
				statement.bindString(4, dealSelective.getName());
				statement.bindString(5, dealSelective.getTypeName());
				statement.bindDouble(6, dealSelective.getPrice());
				statement.bindLong(7, dealSelective.getTotalPurchased());
				statement.bindLong(8, dealSelective.getQuantity().getTargetPerson());
				statement.bindLong(9, dealSelective.getQuantity().getTotalQty());
				statement.bindLong(10, dealSelective.getExchangeAddressId());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealSelective: " + dealSelectiveList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Options of one deal in ascending id order. A deal with no options gives an empty list.
	 */
	public synchronized List<DealSelective> getDealSelective(int dealId) {
		String queryString = "SELECT * FROM gbGroupBuyer_DealSelective " +
				"WHERE deal_id = " + dealId +
				" ORDER BY " + "id";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<DealSelective> dealSelectiveList = new ArrayList<DealSelective>();
		
		while (cursor.moveToNext()) {			
			String updateTime = getStringFromColumn(cursor, "update_time");
			int intDealId = getIntFromColumn(cursor, "deal_id");
			int id = getIntFromColumn(cursor, "id");
			String thumbnail = getStringFromColumn(cursor, "thumbnail");
			String name = getStringFromColumn(cursor, "deal_selective_name");
			String typeName = getStringFromColumn(cursor, "deal_selective_type_name");
			double price = getDoubleFromColumn(cursor, "deal_selective_price");
			int totalPurchased = getIntFromColumn(cursor, "deal_selective_total_purchased");
			int targetPerson = getIntFromColumn(cursor, "deal_selective_target_person");
			int totalQty = getIntFromColumn(cursor, "deal_selective_total_qty");
			int exchangeAddressId = getIntFromColumn(cursor, "address_id");
			
			DealSelective dealSelective = new DealSelective();
			dealSelective.setUpdateTime(updateTime);
			dealSelective.setDealId(intDealId);
			dealSelective.setId(id);
			dealSelective.getImage().setThumbnail(thumbnail);
			dealSelective.setName(name);
			dealSelective.setTypeName(typeName);
			dealSelective.setPrice(price);
			dealSelective.setTotalPurchased(totalPurchased);
			dealSelective.getQuantity().setTargetPerson(targetPerson);
			dealSelective.getQuantity().setTotalQty(totalQty);
			dealSelective.setExchangeAddressId(exchangeAddressId);
			dealSelectiveList.add(dealSelective);
		}
		
		cursor.close();
		closeDatabase();
		return dealSelectiveList;
	}
	
	/****
	 * Deal Coupon
	 ****/
	
	public synchronized void updateDealCoupon(List<DealCoupon> dealCouponList) {
		// Batch version of the single-coupon update below. It writes the same columns, but stamps
		// update_time in SQL.
		if (dealCouponList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_DealCoupon " +
					"(update_time, user_id, id, deal_id, deal_short_topic, thumbnail, coupon_code, " +
					"coupon_qty, coupon_status, coupon_is_download, coupon_is_used, coupon_bought_date, coupon_start_date, " +
					"coupon_end_date, deal_selective, coupon_exchange_address, coupon_delivery_address, download_coupon_calendar_mode) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (DealCoupon dealCoupon : dealCouponList) {
				// The user id is stored with each coupon, and every read query filters on it, so
				// coupons of different users never mix in the results.
				statement.bindLong(1, dealCoupon.getUserId());
				statement.bindLong(2, dealCoupon.getId());
				statement.bindLong(3, dealCoupon.getDealId());
				statement.bindString(4, dealCoupon.getShortTopic());
				statement.bindString(5, dealCoupon.getImage().getThumbnail());
				statement.bindString(6, dealCoupon.getCouponCode());
				statement.bindLong(7, dealCoupon.getCouponQty());
				statement.bindString(8, dealCoupon.getCouponStatus());
				// Download and used flags are stored as Y or N text, and
				// readDealCouponValueFromCursor passes them back as strings.
				statement.bindString(9, dealCoupon.isCouponIsDownload() ? "Y" : "N");
				statement.bindString(10, dealCoupon.isCouponIsUsed() ? "Y" : "N");
				statement.bindString(11, dealCoupon.getBoughtDate());
				statement.bindString(12, dealCoupon.getStartDate());
				statement.bindString(13, dealCoupon.getEndDate());
				statement.bindString(14, dealCoupon.getDealSelective());
				statement.bindString(15, dealCoupon.getExchangeAddress());
				statement.bindString(16, dealCoupon.getDeliveryAddress());
				statement.bindString(17, dealCoupon.getOther().isDownloadCouponCalendarMode() ? "Y" : "N");
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateDealCoupon: " + dealCouponList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Update user coupon record.
	 * 
	 * @param dealCoupon
	 */
	public synchronized void updateDealCoupon(DealCoupon dealCoupon) {
		// Single-row counterpart of the batch method. update_time is formatted on the device
		// instead of by SQLite, and replace overwrites a stored coupon that clashes on a unique
		// key.
		if (dealCoupon == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put("update_time", BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss"));
		values.put("user_id", dealCoupon.getUserId());
		values.put("id", dealCoupon.getId());
		values.put("deal_id", dealCoupon.getDealId());
		values.put("deal_short_topic", dealCoupon.getShortTopic());
		values.put("thumbnail", dealCoupon.getImage().getThumbnail());
		values.put("coupon_code", dealCoupon.getCouponCode());
		values.put("coupon_qty", dealCoupon.getCouponQty());
		values.put("coupon_status", dealCoupon.getCouponStatus());
		values.put("coupon_is_download", dealCoupon.isCouponIsDownload() ? "Y" : "N");
		values.put("coupon_is_used", dealCoupon.isCouponIsUsed() ? "Y" : "N");
		values.put("coupon_bought_date", dealCoupon.getBoughtDate());
		values.put("coupon_start_date", dealCoupon.getStartDate());
		values.put("coupon_end_date", dealCoupon.getEndDate());
		values.put("deal_selective", dealCoupon.getDealSelective());
		values.put("coupon_exchange_address", dealCoupon.getExchangeAddress());
		values.put("coupon_delivery_address", dealCoupon.getDeliveryAddress());
		values.put("download_coupon_calendar_mode", dealCoupon.getOther().isDownloadCouponCalendarMode() ? "Y" : "N");
		
		openDatabase();
		// The returned row id, or -1 on failure, is only logged; the caller is not told.
		long rowId = _database.replace("gbGroupBuyer_DealCoupon", null, values);
		closeDatabase();
		Log.d(DEBUG_TAG, "updateDealCoupon: " + rowId);
	}
	
	/**
	 * Get deal coupon from a user.
	 * 
	 * @param userId
	 * @param startDealCoupon
	 * @param endDealCoupon
	 * @param limit
	 * @return
	 */
	public synchronized List<DealCoupon> getDealCoupon(int userId, DealCoupon startDealCoupon,
			DealCoupon endDealCoupon, int limit) {
		// startDealCoupon and endDealCoupon are exclusive id bounds for paging, and results run
		// from the highest id down. For example, start id 10, end id 20 and limit 5 return the
		// user's stored ids from 19 downward, at most five of them.
		String queryString = "SELECT * FROM gbGroupBuyer_DealCoupon WHERE user_id = " + userId;
		
		if (startDealCoupon != null) {
			queryString += " AND id > " + startDealCoupon.getId();
		}
		
		if (endDealCoupon != null) {
			queryString += " AND id < " + endDealCoupon.getId();
		}
		
		queryString += " ORDER BY id DESC";
		
		// A limit of 0 or less returns the whole window.
		if (limit > 0) {
			queryString += " LIMIT " + limit;
		}
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<DealCoupon> dealCouponList = new ArrayList<DealCoupon>();
		
		while (cursor.moveToNext()) {
			// userId is passed through, but the user id on the returned coupon is read from the
			// row itself.
			DealCoupon dealCoupon = readDealCouponValueFromCursor(cursor, userId);
			dealCouponList.add(dealCoupon);
		}
		
		cursor.close();
		closeDatabase();
		return dealCouponList;
	}
	
	/**
	 * Get deal coupon that will expire soon from a user.
	 * 
	 * @param userId
	 * @param expireDay the threshold days from today
	 * @return List<DealCoupon>
	 */
	public synchronized List<DealCoupon> getWillExpireDealCoupon(int userId, int expireDay) {
		// expireDay 3 becomes date('now','localtime','+3 day'). Coupons whose end date text falls
		// from today through that date, both ends included, are returned with the highest id
		// first.
		String funcExpireDate = "date('now', 'localtime', '+" + expireDay + " day')";
		String queryString = "SELECT * FROM gbGroupBuyer_DealCoupon WHERE user_id = " + userId +
				" AND coupon_end_date >= date('now', 'localtime') AND coupon_end_date <= " + funcExpireDate +
				" ORDER BY id DESC";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<DealCoupon> dealCouponList = new ArrayList<DealCoupon>();
		
		while (cursor.moveToNext()) {
			DealCoupon dealCoupon = readDealCouponValueFromCursor(cursor, userId);
			dealCouponList.add(dealCoupon);
		}
		
		cursor.close();
		closeDatabase();
		return dealCouponList;
	}
	
	/**
	 * Get deal coupon record by coupon id.
	 * 
	 * @param userId
	 * @param couponId
	 * @return DealCoupon
	 */
	public synchronized DealCoupon getDealCouponByCouponId(int userId, int couponId) {
		// Both the user and the coupon id must match, so another user's coupon with the same id
		// returns null.
		String queryString = "SELECT * FROM gbGroupBuyer_DealCoupon WHERE user_id = " + userId +
				" AND id = " + couponId;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		DealCoupon dealCoupon = null;
		
		if (cursor.moveToNext()) {
			dealCoupon = readDealCouponValueFromCursor(cursor, userId);
		}
		
		cursor.close();
		closeDatabase();
		return dealCoupon;
	}
	
	/**
	 * Maps a coupon row. Every string column tolerates absence, but user_id, id, deal_id and
	 * coupon_qty must be present.
	 */
	private DealCoupon readDealCouponValueFromCursor(Cursor cursor, int userId) {
		String updateTime = getStringFromColumn(cursor, "update_time");
		int dbUserId = getIntFromColumn(cursor, "user_id");
		int id = getIntFromColumn(cursor, "id");
		int dealId = getIntFromColumn(cursor, "deal_id");
		String shortTopic = getStringFromColumn(cursor, "deal_short_topic");
		String thumbnail = getStringFromColumn(cursor, "thumbnail");
		String couponCode = getStringFromColumn(cursor, "coupon_code");
		int couponQty = getIntFromColumn(cursor, "coupon_qty");
		String couponStatus = getStringFromColumn(cursor, "coupon_status");
		String couponIsDownload = getStringFromColumn(cursor, "coupon_is_download");
		String couponIsUsed = getStringFromColumn(cursor, "coupon_is_used");
		String boughtDate = getStringFromColumn(cursor, "coupon_bought_date");
		String startDate = getStringFromColumn(cursor, "coupon_start_date");
		String endDate = getStringFromColumn(cursor, "coupon_end_date");
		String dealSelective = getStringFromColumn(cursor, "deal_selective");
		String exchangeAddress = getStringFromColumn(cursor, "coupon_exchange_address");
		String deliveryAddress = getStringFromColumn(cursor, "coupon_delivery_address");
		String isDownloadCouponCalendarMode = getStringFromColumn(cursor, "download_coupon_calendar_mode");
		
		DealCoupon dealCoupon = new DealCoupon();		
		dealCoupon.setUpdateTime(updateTime);
		dealCoupon.setUserId(dbUserId);
		dealCoupon.setId(id);
		dealCoupon.setDealId(dealId);
		dealCoupon.setShortTopic(shortTopic);
		dealCoupon.getImage().setThumbnail(thumbnail);
		dealCoupon.setCouponCode(couponCode);
		dealCoupon.setCouponQty(couponQty);
		dealCoupon.setCouponStatus(couponStatus);
		dealCoupon.setCouponIsDownload(couponIsDownload);
		dealCoupon.setCouponIsUsed(couponIsUsed);
		dealCoupon.setBoughtDate(boughtDate);
		dealCoupon.setStartDate(startDate);
		dealCoupon.setEndDate(endDate);
		dealCoupon.setDealSelective(dealSelective);
		dealCoupon.setExchangeAddress(exchangeAddress);
		dealCoupon.setDeliveryAddress(deliveryAddress);
		dealCoupon.getOther().setDownloadCouponCalendarMode(isDownloadCouponCalendarMode);
		return dealCoupon;
	}
	
	/**
	 * Get the number of deal coupon will expire on a given day.
	 * 
	 * @param userId
	 * @param expireDay
	 * @return count of will expire deal coupon
	 */
	public synchronized int getWillExpireCouponCount(int userId, int expireDay) {
		// Counts only coupons whose status is available and whose coupon_end_date text equals the
		// date exactly expireDay days ahead. For example, expireDay 1 counts coupons ending
		// tomorrow, and a value stored with a time part is not equal to it.
		String funcExpireDate = "date('now', 'localtime', '+" + expireDay + " day')";
		String queryString = "SELECT COUNT(*) AS total FROM gbGroupBuyer_DealCoupon WHERE user_id = " + userId +
				" AND coupon_end_date = " + funcExpireDate +
				" AND coupon_status = 'available'";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		int count = 0;
		
		if (cursor.moveToNext()) {
			count = getIntFromColumn(cursor, "total");
		}
		
		cursor.close();
		closeDatabase();
		return count;
	}
	
	/****
	 * Facebook Feed
	 ****/
	
	/**
	 * Update facebook feed table.
	 * 
	 * @param facebookFeedList
	 */
	public synchronized void updateFacebookFeed(List<FacebookFeed> facebookFeedList) {
		// Null list is a no-op. Each feed item replaces the stored item with the same key, but
		// keeps its locally stored liked value.
		if (facebookFeedList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			// Because the id is bound a second time for ?10, this subquery reads the current row's
			// liked value. SQLite evaluates it before OR REPLACE removes that row, so a refresh
			// keeps the local like state, and a new id gets NULL.
			String subQuery = "(SELECT liked FROM gbGroupBuyer_FacebookFeed WHERE id = ?10)";
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_FacebookFeed " +
					"(id, type, link, message, picture, created_time, updated_time, like_count, comment_count, liked) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, " + subQuery + ")";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (FacebookFeed facebookFeed : facebookFeedList) {
				statement.bindString(1, facebookFeed.getId());
				statement.bindString(2, facebookFeed.getType());
				statement.bindString(3, facebookFeed.getLink());
				statement.bindString(4, facebookFeed.getMessage());
				statement.bindString(5, facebookFeed.getPicture());
				statement.bindString(6, facebookFeed.getCreatedTime());
				statement.bindString(7, facebookFeed.getUpdatedTime());
				statement.bindLong(8, facebookFeed.getLikeCount());
				statement.bindLong(9, facebookFeed.getCommentCount());
				// Must be the same id as ?1, or the liked value would be copied from a different
				// item.
				statement.bindString(10, facebookFeed.getId());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateFacebookFeed: " + facebookFeedList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Update one facebook feed item.
	 * 
	 * @param feedItem
	 */
	public synchronized void updateFacebookFeed(FacebookFeed feedItem) {
		// The single-item path writes liked explicitly as 1 or 0, overriding the stored value. The
		// batch method keeps the stored value instead.
		if (feedItem == null) {
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put("id", feedItem.getId());
		values.put("type", feedItem.getType());
		values.put("link", feedItem.getLink());
		values.put("message", feedItem.getMessage());
		values.put("picture", feedItem.getPicture());
		values.put("created_time", feedItem.getCreatedTime());
		values.put("updated_time", feedItem.getUpdatedTime());
		values.put("like_count", feedItem.getLikeCount());
		values.put("comment_count", feedItem.getCommentCount());
		values.put("liked", feedItem.isLiked() ? "1" : "0");
		
		openDatabase();
		long rowId = _database.replace("gbGroupBuyer_FacebookFeed", null, values);
		closeDatabase();
		Log.d(DEBUG_TAG, "updateFacebookFeed: rowId" + rowId);
	}
	
	/**
	 * Get facebook feed from a certain period.
	 * 
	 * @param startTime
	 * @param endTime
	 * @param limit
	 * @return List<FacebookFeed>
	 */
	public synchronized List<FacebookFeed> getFacebookFeed(String startTime, String endTime, int limit) {
		// WHERE 1 = 1 gives each optional condition a leading AND to attach to.
		String queryString = "SELECT * " +
				"FROM gbGroupBuyer_FacebookFeed " +
				"WHERE 1 = 1";
		List<String> args = new ArrayList<String>();
		
		// Both time bounds are exclusive and compared as text, and a null bound is skipped. Items
		// are returned newest created_time first.
		if (startTime != null) {
			queryString += " AND created_time > ?";
			args.add(startTime);
		}
		
		if (endTime != null) {
			queryString += " AND created_time < ?";
			args.add(endTime);
		}
		
		queryString += " ORDER BY created_time DESC";
		
		if (limit > 0) {
			// A limit of 0 or less returns every item within the bounds.
			queryString += " LIMIT " + limit;
		}
		
		String[] arrArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, arrArgs);
		List<FacebookFeed> feedList = new ArrayList<FacebookFeed>();
		
		while (cursor.moveToNext()) {			
			String id = getStringFromColumn(cursor, "id");
			String type = getStringFromColumn(cursor, "type");
			String link = getStringFromColumn(cursor, "link");
			String message = getStringFromColumn(cursor, "message");
			String picture = getStringFromColumn(cursor, "picture");
			String createdTime = getStringFromColumn(cursor, "created_time");
			String updatedTime = getStringFromColumn(cursor, "updated_time");
			int likeCount = getIntFromColumn(cursor, "like_count");
			int commentCount = getIntFromColumn(cursor, "comment_count");
			// The single-item update stores liked as 1 or 0, while the batch writes NULL for a new
			// item. getInt reads that NULL as 0.
			int liked = getIntFromColumn(cursor, "liked");
			
			FacebookFeed feedItem = new FacebookFeed();
			feedItem.setId(id);
			feedItem.setType(type);
			feedItem.setLink(link);
			feedItem.setMessage(message);
			feedItem.setPicture(picture);
			feedItem.setCreatedTime(createdTime);
			feedItem.setUpdatedTime(updatedTime);
			feedItem.setLikeCount(likeCount);
			feedItem.setCommentCount(commentCount);
			feedItem.setLiked(liked);
			feedList.add(feedItem);
		}
		
		cursor.close();
		closeDatabase();
		return feedList;
	}
	
	/****
	 * Group Dollar Transaction
	 ****/
	
	/**
	 * Add transaction information.
	 * 
	 * @param transactionList
	 */
	public synchronized void updateGroupDollarTransaction(List<GroupDollarTransaction> transactionList) {
		// Null list is a no-op. Each transaction is upserted by the table's unique key and stamped
		// with local time.
		if (transactionList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_GroupDollarTransaction " +
					"(update_time, user_id, date, id, groupdollar, action, content) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, ?6)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (GroupDollarTransaction transaction : transactionList) {
				statement.bindLong(1, transaction.getUserId());
				statement.bindString(2, transaction.getDate());
				statement.bindLong(3, transaction.getId());
				statement.bindDouble(4, transaction.getGroupDollar());
				statement.bindString(5, transaction.getAction());				
				statement.bindString(6, transaction.getContent());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateGroupDollarTransaction: " + transactionList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get transaction from a user.
	 * 
	 * @param startTransaction
	 * @param endTransaction
	 * @param limit
	 * @param userId
	 * @return List<GroupDollarTransaction>
	 */
	public synchronized List<GroupDollarTransaction> getGroupDollarTransaction(GroupDollarTransaction startTransaction,
			GroupDollarTransaction endTransaction, int limit, int userId) {
		// Optional date bounds come from the given transactions' date values and are exclusive.
		// The filter uses the date column, while results are sorted by id, highest first.
		String queryString = "SELECT * FROM gbGroupBuyer_GroupDollarTransaction WHERE user_id = " + userId;
		List<String> args = new ArrayList<String>();
		
		if (startTransaction != null) {
			queryString += " AND date > ?";
			args.add(startTransaction.getDate());
		}
		
		if (endTransaction != null) {
			queryString += " AND date < ?";
			args.add(endTransaction.getDate());
		}
		
		queryString += " ORDER BY id DESC";
		
		// A limit of 0 or less returns every matching transaction.
		if (limit > 0) {
			queryString += " LIMIT " + limit;			
		}
		
		String[] arrArgs = args.size() > 0 ? args.toArray(new String[args.size()]) : null;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, arrArgs);
		List<GroupDollarTransaction> transactionList = new ArrayList<GroupDollarTransaction>();
		
		while (cursor.moveToNext()) {	
			String updateTime = getStringFromColumn(cursor, "update_time");
			int transactionUserId = getIntFromColumn(cursor, "user_id");
			String transactionDate = getStringFromColumn(cursor, "date");
			int transactionId = getIntFromColumn(cursor, "id");
			double groupDollar = getDoubleFromColumn(cursor, "groupdollar");
			String action = getStringFromColumn(cursor, "action");
			String content = getStringFromColumn(cursor, "content");
			
			GroupDollarTransaction transaction = new GroupDollarTransaction();
			transaction.setUpdateTime(updateTime);
			transaction.setUserId(transactionUserId);
			transaction.setDate(transactionDate);
			transaction.setId(transactionId);
			transaction.setGroupDollar(groupDollar);
			transaction.setAction(action);
			transaction.setContent(content);
			transactionList.add(transaction);
		}
		
		cursor.close();
		closeDatabase();
		return transactionList;
	}
	
	/****
	 * Gift
	 ****/
	
	/**
	 * Update Gift table.
	 * 
	 * @param giftList
	 */
	public synchronized void updateGift(List<Gift> giftList) {
		// Null list is a no-op. is_hot_sale is stored as Y or N text, and readGiftFromCursor hands
		// it back as a string.
		if (giftList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_Gift " +
					"(update_time, id, logo, category_code, topic, start_date, end_date, " +
					"effective_date, price, exchange_point, total_qty, total_purchased, " +
					"is_hot_sale, address, terms, postdate) " +
					"VALUES (datetime('now', 'localtime'), ?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, " +
					"?9, ?10, ?11, ?12, ?13, ?14, ?15)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (Gift gift : giftList) {
				statement.bindLong(1, gift.getId());
				statement.bindString(2, gift.getLogo());
				statement.bindString(3, gift.getCategoryCode());
				statement.bindString(4, gift.getTopic());
				statement.bindString(5, gift.getStartDate());
				statement.bindString(6, gift.getEndDate());
				statement.bindString(7, gift.getEffectiveDate());
				statement.bindDouble(8, gift.getPrice());				
				statement.bindLong(9, gift.getExchangePoint());
				statement.bindLong(10, gift.getTotalQty());
				statement.bindLong(11, gift.getTotalPurchased());				
				statement.bindString(12, gift.isHotSale() ? "Y" : "N");				
				statement.bindString(13, gift.getAddress());
				statement.bindString(14, gift.getTerms());
				statement.bindString(15, gift.getPostDate());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateGift: " + giftList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get all available gift from database.
	 * 
	 * @return a list of Gift objects
	 */
	public synchronized List<Gift> getAvailableGift() {
		// A gift is available from start_date through end_date, both inclusive, using local
		// datetime text comparison. No ORDER BY is applied.
		String queryString = "SELECT * FROM gbGroupBuyer_Gift " +
				"WHERE end_date >= datetime('now', 'localtime') " +
				"AND start_date <= datetime('now', 'localtime')";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<Gift> giftList = new ArrayList<Gift>();
		
		while (cursor.moveToNext()) {
			Gift gift = readGiftFromCursor(cursor);
			giftList.add(gift);
		}
		
		cursor.close();
		closeDatabase();
		return giftList;
	}
	
	/**
	 * Maps one gift row. Only the string columns may be missing from the cursor without an error.
	 */
	private Gift readGiftFromCursor(Cursor cursor) {
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		String logo = getStringFromColumn(cursor, "logo");
		String categoryCode = getStringFromColumn(cursor, "category_code");
		String topic = getStringFromColumn(cursor, "topic");
		String startDate = getStringFromColumn(cursor, "start_date");
		String endDate = getStringFromColumn(cursor, "end_date");
		String effectiveDate = getStringFromColumn(cursor, "effective_date");
		double price = getDoubleFromColumn(cursor, "price");
		int exchangePoint = getIntFromColumn(cursor, "exchange_point");
		int totalQty = getIntFromColumn(cursor, "total_qty");
		int totalPurchased = getIntFromColumn(cursor, "total_purchased");
		String isHotSale = getStringFromColumn(cursor, "is_hot_sale");
		String address = getStringFromColumn(cursor, "address");
		String terms = getStringFromColumn(cursor, "terms");
		String postDate = getStringFromColumn(cursor, "postdate");
		
		Gift gift = new Gift();
		gift.setUpdateTime(updateTime);
		gift.setId(id);
		gift.setLogo(logo);
		gift.setCategoryCode(categoryCode);
		gift.setTopic(topic);
		gift.setStartDate(startDate);
		gift.setEndDate(endDate);
		gift.setEffectiveDate(effectiveDate);
		gift.setPrice(price);
		gift.setExchangePoint(exchangePoint);
		gift.setTotalQty(totalQty);
		gift.setTotalPurchased(totalPurchased);
		gift.setHotSale(isHotSale);
		gift.setAddress(address);
		gift.setTerms(terms);
		gift.setPostDate(postDate);
		return gift;
	}
	
	/**
	 * Get the id's of outdated deal detail record by days.
	 * 
	 * @param days Number of days
	 * @return a list of id's of outdated deal detail.
	 */
	public List<String> getOutdatedDealId(int days) {
		// days 7 means before the local date seven days ago. A deal qualifies only when both its
		// deal end and its coupon end are earlier, so deals with coupons still in use are kept.
		// The ids are returned as strings, ready for removeOutdatedDealData.
		String funcExpireDate = "date('now', 'localtime', '-" + days + " day')";
		String queryString = "SELECT id FROM gbGroupBuyer_DealDetail " +
				"WHERE deal_end_date < " + funcExpireDate +
				" AND deal_coupon_end_date < " + funcExpireDate;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<String> outdatedDealIds = new ArrayList<String>();
		
		while (cursor.moveToNext()) {
			int id = getIntFromColumn(cursor, "id");
			outdatedDealIds.add(String.valueOf(id));
		}
		
		cursor.close();
		closeDatabase();
		return outdatedDealIds;
	}
	
	/**
	 * Deletes the deals and their descriptions, exchange addresses, options and coupons in one
	 * transaction, so either all five tables lose these ids or none do. For example, ['12','15']
	 * becomes IN (12,15) in each DELETE.
	 */
	public void removeOutdatedDealData(List<String> dealIds) {
		if (dealIds == null || dealIds.size() == 0) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String strIds = "";
			String queryString;
			SQLiteStatement statement;
	
			// Joined once and reused for all five statements. The ids are numeric strings from
			// getOutdatedDealId.
			strIds = TextUtils.join(",", dealIds);
			queryString = "DELETE FROM gbGroupBuyer_DealDetail WHERE id IN (" + strIds + ")";
			statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeOutdatedDealData: " + queryString);
			
			queryString = "DELETE FROM gbGroupBuyer_DealDescription WHERE id IN (" + strIds + ")";
			statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeOutdatedDealData: " + queryString);
			
			queryString = "DELETE FROM gbGroupBuyer_DealExchangeAddress WHERE deal_id IN (" + strIds + ")";
			statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeOutdatedDealData: " + queryString);
			
			queryString = "DELETE FROM gbGroupBuyer_DealSelective WHERE deal_id IN (" + strIds + ")";
			statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeOutdatedDealData: " + queryString);
			
			queryString = "DELETE FROM gbGroupBuyer_DealCoupon WHERE deal_id IN (" + strIds + ")";
			statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeOutdatedDealData: " + queryString);
			_database.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Feed ids are text and are returned as stored. Items created before the local date 'days'
	 * days ago qualify.
	 */
	public List<String> getOutdatedFacebookFeedId(int days) {
		String funcExpireDate = "date('now', 'localtime', '-" + days + " day')";
		String queryString = "SELECT id FROM gbGroupBuyer_FacebookFeed " +
				"WHERE created_time < " + funcExpireDate;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<String> facebookFeedIds = new ArrayList<String>();
		
		while (cursor.moveToNext()) {
			String id = getStringFromColumn(cursor, "id");
			facebookFeedIds.add(id);
		}
		
		cursor.close();
		closeDatabase();
		return facebookFeedIds;
	}
	
	public void removeOutdatedFacebookFeed(List<String> ids) {
		if (ids == null || ids.size() == 0) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String strIds = "";
			String queryString;
			SQLiteStatement statement;
	
			// Feed ids are text, so each one is quoted: ['x1','x2'] joins to x1','x2, which the
			// surrounding quotes turn into IN ('x1','x2').
			strIds = TextUtils.join("','", ids);
			queryString = "DELETE FROM gbGroupBuyer_FacebookFeed WHERE id IN ('" + strIds + "')";
			statement = _database.compileStatement(queryString);
			statement.execute();
			Log.d(DEBUG_TAG, "removeOutdatedFacebookFeed: " + queryString);
			_database.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Null list is a no-op. Besides the raw coordinates, each shop stores sin and cos of its
	 * latitude and longitude for getNotificationGeofenceByCoordinateAndRadius.
	 */
	public synchronized void updateNotifcationShop(List<NotificationShop> shopList) {
		if (shopList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_NotificationShop " +
					"(creation_time, update_time, id, station_id, name, location, latitude, longitude, radius, active, " +
					"sin_lat_rad, cos_lat_rad, sin_long_rad, cos_long_rad) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (NotificationShop shop : shopList) {
				statement.bindString(1, shop.getCreationTime());
				statement.bindString(2, shop.getUpdateTime());
				statement.bindLong(3, shop.getId());
				statement.bindLong(4, shop.getStationId());
				statement.bindString(5, shop.getName());
				statement.bindString(6, shop.getLocation());
				statement.bindDouble(7, shop.getLatitude());
				statement.bindDouble(8, shop.getLongitude());
				statement.bindDouble(9, shop.getRadius());
				// isActiveIntValue gives the integer stored in active, which the geofence query
				// compares with 1.
				statement.bindLong(10, shop.isActiveIntValue());
				
				// Derived here from the shop's own coordinates, so the stored trigonometric
				// columns always match latitude and longitude.
				double sinLatRad = Math.sin(Math.toRadians(shop.getLatitude()));
				double cosLatRad = Math.cos(Math.toRadians(shop.getLatitude()));
				double sinLongRad = Math.sin(Math.toRadians(shop.getLongitude()));
				double cosLongRad = Math.cos(Math.toRadians(shop.getLongitude()));
				statement.bindDouble(11, sinLatRad);
				statement.bindDouble(12, cosLatRad);
				statement.bindDouble(13, sinLongRad);
				statement.bindDouble(14, cosLongRad);
				
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateNotifcationShop: " + shopList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get all notification information based on geofence information provided by NotificationShop objects.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param radius
	 * @param excludedNotificationId
	 * @param limit
	 * @return a list of NotificationShopGeofence objects
	 */
	public synchronized List<NotificationShopGeofence> getNotificationGeofenceByCoordinateAndRadius(
			double latitude, double longitude, float radius, int excludedNotificationId, int limit) {
		// Same cosine ranking as getDealNearBy, but the cutoff is plain cos(radius /
		// AppSetting.EARTH_RADIUS_KM) and no exact distance is computed afterwards. Every shop
		// above the cutoff is returned, nearest first.
		String partialQuery = getPartialDistanceQuery(latitude, longitude, "sin_lat_rad", "cos_lat_rad",
				"sin_long_rad", "cos_long_rad");
		// b.id is renamed notification_id because a.* already brings the shop's own id. Each shop
		// and notification pair is one row, so a shop with two current notifications yields two
		// geofences.
		String queryString = "SELECT a.*, b.id AS notification_id, " + partialQuery + " AS partial_dist "
				+ "FROM gbGroupBuyer_NotificationShop AS a, gbGroupBuyer_LocationNotification AS b "
				+ "WHERE a.id = b.shop_id "
				+ "AND b.start_date <= date('now', 'localtime') AND b.end_date >= date('now', 'localtime') "
				+ "AND b.end_time >= time('now', 'localtime') "
				+ "AND partial_dist > " + Math.cos(radius / AppSetting.EARTH_RADIUS_KM) + " "
				+ "AND b.id <> " + excludedNotificationId + " "
				+ "AND b.active = 1 "
				+ "ORDER BY partial_dist DESC";
		
		// Appended after ORDER BY, so a limit keeps the nearest entries. A limit of 0 or less
		// keeps all of them.
		if (limit > 0) {
			queryString += " LIMIT " + limit;
		}
		
		Log.d(DEBUG_TAG, "getNotificationGeofenceByCoordinateAndRadius: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<NotificationShopGeofence> geofenceList = new ArrayList<NotificationShopGeofence>();
		
		while (cursor.moveToNext()) {
			NotificationShopGeofence geofence = new NotificationShopGeofence();
			NotificationShop shop = readNotificationShopFromCursor(cursor);
			geofence.setShop(shop);
			geofence.setNotificationId(getIntFromColumn(cursor, "notification_id"));
			geofenceList.add(geofence);
		}
		
		cursor.close();
		closeDatabase();
		return geofenceList;
	}
	
	/**
	 * Maps the shop columns of a row from the geofence join. The stored radius is read as a double
	 * and narrowed to a float.
	 */
	private NotificationShop readNotificationShopFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		int stationId = getIntFromColumn(cursor, "station_id");
		String name = getStringFromColumn(cursor, "name");
		String location = getStringFromColumn(cursor, "location");
		double latitude = getDoubleFromColumn(cursor, "latitude");
		double longitude = getDoubleFromColumn(cursor, "longitude");
		float radius = (float) getDoubleFromColumn(cursor, "radius");
		int active = getIntFromColumn(cursor, "active");
		
		NotificationShop shop = new NotificationShop();
		shop.setUpdateTime(updateTime);
		shop.setCreationTime(creationTime);
		shop.setId(id);
		shop.setStationId(stationId);
		shop.setName(name);
		shop.setLocation(location);
		shop.setLatitude(latitude);
		shop.setLongitude(longitude);
		shop.setRadius(radius);
		shop.setActive(active);
		return shop;
	}
	
	/**
	 * Null list is a no-op. All string fields must be non-null, and creation and update times are
	 * stored exactly as supplied.
	 */
	public synchronized void updateLocationNotification(List<LocationNotification> notificationList) {
		if (notificationList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_LocationNotification " +
					"(creation_time, update_time, id, shop_id, start_date, end_date, start_time, end_time, " +
					"message, deal_id, url, quota, gender, age_group, image_file, active) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (LocationNotification notification : notificationList) {
				statement.bindString(1, notification.getCreationTime());
				statement.bindString(2, notification.getUpdateTime());
				statement.bindLong(3, notification.getId());
				statement.bindLong(4, notification.getShopId());
				statement.bindString(5, notification.getStartDate());
				statement.bindString(6, notification.getEndDate());
				statement.bindString(7, notification.getStartTime());
				statement.bindString(8, notification.getEndTime());
				statement.bindString(9, notification.getMessage());
				statement.bindLong(10, notification.getDealId());
				statement.bindString(11, notification.getUrl());
				statement.bindLong(12, notification.getQuota());
				statement.bindLong(13, notification.getGender());
				statement.bindLong(14, notification.getAgeGroup());
				statement.bindString(15, notification.getImageFile());
				statement.bindLong(16, notification.isActiveIntValue());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateLocationNotification: " + notificationList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Returns the notification with this id whatever its dates or active flag, or null if it is
	 * not stored.
	 */
	public LocationNotification getLocationNotificationById(int notificationId) {
		String queryString = "SELECT * FROM gbGroupBuyer_LocationNotification WHERE id = " + notificationId;
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		LocationNotification notification = null;
		
		if (cursor.moveToNext()) {
			notification = readLocationNotificationFromCursor(cursor);
		}
		
		cursor.close();
		closeDatabase();
		return notification;
	}
	
	/**
	 * Maps one notification row. gender, age_group and quota are kept as the stored integers.
	 */
	private LocationNotification readLocationNotificationFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		int shopId = getIntFromColumn(cursor, "shop_id");
		String startDate = getStringFromColumn(cursor, "start_date");
		String endDate = getStringFromColumn(cursor, "end_date");
		String startTime = getStringFromColumn(cursor, "start_time");
		String endTime = getStringFromColumn(cursor, "end_time");
		String message = getStringFromColumn(cursor, "message");
		int dealId = getIntFromColumn(cursor, "deal_id");
		String url = getStringFromColumn(cursor, "url");
		int quota = getIntFromColumn(cursor, "quota");
		int gender = getIntFromColumn(cursor, "gender");
		int ageGroup = getIntFromColumn(cursor, "age_group");
		String imageFile = getStringFromColumn(cursor, "image_file");
		int active = getIntFromColumn(cursor, "active");
		
		LocationNotification notification = new LocationNotification();
		notification.setCreationTime(creationTime);
		notification.setUpdateTime(updateTime);
		notification.setId(id);
		notification.setShopId(shopId);
		notification.setStartDate(startDate);
		notification.setEndDate(endDate);
		notification.setStartTime(startTime);
		notification.setEndTime(endTime);
		notification.setMessage(message);
		notification.setDealId(dealId);
		notification.setUrl(url);
		notification.setQuota(quota);
		notification.setGender(gender);
		notification.setAgeGroup(ageGroup);
		notification.setImageFile(imageFile);
		notification.setActive(active);
		return notification;
	}
	
	/**
	 * Records a single request row. isLocationNotificationRequestedToady later checks whether a
	 * row with today's date exists for the same notification.
	 */
	public void updateLocationNotificationRequest(LocationNotificationRequest request) {
		if (request == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_LocationNotificationRequest " +
					"(creation_time, id, notification_id) " +
					"VALUES (?1, ?2, ?3)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			// The creation time is stored as supplied. The daily check applies date() to it, so it
			// must be in a format SQLite's date function can parse.
			statement.bindString(1, request.getCreationTime());
			statement.bindLong(2, request.getId());
			statement.bindLong(3, request.getNotificationId());
			statement.execute();
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateLocationNotification");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * EXISTS returns 1 or 0 in column 0. date(creation_time) drops any time part, so a request
	 * made at any hour today counts.
	 */
	public boolean isLocationNotificationRequestedToady(int notificationId) {
		String queryString = "SELECT EXISTS (SELECT 1 FROM gbGroupBuyer_LocationNotificationRequest " +
				"WHERE notification_id = " + notificationId +
				" AND date(creation_time) = date('now', 'localtime'))";
		
		Log.d(DEBUG_TAG, "isLocationNotificationRequestedToady: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		boolean requested = false;
		
		if (cursor.moveToNext()) {
			requested = cursor.getInt(0) == 1 ? true : false;
			Log.d(DEBUG_TAG, "isLocationNotificationRequestedToady: " + cursor.getInt(0));
		}
		
		cursor.close();
		closeDatabase();
		return requested;
	}
	
	/****
	 * Merchant
	 ****/
	
	public synchronized void updateMerchant(List<Merchant> merchantList) {
		// Null list is a no-op. Sine and cosine of each merchant's coordinates are stored beside
		// them for distance queries.
		if (merchantList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_Merchant " +
					"(creation_time, update_time, id, name, desc, addr, latitude, longitude, phone, email, " +
					"icon_img, cover_img, desc_img, district, category, active, " +
					"sin_lat_rad, cos_lat_rad, sin_long_rad, cos_long_rad) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?16, ?17, ?18, ?19, ?20)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (Merchant merchant : merchantList) {
				statement.bindString(1, merchant.getCreationTime());
				statement.bindString(2, merchant.getUpdateTime());
				statement.bindLong(3, merchant.getId());
				statement.bindString(4, merchant.getName());
				statement.bindString(5, merchant.getDescription());
				statement.bindString(6, merchant.getAddress());
				statement.bindDouble(7, merchant.getLatitude());
				statement.bindDouble(8, merchant.getLongitude());
				statement.bindString(9, merchant.getPhone());
				statement.bindString(10, merchant.getEmail());
				statement.bindString(11, merchant.getIconImg());
				statement.bindString(12, merchant.getCoverImg());
				statement.bindString(13, merchant.getDescImg());
				statement.bindString(14, merchant.getDistrict());
				statement.bindString(15, merchant.getCategory());
				statement.bindLong(16, merchant.isActiveIntValue());
				
				double sinLatRad = Math.sin(Math.toRadians(merchant.getLatitude()));
				double cosLatRad = Math.cos(Math.toRadians(merchant.getLatitude()));
				double sinLongRad = Math.sin(Math.toRadians(merchant.getLongitude()));
				double cosLongRad = Math.cos(Math.toRadians(merchant.getLongitude()));
				statement.bindDouble(17, sinLatRad);
				statement.bindDouble(18, cosLatRad);
				statement.bindDouble(19, sinLongRad);
				statement.bindDouble(20, cosLongRad);
				
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMerchant: " + merchantList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get all merchants.
	 * 
	 * @param location the user's coordinate
	 * @param distance
	 * @return a list of MerchantDetails objects
	 */
	public synchronized List<MerchantDetails> getAllMerchant(Location location, float distance) {
		// Without a location, the list follows MerchantSequence display_order. With one, the
		// nearest rows come first and display_order breaks ties. Rows with no sequence entry have
		// a NULL display_order, which SQLite sorts before other values in ascending order.
		String fields = "a.*";
		String queryFilter = "";
		String queryOrderBy = "display_order ASC";
		
		if (location != null) {
			String partialQuery = getPartialDistanceQuery(location, "sin_lat_rad", "cos_lat_rad", "sin_long_rad", "cos_long_rad");
			fields += ", " + partialQuery + " AS partial_dist";
			queryOrderBy = "partial_dist DESC, " + queryOrderBy;
		}
		
		// Rows carry store columns such as store_id, so one merchant id can appear on several
		// rows. Both the merchant's active flag and the store's store_active flag must be 1.
		String queryString = "SELECT " + fields + " " +
				"FROM gbGroupBuyer_MerchantDetailsView AS a " +
				"LEFT JOIN gbGroupBuyer_MerchantSequence AS b " +
				"ON a.store_id = b.id " +
				"WHERE a.active = 1 " +
				"AND a.store_active = 1";
		
		if (BZUtils.isNullOrEmptyString(queryFilter) == false) {
			queryString += " AND " + queryFilter;
		}
		
		queryString += " ORDER BY " + queryOrderBy;
		Log.d(DEBUG_TAG, "getAllMerchant: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<MerchantDetails> merchantList = new ArrayList<MerchantDetails>();
		
		while (cursor.moveToNext()) {
			MerchantDetails merchant = readMerchantDetailsFromCursor(cursor);
			merchantList.add(merchant);
		}
		
		cursor.close();
		closeDatabase();
		return merchantList;
	}
	
	// Same as getAllMerchant, but keeps only one row per merchant id.
	public synchronized List<MerchantDetails> getAllMerchantWithoutDuplication(Location location, float distance) {
		String fields = "a.*";
		String queryFilter = "";
		String queryOrderBy = "display_order ASC";
		
		if (location != null) {
			String partialQuery = getPartialDistanceQuery(location, "sin_lat_rad", "cos_lat_rad", "sin_long_rad", "cos_long_rad");
			fields += ", " + partialQuery + " AS partial_dist";
			queryOrderBy = "partial_dist DESC, " + queryOrderBy;
		}
		
		String queryString = "SELECT " + fields + " " +
				"FROM gbGroupBuyer_MerchantDetailsView AS a " +
				"LEFT JOIN gbGroupBuyer_MerchantSequence AS b " +
				"ON a.store_id = b.id " +
				"WHERE a.active = 1 " +
				"AND a.store_active = 1";
		
		if (BZUtils.isNullOrEmptyString(queryFilter) == false) {
			queryString += " AND " + queryFilter;
		}
		
		queryString += " ORDER BY " + queryOrderBy;
		Log.d(DEBUG_TAG, "getAllMerchant: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<MerchantDetails> merchantList = new ArrayList<MerchantDetails>();
		
		while (cursor.moveToNext()) {
			MerchantDetails merchant = readMerchantDetailsFromCursor(cursor);
			boolean existed = false;
			
			/* check if it's duplicated */
			for (MerchantDetails tmp : merchantList) {
				if (tmp.getId() == merchant.getId()) {
					existed = true;
					break;
				}
			}
			if (!existed) {
				merchantList.add(merchant);
			}
		}
		
		cursor.close();
		closeDatabase();
		return merchantList;
	}
	
	/**
	 * Get merchant list by ids.
	 * 
	 * @param merchantIds a list of merchant ids
	 * @return a list of Merchant objects
	 */
	public synchronized List<Merchant> getMerchantById(List<Integer> merchantIds) {
		// Ids such as [4, 9] join to IN (4,9). Only active merchants are returned, in SQLite's row
		// order, so the result may be shorter than the input.
		String strIds = TextUtils.join(",", merchantIds);
		String queryString = "SELECT * FROM gbGroupBuyer_Merchant WHERE active = 1 AND id IN (" + strIds + ")";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<Merchant> merchantList = new ArrayList<Merchant>();
		
		while (cursor.moveToNext()) {
			Merchant merchant = readMerchantFromCursor(cursor);
			merchantList.add(merchant);
		}
		
		cursor.close();
		closeDatabase();
		return merchantList;
	}
	
	/**
	 * Get merchant details information by ids.
	 * 
	 * @param merchantIds a list of merchant ids
	 * @return a list of MerchantDetails objects
	 */
	public synchronized List<MerchantDetails> getMerchantDetailsById(List<Integer> merchantIds) {
		// Same lookup against the details view. A merchant can appear once for each row the view
		// gives for that id.
		String strIds = TextUtils.join(",", merchantIds);
		String queryString = "SELECT * FROM gbGroupBuyer_MerchantDetailsView WHERE active = 1 AND id IN (" + strIds + ")";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<MerchantDetails> merchantList = new ArrayList<MerchantDetails>();
		
		while (cursor.moveToNext()) {
			MerchantDetails merchant = readMerchantDetailsFromCursor(cursor);
			merchantList.add(merchant);
		}
		
		cursor.close();
		closeDatabase();
		return merchantList;
	}
	
	/**
	 * Search merchants by keyword.
	 * 
	 * @param keyword
	 * @return a list of MerchantDetails objects
	 */
	public synchronized List<MerchantDetails> searchMerchants(String keyword) {
		// A keyword such as 'tea' becomes '%tea%'. It is used both for matching coupon text and
		// for matching the merchants' own name, description and address.
		String condition = "%" + keyword + "%";
		
		// Search from ECoupon table.
		String queryString = "SELECT merchant_id " +
				"FROM gbGroupBuyer_ECoupon " +
				"WHERE active = 1 " +
				"AND start_date <= date('now', 'localtime') AND end_date >= date('now', 'localtime')";
		queryString += " AND (title LIKE ? OR desc LIKE ?)";
		String[] whereArgs = new String[2];
		whereArgs[0] = condition;
		whereArgs[1] = condition;
		Log.d(DEBUG_TAG, "searchMerchants (Coupons): " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		List<Integer> merchantIds = new ArrayList<Integer>();
		
		while (cursor.moveToNext()) {
			// Column 0 is merchant_id, the only selected column. A merchant with several matching
			// coupons repeats in the list, which only repeats values inside the IN clause.
			int merchantId = cursor.getInt(0);
			merchantIds.add(merchantId);
		}
		
		cursor.close();
		// The first connection is released before the second query, so the count goes 1, 0, 1, 0
		// during this call.
		closeDatabase();
		String strIds = TextUtils.join(",", merchantIds);
		Log.d(DEBUG_TAG, "idString: " + strIds);		
		
		// Search from Merchant table.
		queryString = "SELECT a.* " +
				"FROM gbGroupBuyer_MerchantDetailsView AS a " +
				"LEFT JOIN gbGroupBuyer_MerchantSequence AS b " +
				"ON a.store_id = b.id " +
				"WHERE a.active = 1 " +
				"AND a.store_active = 1";
		// The bracket opened here is closed by one of the two branches below. When ids exist, they
		// are ORed in, so merchants whose coupons matched are returned even if their own text does
		// not match.
		queryString += " AND (a.name LIKE ? OR a.desc LIKE ? OR a.addr LIKE ?";
		
		if (BZUtils.isNullOrEmptyString(strIds) == false) {
			// strIds only holds integers read from the database.
			queryString += " OR a.id IN (" + strIds + "))";
			whereArgs = new String[3];
			whereArgs[0] = condition;
			whereArgs[1] = condition;
			whereArgs[2] = condition;
		} else {
			queryString += ")";
			whereArgs = new String[3];
			whereArgs[0] = condition;
			whereArgs[1] = condition;
			whereArgs[2] = condition;
		}
		
		Log.d(DEBUG_TAG, "searchMerchants (Merchants): " + queryString);		
		
		openDatabase();
		cursor = _database.rawQuery(queryString, whereArgs);
		List<MerchantDetails> merchantList = new ArrayList<MerchantDetails>();
		
		while (cursor.moveToNext()) {
			MerchantDetails merchant = readMerchantDetailsFromCursor(cursor);
			merchantList.add(merchant);
		}
		
		cursor.close();
		closeDatabase();
		return merchantList;
	}
	
	/**
	 * Get the list of merchants redeemed for a user,
	 *   based on the user's latest stamp of each currently active campaign.
	 * 
	 * @param userId
	 * @return a list of MerchantDetails objects
	 */
	public synchronized List<MerchantDetails> getUserRedeemedMerchant(int userId) {
		// b joins the same table on the same campaign and user with a larger id, and WHERE b.id IS
		// NULL keeps only rows with no later stamp, which is the user's latest stamp per campaign.
		// For example, stamps 4 and 9 in campaign 2 leave only 9.
		String queryString = "SELECT d.* " +
				"FROM gbGroupBuyer_StampRedeem AS a " +
				"LEFT JOIN gbGroupBuyer_StampRedeem AS b " +
				"ON a.campaign_id = b.campaign_id AND a.user_id = b.user_id AND a.id < b.id " +
				"LEFT JOIN gbGroupBuyer_Campaign AS c " +
				"ON a.campaign_id = c.id AND c.active = 1 AND c.start_date <= datetime('now', 'localtime') AND c.end_date > datetime('now', 'localtime') " +
				"LEFT JOIN gbGroupBuyer_MerchantDetailsView AS d " +
				"ON c.merchant_id = d.id " +
				"WHERE b.id IS NULL " +
				"AND a.user_id = " + userId + " " +
				"AND d.active = 1 " +
				"AND d.store_active = 1 " +
				"GROUP BY d.id " +
				"ORDER BY a.id DESC";
		
		Log.d(DEBUG_TAG, "getUserRedeemedMerchant: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<MerchantDetails> merchantList = new ArrayList<MerchantDetails>();
		
		while (cursor.moveToNext()) {
			MerchantDetails merchant = readMerchantDetailsFromCursor(cursor);
			merchantList.add(merchant);
		}
		
		cursor.close();
		closeDatabase();
		return merchantList;
	}
	
	/**
	 * Maps a row of gbGroupBuyer_Merchant itself. The description and address come from the desc
	 * and addr columns.
	 */
	private Merchant readMerchantFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		String name = getStringFromColumn(cursor, "name");
		String description = getStringFromColumn(cursor, "desc");
		String address = getStringFromColumn(cursor, "addr");
		double latitude = getDoubleFromColumn(cursor, "latitude");
		double longitude = getDoubleFromColumn(cursor, "longitude");
		String phone = getStringFromColumn(cursor, "phone");
		String email = getStringFromColumn(cursor, "email");
		String iconImg = getStringFromColumn(cursor, "icon_img");
		String coverImg = getStringFromColumn(cursor, "cover_img");
		String descImg = getStringFromColumn(cursor, "desc_img");
		String district = getStringFromColumn(cursor, "district");
		String category = getStringFromColumn(cursor, "category");
		int active = getIntFromColumn(cursor, "active");
		
		Merchant merchant = new Merchant();
		merchant.setCreationTime(creationTime);
		merchant.setUpdateTime(updateTime);
		merchant.setId(id);
		merchant.setName(name);
		merchant.setDescription(description);
		merchant.setAddress(address);
		merchant.setLatitude(latitude);
		merchant.setLongitude(longitude);
		merchant.setPhone(phone);
		merchant.setEmail(email);
		merchant.setIconImg(iconImg);
		merchant.setCoverImg(coverImg);
		merchant.setDescImg(descImg);
		merchant.setDistrict(district);
		merchant.setCategory(category);
		merchant.setActive(active);
		return merchant;
	}
	
	/****
	 * Merchant Store
	 ****/
	
	public synchronized void updateMerchantStore(List<MerchantStore> storeList) {
		// Null list is a no-op. Each store stores sin and cos of its coordinates next to the raw
		// values.
		if (storeList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_MerchantStore " +
					"(creation_time, update_time, id, user_id, name, addr, district, latitude, longitude, phone, " +
					"active, sin_lat_rad, cos_lat_rad, sin_long_rad, cos_long_rad) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (MerchantStore store : storeList) {
				statement.bindString(1, store.getCreationTime());
				statement.bindString(2, store.getUpdateTime());
				statement.bindLong(3, store.getId());
				statement.bindLong(4, store.getUserId());
				statement.bindString(5, store.getName());
				statement.bindString(6, store.getAddress());
				statement.bindString(7, store.getDistrict());
				statement.bindDouble(8, store.getLatitude());
				statement.bindDouble(9, store.getLongitude());
				statement.bindString(10, store.getPhone());
				statement.bindLong(11, store.isActiveIntValue());				
				
				// Computed from the same latitude and longitude bound above, so the derived
				// columns always match them.
				double sinLatRad = Math.sin(Math.toRadians(store.getLatitude()));
				double cosLatRad = Math.cos(Math.toRadians(store.getLatitude()));
				double sinLongRad = Math.sin(Math.toRadians(store.getLongitude()));
				double cosLongRad = Math.cos(Math.toRadians(store.getLongitude()));
				statement.bindDouble(12, sinLatRad);
				statement.bindDouble(13, cosLatRad);
				statement.bindDouble(14, sinLongRad);
				statement.bindDouble(15, cosLongRad);
				
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMerchantStore: " + storeList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Expects a row from gbGroupBuyer_MerchantDetailsView, which carries merchant columns and
	 * store_* columns. addr, district, latitude, longitude and phone are set beside the store
	 * fields. The integer columns store_id and store_active must exist in the result.
	 */
	private MerchantDetails readMerchantDetailsFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		String name = getStringFromColumn(cursor, "name");
		String description = getStringFromColumn(cursor, "desc");
		String email = getStringFromColumn(cursor, "email");
		String iconImg = getStringFromColumn(cursor, "icon_img");
		String coverImg = getStringFromColumn(cursor, "cover_img");
		String descImg = getStringFromColumn(cursor, "desc_img");
		String category = getStringFromColumn(cursor, "category");
		int active = getIntFromColumn(cursor, "active");
		
		String storeCreationTime = getStringFromColumn(cursor, "store_creation_time");
		String storeUpdateTime = getStringFromColumn(cursor, "store_update_time");
		int storeId = getIntFromColumn(cursor, "store_id");
		String storeName = getStringFromColumn(cursor, "store_name");
		String address = getStringFromColumn(cursor, "addr");
		String district = getStringFromColumn(cursor, "district");
		double latitude = getDoubleFromColumn(cursor, "latitude");
		double longitude = getDoubleFromColumn(cursor, "longitude");
		String phone = getStringFromColumn(cursor, "phone");
		int storeActive = getIntFromColumn(cursor, "store_active");
		
		MerchantDetails merchantDetails = new MerchantDetails();
		merchantDetails.setCreationTime(creationTime);
		merchantDetails.setUpdateTime(updateTime);
		merchantDetails.setId(id);
		merchantDetails.setName(name);
		merchantDetails.setDescription(description);
		merchantDetails.setEmail(email);
		merchantDetails.setIconImg(iconImg);
		merchantDetails.setCoverImg(coverImg);
		merchantDetails.setDescImg(descImg);
		merchantDetails.setCategory(category);
		merchantDetails.setActive(active);
		
		merchantDetails.setStoreCreationTime(storeCreationTime);
		merchantDetails.setStoreUpdateTime(storeUpdateTime);
		merchantDetails.setStoreId(storeId);
		merchantDetails.setStoreName(storeName);
		merchantDetails.setAddress(address);
		merchantDetails.setDistrict(district);
		merchantDetails.setLatitude(latitude);
		merchantDetails.setLongitude(longitude);
		merchantDetails.setPhone(phone);
		merchantDetails.setStoreActive(storeActive);
		
		return merchantDetails;
	}
	
	/****
	 * Merchant Sequence
	 ****/
	public synchronized void updateMerchantSequence(List<MerchantSequence> merchantSequenceList) {
		// A null list keeps the current order. Otherwise the table is emptied and refilled in one
		// transaction, so an insert failure restores the old sequence.
		if (merchantSequenceList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "DELETE FROM gbGroupBuyer_MerchantSequence";
			SQLiteStatement statement = _database.compileStatement(queryString);
			statement.execute();
			
			queryString = "INSERT OR REPLACE INTO gbGroupBuyer_MerchantSequence " +
					"(id, display_order) " +
					"VALUES (?1, ?2)";
			statement = _database.compileStatement(queryString);
			
			for (MerchantSequence merchantSequence : merchantSequenceList) {
				// Unlike the deal sequence, display_order here comes from the objects, not from
				// their position in the list.
				statement.bindLong(1, merchantSequence.getId());
				statement.bindLong(2, merchantSequence.getDisplayOrder());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMerhcantSequence: " + merchantSequenceList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/****
	 * Merchant Beacon
	 ****/		
	
	public synchronized void updateBeacon(List<MerchantBeacon> beaconList) {
		// Null list is a no-op. The uuid, major, minor and type values stored here are what
		// getMerchantBeacon matches on.
		if (beaconList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_Beacon " +
					"(creation_time, update_time, id, name, uuid, major, minor, type, merchant_id, active) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (MerchantBeacon beacon : beaconList) {
				statement.bindString(1, beacon.getCreationTime());
				statement.bindString(2, beacon.getUpdateTime());
				statement.bindLong(3, beacon.getId());
				statement.bindString(4, beacon.getName());
				statement.bindString(5, beacon.getUuid());
				statement.bindLong(6, beacon.getMajor());
				statement.bindLong(7, beacon.getMinor());
				statement.bindLong(8, beacon.getType());		
				statement.bindLong(9, beacon.getMerchantId());				
				statement.bindLong(10, beacon.isActiveIntValue());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateBeacon: " + beaconList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * uuid is bound as a value, while major, minor and type are concatenated as ints. A stored
	 * beacon of type 1 matches any requested type. Only the first matching active row is read, and
	 * no match returns null.
	 */
	public synchronized MerchantBeacon getMerchantBeacon(String uuid, int major, int minor, int type) {
		String queryString = "SELECT * FROM gbGroupBuyer_Beacon WHERE active = 1 AND uuid = ?" +
				" AND major = " + major +
				" AND minor = " + minor +
				" AND (type = " + type + " OR type = 1)";
		String[] whereArgs = {uuid};
		Log.d(DEBUG_TAG, "getMerchantBeacon: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, whereArgs);
		MerchantBeacon beacon = null;
		
		if (cursor.moveToNext()) {
			beacon = readMerchantBeaconFromCursor(cursor);
		}
		
		cursor.close();
		closeDatabase();
		return beacon;
	}
	
	/**
	 * Maps one beacon row. Every int column must be present.
	 */
	private MerchantBeacon readMerchantBeaconFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		String name = getStringFromColumn(cursor, "name");
		String uuid = getStringFromColumn(cursor, "uuid");
		int major = getIntFromColumn(cursor, "major");
		int minor = getIntFromColumn(cursor, "minor");
		int type = getIntFromColumn(cursor, "type");
		int merchantId = getIntFromColumn(cursor, "merchant_id");
		int active = getIntFromColumn(cursor, "active");
		
		MerchantBeacon beacon = new MerchantBeacon();
		beacon.setCreationTime(creationTime);
		beacon.setUpdateTime(updateTime);
		beacon.setId(id);
		beacon.setName(name);
		beacon.setUuid(uuid);
		beacon.setMajor(major);
		beacon.setMinor(minor);
		beacon.setType(type);
		beacon.setMerchantId(merchantId);
		beacon.setActive(active);
		return beacon;
	}
	
	/****
	 * Campaign
	 ****/
	
	public synchronized void updateCampaign(List<Campaign> campaignList) {
		// Null list is a no-op. start_date and end_date are stored as supplied and compared as
		// text by the readers.
		if (campaignList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_Campaign " +
					"(creation_time, update_time, id, merchant_id, start_date, end_date, title, tnc, active) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (Campaign campaign : campaignList) {
				statement.bindString(1, campaign.getCreationTime());
				statement.bindString(2, campaign.getUpdateTime());
				statement.bindLong(3, campaign.getId());
				statement.bindLong(4, campaign.getMerchantId());
				statement.bindString(5, campaign.getStartDate());
				statement.bindString(6, campaign.getEndDate());
				statement.bindString(7, campaign.getTitle());				
				statement.bindString(8, campaign.getTnc());
				statement.bindLong(9, campaign.isActiveIntValue());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateCampaign: " + campaignList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}	
	
	/**
	 * Returns the merchant's active campaigns running today, both end dates inclusive as local
	 * date text, in SQLite's row order.
	 */
	public synchronized List<Campaign> getStampCampaignByMerchantId(int merchantId) {
		String queryString = "SELECT * FROM gbGroupBuyer_Campaign WHERE active = 1" +
				" AND start_date <= date('now', 'localtime') AND end_date >= date('now', 'localtime')"
				+ " AND merchant_id = " + merchantId;
		Log.d(DEBUG_TAG, "getStampCampaignByMerchantId: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<Campaign> campaignList = new ArrayList<Campaign>();
		
		while (cursor.moveToNext()) {
			Campaign campaign = readCampaignFromCursor(cursor);
			campaignList.add(campaign);
		}
		
		cursor.close();
		closeDatabase();
		return campaignList;
	}
	
	/**
	 * Maps one campaign row into a Campaign with the stored active integer.
	 */
	private Campaign readCampaignFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		int merchantId = getIntFromColumn(cursor, "merchant_id");
		String startDate = getStringFromColumn(cursor, "start_date");
		String endDate = getStringFromColumn(cursor, "end_date");
		String title = getStringFromColumn(cursor, "title");
		String tnc = getStringFromColumn(cursor, "tnc");
		int active = getIntFromColumn(cursor, "active");
		
		Campaign campaign = new Campaign();
		campaign.setCreationTime(creationTime);
		campaign.setUpdateTime(updateTime);
		campaign.setId(id);
		campaign.setMerchantId(merchantId);
		campaign.setStartDate(startDate);
		campaign.setEndDate(endDate);
		campaign.setTitle(title);
		campaign.setTnc(tnc);
		campaign.setActive(active);
		return campaign;
	}
	
	/****
	 * Merchant Gift
	 ****/
	
	public synchronized void updateMerchantGift(List<MerchantGift> merchantGiftList) {
		// Null list is a no-op. stamp_required is stored per gift and used both for sorting and
		// for the gift-redeem join.
		if (merchantGiftList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_MerchantGift " +
					"(creation_time, update_time, id, campaign_id, name, icon_img, quantity, stamp_required, tnc, active) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (MerchantGift merchantGift : merchantGiftList) {
				statement.bindString(1, merchantGift.getCreationTime());				
				statement.bindString(2, merchantGift.getUpdateTime());
				statement.bindLong(3, merchantGift.getId());
				statement.bindLong(4, merchantGift.getCampaignId());
				statement.bindString(5, merchantGift.getName());
				statement.bindString(6, merchantGift.getIconImg());
				statement.bindLong(7, merchantGift.getQuantity());
				statement.bindLong(8, merchantGift.getStampRequired());				
				statement.bindString(9, merchantGift.getTnc());
				statement.bindLong(10, merchantGift.isActiveIntValue());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMerchantGift: " + merchantGiftList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get available gifts under a campaign.
	 * 
	 * @param campaignId
	 * @return a list of MerchantGift objects
	 */
	public synchronized List<MerchantGift> getMerchantGiftByCampaignId(int campaignId) {
		// Active gifts of one campaign, cheapest in stamps first. A campaign with no gifts gives
		// an empty list.
		String queryString = "SELECT * FROM gbGroupBuyer_MerchantGift WHERE active = 1" +
				" AND campaign_id = " + campaignId +
				" ORDER BY stamp_required ASC";
		
		Log.d(DEBUG_TAG, "getMerchantGiftByCampaignId: " + queryString);		
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<MerchantGift> merchantGiftList = new ArrayList<MerchantGift>();
		
		while (cursor.moveToNext()) {
			MerchantGift merchantGift = readMerchantGiftFromCursor(cursor);
			merchantGiftList.add(merchantGift);
		}
		
		cursor.close();
		closeDatabase();
		return merchantGiftList;		
	}
	
	/**
	 * Maps one gift row. quantity and stamp_required stay the stored integers.
	 */
	private MerchantGift readMerchantGiftFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		int campaignId = getIntFromColumn(cursor, "campaign_id");
		String name = getStringFromColumn(cursor, "name");
		String iconImg = getStringFromColumn(cursor, "icon_img");
		int quantity = getIntFromColumn(cursor, "quantity");
		int stampRequired = getIntFromColumn(cursor, "stamp_required");
		String tnc = getStringFromColumn(cursor, "tnc");
		int active = getIntFromColumn(cursor, "active");
		
		MerchantGift merchantGift = new MerchantGift();
		merchantGift.setCreationTime(creationTime);
		merchantGift.setUpdateTime(updateTime);
		merchantGift.setId(id);
		merchantGift.setCampaignId(campaignId);
		merchantGift.setName(name);
		merchantGift.setIconImg(iconImg);
		merchantGift.setQuantity(quantity);
		merchantGift.setStampRequired(stampRequired);
		merchantGift.setTnc(tnc);
		merchantGift.setActive(active);
		return merchantGift;
	}
	
	/****
	 * ECoupon
	 ****/
	
	public synchronized void updateECoupon(List<ECoupon> eCouponList) {
		// Null list is a no-op. The title and desc stored here are what searchMerchants matches
		// against.
		if (eCouponList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_ECoupon " +
					"(creation_time, update_time, id, merchant_id, start_date, end_date, title, desc, tnc, image, " +
					"active) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (ECoupon eCoupon : eCouponList) {
				statement.bindString(1, eCoupon.getCreationTime());
				statement.bindString(2, eCoupon.getUpdateTime());
				statement.bindLong(3, eCoupon.getId());
				statement.bindLong(4, eCoupon.getMerchantId());
				statement.bindString(5, eCoupon.getStartDate());
				statement.bindString(6, eCoupon.getEndDate());
				statement.bindString(7, eCoupon.getTitle());
				statement.bindString(8, eCoupon.getDescription());
				statement.bindString(9, eCoupon.getTnc());
				statement.bindString(10, eCoupon.getImage());				
				statement.bindLong(11, eCoupon.isActiveIntValue());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateECoupon: " + eCouponList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Get available Ecoupon by Merchant ID
	 * 
	 * @param merchantId
	 * @return a list of ECoupon objects
	 */
	public synchronized List<ECoupon> getECouponByMerchantId(int merchantId) {
		// The merchant join adds only one condition: the owning merchant must itself be active. A
		// coupon of an inactive merchant is hidden even when it is valid today.
		String queryString = "SELECT a.* FROM gbGroupBuyer_ECoupon AS a, gbGroupBuyer_Merchant AS b " +
				"WHERE a.active = 1" +
				" AND a.start_date <= date('now', 'localtime') AND a.end_date >= date('now', 'localtime')" +
				" AND a.merchant_id = " + merchantId +
				" AND a.merchant_id = b.id " +
				"AND b.active = 1";
		
		Log.d(DEBUG_TAG, "getECouponByMerchantId: " + queryString);		
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<ECoupon> eCouponList = new ArrayList<ECoupon>();
		
		while (cursor.moveToNext()) {
			ECoupon eCoupon = readECoupomFromCursor(cursor);
			eCouponList.add(eCoupon);
		}
		
		cursor.close();
		closeDatabase();
		return eCouponList;		
	}
	
	/**
	 * Checks only the active flag, not the dates, so an expired but active e-coupon is still
	 * returned.
	 */
	public synchronized ECoupon getECouponById(int couponId) {
		String queryString = "SELECT * FROM gbGroupBuyer_ECoupon " +
				"WHERE active = 1 " +
				"AND id = " + couponId;
		
		Log.d(DEBUG_TAG, "getECouponById: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		ECoupon eCoupon = null;
		
		if (cursor.moveToNext()) {
			eCoupon = readECoupomFromCursor(cursor);			
		}
		
		cursor.close();
		closeDatabase();
		return eCoupon;
	}
	
	/**
	 * Maps one e-coupon row. The description comes from the desc column.
	 */
	private ECoupon readECoupomFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		int merchantId = getIntFromColumn(cursor, "merchant_id");
		String startDate = getStringFromColumn(cursor, "start_date");
		String endDate = getStringFromColumn(cursor, "end_date");
		String title = getStringFromColumn(cursor, "title");
		String description = getStringFromColumn(cursor, "desc");
		String tnc = getStringFromColumn(cursor, "tnc");
		String image = getStringFromColumn(cursor, "image");
		int active = getIntFromColumn(cursor, "active");
		
		ECoupon eCoupon = new ECoupon();
		eCoupon.setCreationTime(creationTime);
		eCoupon.setUpdateTime(updateTime);
		eCoupon.setId(id);
		eCoupon.setMerchantId(merchantId);
		eCoupon.setStartDate(startDate);
		eCoupon.setEndDate(endDate);
		eCoupon.setTitle(title);
		eCoupon.setDescription(description);
		eCoupon.setTnc(tnc);
		eCoupon.setImage(image);
		eCoupon.setActive(active);
		return eCoupon;
	}
	
	/**
	 * A plain INSERT, so each call adds a row, even for the same merchant on the same day.
	 * creation_time holds only the local date.
	 */
	public void insertECouponNotificationRecord(ECouponNotification notification) {
		if (notification == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT INTO gbGroupBuyer_ECouponNotification "
					+ "(creation_time, merchant_id) "
					+ "VALUES (date('now', 'localtime'), ?1)";
			SQLiteStatement statement = _database.compileStatement(queryString);			
			statement.bindLong(1, notification.getMerchantId());
			statement.execute();
			
			_database.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Returns true when at least one record for this merchant carries today's local date. EXISTS
	 * yields 1 or 0.
	 */
	public boolean isECouponNotificationNotifiedToady(int merchantId) {
		String queryString = "SELECT EXISTS (SELECT 1 FROM gbGroupBuyer_ECouponNotification " + "WHERE merchant_id = "
				+ merchantId + " AND date(creation_time) = date('now', 'localtime'))";
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		boolean requested = false;
		
		if (cursor.moveToNext()) {
			requested = cursor.getInt(0) == 1 ? true : false;
			Log.d(DEBUG_TAG, "isECouponNotificationNotifiedToady: " + cursor.getInt(0));
		}
		
		cursor.close();
		closeDatabase();
		return requested;
	}
	
	/**
	 * Runs execSQL directly, with no transaction, and removes every notification record of every
	 * merchant.
	 */
	public void clearECouponNotificationRecords() {
		String queryString = "DELETE FROM gbGroupBuyer_ECouponNotification";
		
		openDatabase();
		_database.execSQL(queryString);
		closeDatabase();
	}
	
	/****
	 * Mission
	 ****/
	
	public synchronized void updateMission(List<Mission> missionList) {
		// Null list is a no-op. params and type are stored unchanged, and only the readers
		// interpret them.
		if (missionList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_Mission " +
					"(creation_time, update_time, id, start_date, end_date, title, desc, tnc, type, " +
					"params, winner_count, image, active) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (Mission mission : missionList) {
				statement.bindString(1, mission.getCreationTime());
				statement.bindString(2, mission.getUpdateTime());
				statement.bindLong(3, mission.getId());
				statement.bindString(4, mission.getStartDate());
				statement.bindString(5, mission.getEndDate());
				statement.bindString(6, mission.getTitle());
				statement.bindString(7, mission.getDescription());				
				statement.bindString(8, mission.getTnc());
				statement.bindLong(9, mission.getType());
				statement.bindString(10, mission.getParams());
				statement.bindLong(11, mission.getWinnerCount());
				statement.bindString(12, mission.getImage());
				statement.bindLong(13, mission.isActiveIntValue());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMission: " + missionList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Lists active missions that have started, ordered by end_date, earliest first. Each one is
	 * marked completed when this user has an application row.
	 */
	public synchronized List<Mission> getAllMission(int overdueDaysFilter, int userId) {
		String filterCondition = "end_date";
		
		// overdueDaysFilter 3 keeps a mission listed until three days after its end_date by
		// comparing datetime(a.end_date, 'localtime', '+3 day') with today. A value of 0 or less
		// compares end_date directly.
		if (overdueDaysFilter > 0) {
			filterCondition = "datetime(a.end_date, 'localtime', '+" + overdueDaysFilter + " day')";
		}
		
		// A LEFT JOIN limited to this user's applications, so missions come back whether or not
		// the user applied, with application_id NULL when the user has none.
		String queryString = "SELECT a.*, b.id AS application_id " +
				"FROM gbGroupBuyer_Mission AS a " +
				"LEFT JOIN gbGroupBuyer_MissionApplication AS b " +
				"ON a.id = b.mission_id AND b.user_id = "  + userId + " " +
				"WHERE a.active = 1" +
				" AND a.start_date <= date('now', 'localtime') AND " + filterCondition + " >= date('now', 'localtime') " +
				"ORDER BY a.end_date ASC";
		
		Log.d(DEBUG_TAG, "getAllMission: " + queryString);		
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<Mission> missionList = new ArrayList<Mission>();
		
		while (cursor.moveToNext()) {
			Mission mission = readMissionFromCursor(cursor);
			missionList.add(mission);
		}
		
		cursor.close();
		closeDatabase();
		return missionList;		
	}
	
	/**
	 * Returns the mission only while it is active and within its dates, with no overdue grace
	 * period; otherwise it returns null.
	 */
	public synchronized Mission getMissionById(int missionId) {
		String queryString = "SELECT * " +
				"FROM gbGroupBuyer_Mission " +
				"WHERE active = 1" +
				" AND start_date <= date('now', 'localtime') AND end_date >= date('now', 'localtime') " +
				"AND id = " + missionId;
		
		Log.d(DEBUG_TAG, "getMissionById: " + queryString);		
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		Mission mission = null;
		
		if (cursor.moveToNext()) {
			mission = readMissionFromCursor(cursor);
		}
		
		cursor.close();
		closeDatabase();
		return mission;		
	}
	
	/**
	 * Used by both mission queries. Only getAllMission's join supplies application_id.
	 */
	private Mission readMissionFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		String startDate = getStringFromColumn(cursor, "start_date");
		String endDate = getStringFromColumn(cursor, "end_date");
		String title = getStringFromColumn(cursor, "title");
		String description = getStringFromColumn(cursor, "desc");
		String tnc = getStringFromColumn(cursor, "tnc");
		int type = getIntFromColumn(cursor, "type");
		String params = getStringFromColumn(cursor, "params");
		int winnerCount = getIntFromColumn(cursor, "winner_count");
		String image = getStringFromColumn(cursor, "image");
		int active = getIntFromColumn(cursor, "active");
		int applicationId = 0;
		
		// getMissionById selects no application_id, so the column lookup gives -1. Any exception
		// from that read is caught and applicationId stays 0. A LEFT JOIN with no application also
		// reads its NULL as 0, and both cases mark the mission not completed.
		try {
			applicationId = getIntFromColumn(cursor, "application_id");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		Mission mission = new Mission();
		mission.setCreationTime(creationTime);
		mission.setUpdateTime(updateTime);
		mission.setId(id);
		mission.setStartDate(startDate);
		mission.setEndDate(endDate);
		mission.setTitle(title);
		mission.setDescription(description);
		mission.setTnc(tnc);
		mission.setType(type);
		mission.setParams(params);
		mission.setWinnerCount(winnerCount);
		mission.setImage(image);
		mission.setActive(active);
		mission.setCompleted(applicationId != 0);
		return mission;
	}
	
	/****
	 * Stamp Redeem
	 ****/
	
	public synchronized void updateStampRedeem(List<StampRedeem> stampRedeemList) {
		// Null list is a no-op. Stamps are upserted by the table's unique key, and status is
		// stored as the given integer.
		if (stampRedeemList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_StampRedeem " +
					"(creation_time, update_time, id, campaign_id, user_id, status) " +
					"VALUES (?1, ?2, ?3, ?4, ?5, ?6)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (StampRedeem stampRedeem : stampRedeemList) {
				statement.bindString(1, stampRedeem.getCreationTime());				
				statement.bindString(2, stampRedeem.getUpdateTime());
				statement.bindLong(3, stampRedeem.getId());
				statement.bindLong(4, stampRedeem.getCampaignId());
				statement.bindLong(5, stampRedeem.getUserId());
				statement.bindLong(6, stampRedeem.getStatus());
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateStampRedeem: " + stampRedeemList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Wraps one stamp in a list so it follows the batch path and its transaction.
	 */
	public synchronized void updateStampRedeem(StampRedeem stampRedeem) {
		List<StampRedeem> stampRedeemList = new ArrayList<StampRedeem>();
		stampRedeemList.add(stampRedeem);
		updateStampRedeem(stampRedeemList);
	}
	
	public synchronized List<StampRedeem> getStampRedeemByCampaignIdAndUserId(int campaignId, int userId,
			boolean available) {
		String queryString = "SELECT * FROM gbGroupBuyer_StampRedeem " +
				"WHERE campaign_id = " + campaignId +
				" AND user_id = " + userId;
		// available true keeps only status 1, and false keeps every other status. Sorting by
		// status descending, then id, lists the oldest stamps first within each status.
		String operator = available ? " = " : " <> ";
		queryString += " AND status" + operator + "1";
		queryString += " ORDER BY status DESC, id ASC";
		Log.d(DEBUG_TAG, "getStampRedeemByCampaignIdAndUserId: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<StampRedeem> stampRedeemList = new ArrayList<StampRedeem>();
		
		while (cursor.moveToNext()) {
			StampRedeem stampRedeem = readStampRedeemFromCursor(cursor);
			stampRedeemList.add(stampRedeem);
		}
		
		cursor.close();
		closeDatabase();
		return stampRedeemList;
	}
	
	/**
	 * Get the number of stamp will expire on a given day.
	 * 
	 * @param userId
	 * @param expireDay
	 * @return count of will expire stamp
	 */
	public synchronized int getWillExpireStampCount(int userId, int expireDay) {
		// Counts every stamp of the user in campaigns ending exactly expireDay days from today,
		// whatever its status or the campaign's active flag. getWillExpireStampInfo applies both
		// filters.
		String funcExpireDate = "date('now', 'localtime', '+" + expireDay + " day')";
		String subQueryString = "SELECT id FROM gbGroupBuyer_Campaign WHERE end_date = " + funcExpireDate;
		String queryString = "SELECT COUNT(*) AS total FROM gbGroupBuyer_StampRedeem WHERE user_id = " + userId +
				" AND campaign_id IN (" + subQueryString + ")";
		
		Log.d(DEBUG_TAG, "getWillExpireStampCount: " + queryString);		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		int count = 0;
		
		if (cursor.moveToNext()) {
			count = getIntFromColumn(cursor, "total");
		}
		
		cursor.close();
		closeDatabase();
		return count;
	}
	
	/**
	 * Get will-expire stamp detail from a user, group by merchant.
	 * 
	 * @param userId
	 * @param expireDay
	 * @return list of ExpireStampInfo objects
	 */
	public synchronized List<ExpireStampInfo> getWillExpireStampInfo(int userId, int expireDay) {		
		String funcExpireDate = "date('now', 'localtime', '+" + expireDay + " day')";
		// A three-way join from merchant to campaign to stamp. Only status 1 stamps in active
		// campaigns ending on that exact day are counted, grouped per merchant, so a merchant with
		// two such campaigns gets one combined count.
		String queryString = "SELECT a.id, a.name, COUNT(b.id) AS stamp_count " + 
				"FROM gbGroupBuyer_Merchant AS a, gbGroupBuyer_StampRedeem AS b, gbGroupBuyer_Campaign AS c " +
				"WHERE a.id = c.merchant_id AND b.campaign_id = c.id " + 
				"AND b.user_id = " + userId + " AND b.status = 1 " +
				"AND c.end_date = " + funcExpireDate + 
				" AND c.active = 1 " +
				"GROUP BY a.id";
		
		Log.d(DEBUG_TAG, "getWillExpireStampMerhcnat: " + queryString);		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<ExpireStampInfo> expireStampInfoList = new ArrayList<ExpireStampInfo>();
		
		while (cursor.moveToNext()) {
			int id = getIntFromColumn(cursor, "id");
			String merchantName = getStringFromColumn(cursor, "name");
			int stampCount = getIntFromColumn(cursor, "stamp_count");
			
			ExpireStampInfo expireStampInfo = new ExpireStampInfo();
			expireStampInfo.setMerchantId(id);
			expireStampInfo.setMerchantName(merchantName);
			expireStampInfo.setStampCount(stampCount);
			expireStampInfoList.add(expireStampInfo);
		}
		
		cursor.close();
		closeDatabase();
		
		Log.i(DEBUG_TAG, "infoList: " + expireStampInfoList.size());
		
		return expireStampInfoList;
	}
	
	/**
	 * Maps one stamp row. All int columns must exist in the result.
	 */
	private StampRedeem readStampRedeemFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		String updateTime = getStringFromColumn(cursor, "update_time");
		int id = getIntFromColumn(cursor, "id");
		int campaignId = getIntFromColumn(cursor, "campaign_id");
		int userId = getIntFromColumn(cursor, "user_id");
		int status = getIntFromColumn(cursor, "status");
		
		StampRedeem stampRedeem = new StampRedeem();
		stampRedeem.setCreationTime(creationTime);
		stampRedeem.setUpdateTime(updateTime);
		stampRedeem.setId(id);
		stampRedeem.setCampaignId(campaignId);
		stampRedeem.setUserId(userId);
		stampRedeem.setStatus(status);
		return stampRedeem;
	}

	/****
	 * Merchant Gift Redeem
	 ****/
	
	public synchronized void updateMerchantGiftRedeem(List<MerchantGiftRedeem> merchantGiftRedeemList) {
		// Null list is a no-op. creation_time is stored as supplied.
		if (merchantGiftRedeemList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_GiftRedeem " +
					"(creation_time, id, gift_id, user_id) " +
					"VALUES (?1, ?2, ?3, ?4)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (MerchantGiftRedeem merchantGiftRedeem : merchantGiftRedeemList) {
				statement.bindString(1, merchantGiftRedeem.getCreationTime());	
				statement.bindLong(2, merchantGiftRedeem.getId());
				statement.bindLong(3, merchantGiftRedeem.getGiftId());
				statement.bindLong(4, merchantGiftRedeem.getUserId());				
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMerchantGiftRedeem: " + merchantGiftRedeemList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Wraps one redemption so it goes through the batch transaction.
	 */
	public synchronized void updateMerchantGiftRedeem(MerchantGiftRedeem merchantGiftRedeem) {
		List<MerchantGiftRedeem> merchantGiftRedeemList = new ArrayList<MerchantGiftRedeem>();
		merchantGiftRedeemList.add(merchantGiftRedeem);
		updateMerchantGiftRedeem(merchantGiftRedeemList);
	}
	
	/**
	 * The highest id for this gift and user counts as the latest. With no redemption, null is
	 * returned.
	 */
	public synchronized MerchantGiftRedeem getLatestMerchantGiftRedeemByGiftIdAndUserId(int giftId, int userId) {
		String queryString = "SELECT * FROM gbGroupBuyer_GiftRedeem " +
				"WHERE gift_id = " + giftId +
				" AND user_id = " + userId +
				" ORDER BY id DESC LIMIT 1";
		Log.d(DEBUG_TAG, "getMerchantGiftRedeemByGiftIdAndUserId: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		MerchantGiftRedeem merchantGiftRedeem = null;
		
		if (cursor.moveToNext()) {
			merchantGiftRedeem = readMerchantGiftRedeemFromCursor(cursor);
		}		
		
		cursor.close();
		closeDatabase();
		return merchantGiftRedeem;
	}
	
	/**
	 * The join limits redemptions to gifts of the given campaign and adds b.stamp_required, which
	 * readMerchantGiftRedeemFromCursor picks up. The single-redeem query above has no such column,
	 * so its result keeps stampRequired at 0.
	 */
	public synchronized List<MerchantGiftRedeem> getMerchantGiftRedeemListByCampaignIdAndUserId(int campaignId, int userId) {
		String queryString = "SELECT a.*, b.stamp_required " +
				"FROM gbGroupBuyer_GiftRedeem AS a, gbGroupBuyer_MerchantGift AS b " +
				"WHERE a.gift_id = b.id " +
				"AND b.campaign_id = " + campaignId +
				" AND a.user_id = " + userId +
				" ORDER BY id ASC";
		Log.d(DEBUG_TAG, "getMerchantGiftRedeemByGiftIdAndUserId: " + queryString);
		
		openDatabase();
		Cursor cursor = _database.rawQuery(queryString, null);
		List<MerchantGiftRedeem> merchantGiftRedeemList = new ArrayList<MerchantGiftRedeem>();		
		
		while (cursor.moveToNext()) {
			MerchantGiftRedeem merchantGiftRedeem = readMerchantGiftRedeemFromCursor(cursor);
			merchantGiftRedeemList.add(merchantGiftRedeem);
		}		
		
		cursor.close();
		closeDatabase();
		return merchantGiftRedeemList;
	}
	
	/**
	 * Shared by both redeem queries. id, gift_id and user_id must be present, and stamp_required
	 * is optional.
	 */
	private MerchantGiftRedeem readMerchantGiftRedeemFromCursor(Cursor cursor) {
		String creationTime = getStringFromColumn(cursor, "creation_time");
		int id = getIntFromColumn(cursor, "id");
		int giftId = getIntFromColumn(cursor, "gift_id");
		int userId = getIntFromColumn(cursor, "user_id");
		
		MerchantGiftRedeem merchantGiftRedeem = new MerchantGiftRedeem();
		merchantGiftRedeem.setCreationTime(creationTime);
		merchantGiftRedeem.setId(id);
		merchantGiftRedeem.setGiftId(giftId);
		merchantGiftRedeem.setUserId(userId);
		int stampRequired = 0;
		
		// Stamp required may not always available.
		if (cursor.getColumnIndex("stamp_required") != -1) {
			stampRequired = getIntFromColumn(cursor, "stamp_required");
		}
		
		merchantGiftRedeem.setStampRequired(stampRequired);
		return merchantGiftRedeem;
	}
	
	/**
	 * Mission Application
	 */
	
	public synchronized void updateMissionApplication(MissionApplication missionApplication) {
		// Wraps one application so it goes through the batch transaction. getAllMission's join
		// then marks that mission completed for the user.
		List<MissionApplication> missionApplicationList = new ArrayList<MissionApplication>();
		missionApplicationList.add(missionApplication);
		updateMissionApplication(missionApplicationList);
	}
	
	/**
	 * Null list is a no-op. Applications are upserted by the table's unique key.
	 */
	public synchronized void updateMissionApplication(List<MissionApplication> missionApplicationList) {
		if (missionApplicationList == null) {
			return;
		}
		
		openDatabase();
		_database.beginTransaction();
		
		try {
			String queryString = "INSERT OR REPLACE INTO gbGroupBuyer_MissionApplication " +
					"(creation_time, id, mission_id, user_id) " +
					"VALUES (?1, ?2, ?3, ?4)";
			SQLiteStatement statement = _database.compileStatement(queryString);
			
			for (MissionApplication missionApplication : missionApplicationList) {
				statement.bindString(1, missionApplication.getCreationTime());	
				statement.bindLong(2, missionApplication.getId());
				statement.bindLong(3, missionApplication.getMissionId());
				statement.bindLong(4, missionApplication.getUserId());				
				statement.execute();
			}
			
			_database.setTransactionSuccessful();
			Log.d(DEBUG_TAG, "updateMissionApplication: " + missionApplicationList.size());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			_database.endTransaction();
			closeDatabase();
		}
	}
	
	/**
	 * Returns every stored contact in ascending id order, with number, name and type as stored.
	 */
	public synchronized List<Contact> getContactList() {
		String queryString;
		List<Contact> contactList = new ArrayList<Contact>();
		Cursor cursor = null;
		
		queryString = "SELECT a.*  "  +
						"FROM gbGroupBuyer_ContactList AS a " +
						"ORDER BY id ASC";
		
		Log.d(DEBUG_TAG, "getContactList: " + queryString);
		
		openDatabase();
		
		try {
			cursor = _database.rawQuery(queryString, null);
			while(cursor.moveToNext()) {
				String number	= getStringFromColumn(cursor, "number");
				String name 	= getStringFromColumn(cursor, "name");
				int type		= getIntFromColumn(cursor, "type");
				Contact contact = new Contact();
				contact.setNumber(number);
				contact.setName(name);
				contact.setType(type);
				contactList.add(contact);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			// The finally closes the cursor and releases the connection even when reading a row
			// throws. Any contacts read before the failure are still returned.
			cursor.close();
			closeDatabase();
		}
		
		return contactList;
	}			
	
	/**
	 * Retrieve string from SQLite cursor column index
	 * 
	 * @param cursor
	 *            SQLite cursor
	 * @param columnName
	 *            Column name
	 * @return String value
	 */
	private String getStringFromColumn(Cursor cursor, String columnName) {
		// getColumnIndex returns -1 for a column missing from the result. That case is logged and
		// returns an empty string instead of throwing. A column that exists but holds SQL NULL
		// returns null.
		int index = cursor.getColumnIndex(columnName);
		
		if (index < 0) {
			Log.e(DEBUG_TAG, "### Index " + index + " out of bounds...");
			return "";
		}			
		
		return cursor.getString(index);
	}
	
	/**
	 * Retrieve integer from SQLite cursor column index
	 * 
	 * @param cursor
	 * @param columnName
	 * @return
	 */
	private int getIntFromColumn(Cursor cursor, String columnName) {		
		// No -1 check here, so the column must exist in the cursor. An SQLite cursor reads NULL as
		// 0.
		return cursor.getInt(cursor.getColumnIndex(columnName));
	}
	
	/**
	 * Retrieve double from SQLite cursor column index
	 * 
	 * @param cursor
	 * @param columnName
	 * @return
	 */
	private double getDoubleFromColumn(Cursor cursor, String columnName) {
		// Same contract as getIntFromColumn: the column must be present, and NULL reads as 0.0.
		return cursor.getDouble(cursor.getColumnIndex(columnName));
	}
	
	/**
	 * Get partial distance query.
	 * 
	 * @param location
	 * @param colSinLatRad
	 * @param colCosLatRad
	 * @param colSinLongRad
	 * @param colCosLongRad
	 */
	private String getPartialDistanceQuery(Location location, String colSinLatRad, String colCosLatRad, 
			String colSinLongRad, String colCosLongRad) {
		// Unpacks the Location and delegates, so both overloads produce identical SQL for the same
		// coordinates.
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		
		return getPartialDistanceQuery(latitude, longitude, colSinLatRad, colCosLatRad, colSinLongRad, colCosLongRad);
	}
	
	private String getPartialDistanceQuery(double latitude, double longitude, String colSinLatRad, String colCosLatRad,
			String colSinLongRad, String colCosLongRad) {
		// Combined with a row's stored values, the expression is sinφ1·sinφ2 +
		// cosφ1·cosφ2·(cosλ1·cosλ2 + sinλ1·sinλ2), the cosine of the central angle between the
		// caller and the row. It equals 1 at the same spot and falls as the distance grows.
		double sinLatRad = Math.sin(Math.toRadians(latitude));
		double cosLatRad = Math.cos(Math.toRadians(latitude));
		double sinLongRad = Math.sin(Math.toRadians(longitude));
		double cosLongRad = Math.cos(Math.toRadians(longitude));		
		
		// SQL numeric literals need a '.' decimal separator regardless of device locale, and 15
		// decimals: with 6 the same point already falls below the radius cut of the callers.
		String query = String.format(Locale.US, "(%.15f * %s + %.15f * %s * (%s * %.15f  + %s * %.15f))",
				sinLatRad, colSinLatRad,
				cosLatRad, colCosLatRad, colCosLongRad, cosLongRad, colSinLongRad, sinLongRad);
		return query;
	}
	
	/**
	 * Uses the spherical law of cosines with a 6371 km radius. For example, from (0, 0) to (0.01,
	 * 0) the angle is 0.01 degrees, or about 0.0001745 rad, giving about 1.11 km. getDealNearBy
	 * compares this result in km with its radius.
	 */
	private double calculateDistance(Location location, double targetLatitude, double targetLongitude) {
		double EARTH_RADIUS_KM = 6371; // Radius of the earth in km
	
		double lat1Rad = Math.toRadians(location.getLatitude());
		double lng1Rad = Math.toRadians(location.getLongitude());            
		double lat2Rad = Math.toRadians(targetLatitude);
		double lng2Rad = Math.toRadians(targetLongitude);
		
	    double distance = Math.acos(Math.sin(lat1Rad) * Math.sin(lat2Rad)
			+ Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lng2Rad - lng1Rad))
			* EARTH_RADIUS_KM;
	    return distance;
	}
	
	/****************************************************************
	 * End Database Functions
	 ****************************************************************/	
}
