/*
 * Plain Serializable holder for a member's profile: id, names, email, two integer balances, two
 * key strings, gender and age group. Each field has a getter and a setter with no checks. Unset
 * ints stay 0 and unset strings stay null. The public KEY_ constants are string keys that this
 * class itself never reads.
 */
package com.lanvizo.groupbuyer.activities.database;

import java.io.Serializable;

public class User implements Serializable{
	/**
	 * Fixed at 1 so serialized users stay readable after fields are added. Changing it makes older
	 * streams fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private int _id;
	private String _name;
	private String _firstName;
	private String _lastName;
	private String _email;
	private int _groupDollar;
	private int _giftPoint;
	private String _key;
	private String _memkey;
	/**
	 * Gender and age group are raw ints; this class gives the numbers no meaning and accepts any
	 * value.
	 */
	private int _gender;
	private int _ageGroup;
	public static final String KEY_RESULT = "result";
	/**
	 * KEY_MEM_KEY is "mem_key" and KEY_MEMBER_KEY is "key". They are separate keys and easy to
	 * swap by mistake.
	 */
	public static final String KEY_MEM_KEY = "mem_key";
	public static final String KEY_MEMBER = "member";
	public static final String KEY_NAME = "name";
	public static final String KEY_FIRST_NAME = "first_name";
	public static final String KEY_LAST_NAME = "last_name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_ALERT = "alert";
	public static final String KEY_GROUP_DOLLAR = "group_dollar";
	public static final String KEY_GIFT_POINT = "gift_point";
	public static final String KEY_MEMBER_KEY = "key";
	public static final String KEY_ID = "id";
	
	public int getId() {
		return _id;
	}
	public void setId(int id) {
		this._id = id;
	}
	public String getMemkey() {
		return _memkey;
	}
	public void setMemkey(String memkey) {
		this._memkey = memkey;
	}
	
	public String getName() {
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}
	public String getFirstName() {
		return _firstName;
	}
	public void setFirstName(String firstName) {
		this._firstName = firstName;
	}
	public String getLastName() {
		return _lastName;
	}
	public void setLastName(String lastName) {
		this._lastName = lastName;
	}
	public String getEmail() {
		return _email;
	}
	public void setEmail(String email) {
		this._email = email;
	}
	public int getGroupDollar() {
		return _groupDollar;
	}
	public void setGroupDollar(int groupDollar) {
		this._groupDollar = groupDollar;
	}
	public int getGiftPoint() {
		return _giftPoint;
	}
	public void setGiftPoint(int giftPoint) {
		this._giftPoint = giftPoint;
	}
	public String getKey() {
		return _key;
	}
	public void setKey(String key) {
		this._key = key;
	}
	public int getGender() {
		return _gender;
	}
	public void setGender(int gender) {
		this._gender = gender;
	}
	public int getAgeGroup() {
		return _ageGroup;
	}
	public void setAgeGroup(int ageGroup) {
		this._ageGroup = ageGroup;
	}
	
}
