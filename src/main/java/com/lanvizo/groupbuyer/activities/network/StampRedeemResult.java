/*
 * Holds a stamp redeem outcome: a merchant id and a StampRedeem record, set and read through plain
 * accessors and added to whatever ApiResult provides; the two KEY_ constants name these fields as
 * string keys.
 */
package com.lanvizo.groupbuyer.activities.network;

import com.lanvizo.groupbuyer.activities.database.StampRedeem;

public class StampRedeemResult extends ApiResult {
    public static final String KEY_MERCHANT_ID = "merchant_id";
    public static final String KEY_RECORD = "record";
    private int _merchantId;
    private StampRedeem _redeemRecord;

    public int getMerchantId() {
        return _merchantId;
    }

    public void setMerchantId(int merchantId) {
        _merchantId = merchantId;
    }

    public StampRedeem getRedeemRecord() {
        return _redeemRecord;
    }

    public void setRedeemRecord(StampRedeem redeemRecord) {
        _redeemRecord = redeemRecord;
    }
}
