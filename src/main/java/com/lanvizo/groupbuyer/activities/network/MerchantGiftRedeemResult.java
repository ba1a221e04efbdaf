/*
 * Carries the result of a gift redemption on top of ApiResult: one MerchantGiftRedeem record and a
 * list of StampRedeem entries, each set and read through plain accessors.
 */
package com.lanvizo.groupbuyer.activities.network;

import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;

import java.util.List;

public class MerchantGiftRedeemResult extends ApiResult {

    /**
     * Public string constants "record" and "stamps"; no code in this class reads them.
     */
    public static final String KEY_RECORD = "record";
    public static final String KEY_STAMPS = "stamps";

    private MerchantGiftRedeem _redeemRecord;
    private List<StampRedeem> _stampList;

    public MerchantGiftRedeem getRedeemRecord() {
        return _redeemRecord;
    }

    public void setRedeemRecord(MerchantGiftRedeem redeemRecord) {
        _redeemRecord = redeemRecord;
    }

    public List<StampRedeem> getStampList() {
        return _stampList;
    }

    public void setStampList(List<StampRedeem> stampList) {
        _stampList = stampList;
    }

}
