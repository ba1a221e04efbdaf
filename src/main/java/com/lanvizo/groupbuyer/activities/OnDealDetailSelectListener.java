/*
 * Callback through which a host is handed the DealDetail the user picked.
 */
package com.lanvizo.groupbuyer.activities;

import com.lanvizo.groupbuyer.activities.database.DealDetail;

public interface OnDealDetailSelectListener {
	void onDealDetailSelect(DealDetail dealDetail);
}
