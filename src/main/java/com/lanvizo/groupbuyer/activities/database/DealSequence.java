package com.lanvizo.groupbuyer.activities.database;

/**
 * One row of DealSequenceTable: an id listed under a type and category, with its display order.
 */
public class DealSequence {

	private String _type = "";
	private String _category = "";
	private int _id;
	private int _displayOrder;

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		this._type = type;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		this._category = category;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getDisplayOrder() {
		return _displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this._displayOrder = displayOrder;
	}
}
