/*
 * Holds one rebate detail line as six strings: friend id, type, friend type, amount, creation time
 * and status. Values are stored and returned exactly as given, so any numeric or date meaning is
 * left to callers.
 */
package com.lanvizo.groupbuyer.activities.model;

public class RebateTransactionDetail {
    private String _friendId;
    private String _type;
    private String _friendType;
    private String _amount;
    private String _createdAt;
    private String _status;

    /**
     * All six parameters are Strings, so a swap such as amount and status still compiles, and
     * callers must keep this order.
     */
    public RebateTransactionDetail(
            String friendId,
            String type,
            String friend_type,
            String amount,
            String created_at,
            String status)
    {
        _friendId = friendId;
        _type = type;
        _friendType = friend_type;
        _amount = amount;
        _createdAt = created_at;
        _status = status;
    }

    public String getFriendId() {
        return _friendId;
    }

    /**
     * The mem_id argument is stored as the friend id, and no other field changes.
     */
    public void setFriendId(String mem_id) {
        _friendId = mem_id;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getFriendType() {
        return _friendType;
    }

    public void setFriendType(String friend_type) {
        _friendType = friend_type;
    }

    public String getAmount() {
        return _amount;
    }

    public void setAmount(String amount) {
        _amount = amount;
    }

    public String getCreateAt() {
        return _createdAt;
    }

    public void setCreateAt(String created_at) {
        _createdAt = created_at;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }
}
