package com.lanvizo.groupbuyer.activities.database;

import com.lanvizo.groupbuyer.activities.main.JSONParser;

/**
 * One group-dollar entry. It is identified by the pair of user ID and ID, the same pair that forms
 * its table's primary key.
 */
public class GroupDollarTransaction {
	// User ID
	private int _userId;
	
	// ID
	private int _id;
	
	// Date
	private String _date;
	
	// GroupDollar
	private double _groupDollar;
	
	// Action
	// Json format in a string
	private String _action;
	
	// Content
	// Json format in a string
	private String _content;
	
	// Update time
	private String _updateTime;

	// Getters and setters
	// Update time
	public String getUpdateTime() {
		return _updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this._updateTime = updateTime;
	}

	// User id
	public int getUserId() {
		return _userId;
	}

	public void setUserId(int userId) {
		this._userId = userId;
	} 

	// Date
	public String getDate() {
		return _date;
	}

	public void setDate(String date) {
		this._date = date;
	}
	
	// ID
	public int getId() {
		return _id;
	}
	
	public void setId(int id) {
		this._id = id;
	}

	// Groupdollar
	public double getGroupDollar() {
		return _groupDollar;
	}

	public void setGroupDollar(double groupDollar) {
		this._groupDollar = groupDollar;
	}

	// Action
	public String getAction() {
		return _action;
	}

	public void setAction(String action) {
		this._action = action;
	}

	// Content
	public String getContent() {
		return _content;
	}

	public void setContent(String content) {
		this._content = content;
	}

	// Method for getting action on a specific languauge
	public String getAction(String lang) {
		// Action is a JSON string with one value per language; this returns the value for lang.
		// The stored string is not changed.
		return JSONParser.getStringValueFromJSONString(_action, lang);
	}
	
	// Method for getting content on a sepcific language
	public String getContent(String lang) {
		// Same lookup as getAction(lang), on the content JSON.
		return JSONParser.getStringValueFromJSONString(_content, lang);
	}
}
