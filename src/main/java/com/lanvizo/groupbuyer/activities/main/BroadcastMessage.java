/*
 * Holds the string constants used as Intent actions for broadcasts within the app. A sender puts
 * one in the Intent's action, and a receiver registers an IntentFilter for the same string.
 * Delivery therefore depends only on exact string equality, not on the Java field name.
 * CouponAlarmReceiver, for example, sends ACTION_SHOW_ALERT_MESSAGE through LocalBroadcastManager
 * with the alert text and the confirm-button label as extras. Most values share one dotted prefix,
 * but the friends, member-profile and payment-shop actions at the end use short underscore names
 * instead.
 */
package com.lanvizo.groupbuyer.activities.main;

/**
 * Holds only static final fields, so nothing is created or computed. Editing a value changes the
 * action for every sender and receiver at once, provided both sides use the constant rather than a
 * copied literal.
 */
public class BroadcastMessage {
	public static final String ACTION_NETWORK_ERROR = "com.beyondz.gb.groupbuyer.ACTION_NETWORK_ERROR";
	public static final String ACTION_LOCATION_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_LOCATION_UPDATED";

	/**
	 * Deal data has separate actions for the initializing and initialized phases and for each part
	 * that can change, such as coupons or the purchase total. A receiver can therefore listen for
	 * one part without matching on the others.
	 */
	public static final String ACTION_DEAL_DATA_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_UPDATED";
	public static final String ACTION_DEAL_DATA_INITIALIZING = "com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZING";	
	public static final String ACTION_DEAL_DATA_INITIALIZED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_DATA_INITIALIZED";
	public static final String ACTION_DEAL_SEQUENCE_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_SEQUENCE_UPDATED";	
	public static final String ACTION_DEAL_CATEGORY_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED";		
	public static final String ACTION_DEAL_COUPON_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED";
	public static final String ACTION_DEAL_TOTAL_PURCHASED_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_TOTAL_PURCHASED_UPDATED";
	public static final String ACTION_DEAL_SELECTIVE_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_SELECTIVE_UPDATED";
	public static final String ACTION_DEAL_DESCRIPTION_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_DEAL_DESCRIPTION_UPDATED";		
	
	
	public static final String ACTION_FACEBOOK_FEED_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_FEED_UPDATED";
	public static final String ACTION_FACEBOOK_COMMENT_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_COMMENT_UPDATED";
	/**
	 * The value omits the FEED word that appears in the constant's name. Code that matches on a
	 * literal instead of this constant must use the value exactly as written.
	 */
	public static final String ACTION_FACEBOOK_FEED_STATISTIC_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_STATISTIC_UPDATED";
	
	public static final String ACTION_GLOBAL_SETTING_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_GLOBAL_SETTING_UPDATED";	
	
	public static final String ACTION_MERCHANT_DATA_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_MERCHANT_DATA_UPDATED";
	
	public static final String ACTION_GIFT_DATA_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_GIFT_DATA_UPDATED";
	
	public static final String ACTION_USER_TOTAL_PURCHASED_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_USER_TOTAL_PURCHASED_UPDATED";
	
	
	/**
	 * Member account events each get their own action, so a login, a logout and a registration can
	 * be told apart by the action alone, with no extra data in the Intent.
	 */
	public static final String ACTION_MEMBER_LOG_IN = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN";
	public static final String ACTION_MEMBER_LOG_OUT = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT";
	public static final String ACTION_MEMBER_REGISTER = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_REGISTER";
	public static final String ACTION_MEMBER_DATA_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_DATA_UPDATED";
	public static final String ACTION_MEMBER_UPDATE_INFORMATION = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_UPDATE_INFORMATION";
	public static final String ACTION_MEMBER_FORGET_PASSWORD = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_FORGET_PASSWORD";
	public static final String ACTION_MEMBER_CHANGE_PASSWORD = "com.beyondz.gb.groupbuyer.ACTION_MEMBER_CHANGE_PASSWORD";
	
	
	public static final String ACTION_SET_DELIVERY_ADDRESS_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_SET_DELIVERY_ADDRESS_COMPLETED";
	
	public static final String ACTION_PROCEED_TO_PAYMENT = "com.beyondz.gb.groupbuyer.ACTION_PROCEED_TO_PAYMENT";
	
	public static final String ACTION_COUPON_DETAILS_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_COUPON_DETAILS_UPDATED";
	
	public static final String ACTION_GET_COUPON_DETAIL_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_GET_COUPON_DETAIL_COMPLETED";
	public static final String ACTION_SET_MEMBER_COUPON_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_SET_MEMBER_COUPON_COMPLETED";
	public static final String ACTION_SEND_MEMBER_COUPON_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_SEND_MEMBER_COUPON_COMPLETED";
	
	public static final String ACTION_VOID_STAMP_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_VOID_STAMP_COMPLETED";
	
	public static final String ACTION_REDDEM_STAMP_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_REDDEM_STAMP_COMPLETED";
	public static final String ACTION_MERCHANT_STAMP_SYNCED = "com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED";		
	public static final String ACTION_REDDEM_MERCHANT_GIFT_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_REDDEM_MERCHANT_GIFT_COMPLETED";
	
	public static final String ACTION_GROUPDOLLAR_RECHARGE_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_RECHARGE_COMPLETED";
	
	
	public static final String ACTION_SHOW_STAMP_MESSAGE = "com.beyondz.gb.groupbuyer.ACTION_SHOW_STAMP_MESSAGE";
	public static final String ACTION_SHOW_ECOUPON_MESSAGE = "com.beyondz.gb.groupbuyer.ACTION_SHOW_ECOUPON_MESSAGE";
	
		
	public static final String ACTION_GROUPDOLLAR_TRANSACTION_DATA_UPDATED = "com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_TRANSACTION_DATA_UPDATED";
	
	public static final String ACTION_APPLY_MISSION_AWARD_COMPLETED = "com.beyondz.gb.groupbuyer.ACTION_APPLY_MISSION_AWARD_COMPLETED";	
	/**
	 * Unlike its neighbours, the value has no ACTION_ segment before
	 * CHECK_MISSION_PROGRESS_COMPLETED, so a literal copied from the constant's name would never
	 * match it.
	 */
	public static final String ACTION_CHECK_MISSION_PROGRESS_COMPLETED = "com.beyondz.gb.groupbuyer.CHECK_MISSION_PROGRESS_COMPLETED";
	
	public static final String ACTION_APP_LANGUAGE_CHANGED = "com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED";		

	/**
	 * CouponAlarmReceiver sends this action with two extras: intentAlertMessage holds the alert
	 * text and intentAlertConfirm holds the button label. A receiver for this action has to read
	 * those two keys to build the alert.
	 */
	public static final String ACTION_SHOW_ALERT_MESSAGE = "com.beyondz.gb.groupbuyer.ACTION_SHOW_ALERT_MESSAGE";
	
	/**
	 * These values have no dotted prefix and do not follow the constant names, so matching works
	 * only through the constants. Two actions would collide only if their strings were equal, and
	 * every value in this class is distinct.
	 */
	public static final String ACTION_FRIENDS_LIST_UPDATE = "update_friends_list_api";
	public static final String ACTION_FRIENDS_LIST_API_COMPLETED = "update_friends_list_fragment";
	public static final String ACTION_FRIENDS_PENDING_LIST_API_COMPLETED = "update_friends_pending_list_fragment";
	public static final String ACTION_FRIENDS_FACEBOOK_LIST_API_COMPLETED = "update_friends_facebook_list_message";
	public static final String ACTION_MEMBER_PROFILE_API_COMPLETED = "update_member_profile_fragment";
	public static final String ACTION_GET_PAYMENT_METHOD_SIZE_API_COMPLETED = "update_payment_method_size";
	public static final String ACTION_PAYMENT_SHOP_LIST_API_COMPLETED = "update_payment_shop_list_fragment";
	public static final String ACTION_PAYMENT_SHOP_LIST_MEMBER_PROFILE_API_COMPLETED = "update_payment_shop_list_fragment_member_data";
	public static final String ACTION_PAYMENT_SHOP_PROFILE_UPDATE = "update_payment_shop_profile_fragment";
}
