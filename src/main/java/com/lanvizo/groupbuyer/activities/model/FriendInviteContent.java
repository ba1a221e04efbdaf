/*
 * Holds one invite entry as a name, a mobile string and an int status, each readable and
 * replaceable through plain accessors with no validation.
 */
package com.lanvizo.groupbuyer.activities.model;

public class FriendInviteContent {
    private String _Name;
    private String _Mobile;
    private int _status;

    /**
     * Stores the arguments as given, so null strings and any int status are kept unchanged.
     */
    public FriendInviteContent(String name, String mobile, int status) {
        _Name = name;
        _Mobile = mobile;
        _status = status;
    }

    public String getName() {
        return _Name;
    }

    public void setName(String name) {
        _Name = name;
    }

    public String getMobile() {
        return _Mobile;
    }

    public void setMobile(String mobile) {
        _Mobile = mobile;
    }

    public int getStatus() {
        return _status;
    }

    public void setStatus(int status) {
        _status = status;
    }
}
