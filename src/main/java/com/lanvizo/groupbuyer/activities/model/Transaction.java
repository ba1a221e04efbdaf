/*
 * Holds a shop transaction as strings: transaction number, separate date and time, amount, shop
 * name, shop id, company id and status. The constructor fills each of these, and getters and
 * setters read or replace them one at a time with no parsing. An amount or date therefore leaves
 * in exactly the text form the caller supplied.
 */
package com.lanvizo.groupbuyer.activities.model;

public class Transaction {
    private String _id;
    private String _transactionNumber;
    private String _date;
    private String _time;
    private String _amount;
    private String _shopName;
    private String _shopId;
    private String _companyId;
    private String _status;

    /**
     * The eight parameters share one type, so argument order is the only guard against mixing up,
     * for example, shopId and companyId.
     */
    public Transaction(String transNum, String date, String time, String amount, String shopName, String shopId, String companyId, String status) {
        _transactionNumber = transNum;
        _date = date;
        _time = time;
        _amount = amount;
        _shopName = shopName;
        _shopId = shopId;
        _companyId = companyId;
        _status = status;
    }

    public String getTransactionNumber() {
        return _transactionNumber;
    }

    public void setTransactionNumber(String transNum) {
        _transactionNumber = transNum;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }

    public String getTime() {
        return _time;
    }

    public void setTime(String time) {
        _time = time;
    }

    public String getAmount() {
        return _amount;
    }

    public void setAmount(String amount) {
        _amount = amount;
    }

    public String getShopName() {
        return _shopName;
    }

    public void setShopName(String shopName) {
        _shopName = shopName;
    }

    public String getShopId() {
        return _shopId;
    }

    public void setShopId(String shopId) {
        _shopId = shopId;
    }

    public String getCompanyId() {
        return _companyId;
    }

    public void setCompanyId(String companyId) {
        _companyId = companyId;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }
}
