/*
 * Pairs a total amount with a creation date, both kept as the strings passed in, with no parsing
 * or formatting.
 */
package com.lanvizo.groupbuyer.activities.model;

public class RebateTransaction {
    private String _totalAmount;
    private String _createdDate;

    public RebateTransaction(String total_amount, String created_date) {
        _totalAmount = total_amount;
        _createdDate = created_date;
    }

    public String getTotalAmount() {
        return _totalAmount;
    }

    public void setTotalAmount(String total_amount) {
        _totalAmount = total_amount;
    }

    /**
     * Returns the value held in _createdDate, the same one the constructor set.
     */
    public String getCreateDate() {
        return _createdDate;
    }

    public void setCreateDate(String create_date) {
        _createdDate = create_date;
    }
}
