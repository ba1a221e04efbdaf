/*
 * Bundles a titled list of deals with a category code, with all three values set through the
 * constructor. The constructor and setDealList store the caller's list itself and make no copy, so
 * later changes to that list show through getDealList, which can return null if null was passed
 * in.
 */
package com.lanvizo.groupbuyer.activities.database;

import java.util.List;

public class DealDetailGroup {
	
	private String _title = "";
	public String getTitle() {
		return _title;
	}

	public void setTitle(String _title) {
		this._title = _title;
	}
	
	private String _categoryCode = "";
	public String getCategoryCode() {
		return _categoryCode;
	}

	public void setCategoryCode(String _categoryCode) {
		this._categoryCode = _categoryCode;
	}

	private List<DealDetail> _dealList;
	public List<DealDetail> getDealList() {
		return _dealList;
	}

	public void setDealList(List<DealDetail> _dealList) {
		this._dealList = _dealList;
	}
	
	public DealDetailGroup(String title, String categoryCode, List<DealDetail> dealList) {
		this._title = title;
		this._categoryCode = categoryCode;
		this._dealList = dealList;
	}

}
