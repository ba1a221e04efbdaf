/*
 * Twelve distinct integer codes numbered 1000 through 1011, plus one at 9981. Because they are
 * compile-time constants, their values are inlined wherever they are used.
 */
package com.lanvizo.groupbuyer.activities.main;

public class ActivityCode {	
	public static final int MAIN = 1000;
	public static final int CONTENT = 1001;
	public static final int LOGIN = 1002;
	public static final int REGISTER = 1003;
	public static final int FORGET_PASSWORD = 1004;
	public static final int CHANGE_PASSWORD = 1005;
	public static final int PAYMENT = 1006;
	public static final int MERCHANT_DETAILS = 1007;
	public static final int STAMP_REDEEM = 1008;
	public static final int MERCHANT_GIFT_REDEEM = 1009;
	public static final int MISSION_DETAILS = 1010;
	public static final int MISSION_APPLICATION = 1011;
	/**
	 * Sits far from the 1000 block, so it cannot collide with those codes.
	 */
	public static final int REQUEST_ENABLE_BT = 9981;
}
