package com.lanvizo.groupbuyer.activities.main;

import java.io.Serializable;

/**
 * Server-wide settings from the global setting call, saved to global_setting.bz between runs.
 */
public class GlobalSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _code = "";
	private int _dealShowRecord;
	private int _dealShowCoupon;
	private int _requireUpdate;
	private String _updateMsgEn = "";
	private String _updateMsgZh = "";

	public String getCode() {
		return _code;
	}

	public void setCode(String code) {
		this._code = code;
	}

	public int getDealShowRecord() {
		return _dealShowRecord;
	}

	public void setDealShowRecord(int dealShowRecord) {
		this._dealShowRecord = dealShowRecord;
	}

	public int getDealShowCoupon() {
		return _dealShowCoupon;
	}

	public void setDealShowCoupon(int dealShowCoupon) {
		this._dealShowCoupon = dealShowCoupon;
	}

	/**
	 * Only a require_update of 1 asks for an update.
	 */
	public boolean isRequireUpdate() {
		return _requireUpdate == 1;
	}

	public void setRequireUpdate(int requireUpdate) {
		this._requireUpdate = requireUpdate;
	}

	public void setUpdateMsgEn(String updateMsgEn) {
		this._updateMsgEn = updateMsgEn;
	}

	public void setUpdateMsgZh(String updateMsgZh) {
		this._updateMsgZh = updateMsgZh;
	}

	/**
	 * Takes the language code ("zh" or "en"); English gives the English text, any other code the
	 * Chinese one.
	 */
	public String getUpdateMsg(String language) {
		return "en".equals(language) ? _updateMsgEn : _updateMsgZh;
	}
}
