/*
 * Carries one parsed deal-list result: a timestamp string, a page number and the list of
 * DealDetail objects, with JSON key names exposed as constants.
 */
package com.lanvizo.groupbuyer.activities.database;

import java.util.List;

public class DealListResponse {
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_PAGE = "page";
    /**
     * Defaults "0" and -1 remain until the setters run; _dealList stays null until setDealList is
     * called.
     */
    private String _timeStamp = "0";
    private int _page = -1;
    private List<DealDetail> _dealList;

    public String getTimeStamp() {
		return _timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this._timeStamp = timeStamp;
	}

	public int getPage() {
		return _page;
	}
	public void setPage(int page) {
		this._page = page;
	}

	public List<DealDetail> getDealList() {
		return _dealList;
	}
	public void setDealList(List<DealDetail> dealList) {
		this._dealList = dealList;
	}
}
