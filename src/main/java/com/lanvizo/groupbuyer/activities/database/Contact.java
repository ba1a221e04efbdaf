package com.lanvizo.groupbuyer.activities.database;

/**
 * A phone contact as stored in ContactTable: number, name and type.
 */
public class Contact {

	private String _number = "";
	private String _name = "";
	private int _type;

	public void setNumber(String number) {
		this._number = number;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setType(int type) {
		this._type = type;
	}
}
