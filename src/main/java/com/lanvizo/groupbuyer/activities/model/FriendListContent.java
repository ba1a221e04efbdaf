/*
 * Holds one friend-list row as eight strings that the constructor sets and that matching getters
 * and setters read or replace, with no checking or conversion of any value. The two static codes
 * sit beside the type field, but nothing in this class compares them with it, so _type keeps
 * whatever string the caller passed.
 */
package com.lanvizo.groupbuyer.activities.model;

public class FriendListContent {
    /**
     * Both codes are public, static and not final, so any code can reassign them for every user of
     * the class.
     */
    public static String STAR_FRIEND = "1";
    public static String NORMAL_FRIEND = "2";

    private String _type;
    private String _icon;
    private String _name;
    private String _fname;
    private String _lname;
    private String _gender;
    private String _mem_id;
    private String _friend_id;

    /**
     * All eight parameters are Strings, so the compiler will not catch two arguments passed in
     * swapped order, and callers must follow this sequence exactly.
     */
    public FriendListContent(String type, String icon, String name, String fname, String lname, String gender, String mem_id, String friend_id) {
        _type = type;
        _icon = icon;
        _name = name;
        _fname = fname;
        _lname = lname;
        _gender = gender;
        _mem_id = mem_id;
        _friend_id = friend_id;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getIcon() {
        return _icon;
    }

    public void setIcon(String icon) {
        _icon = icon;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getFirstName() {
        return _fname;
    }

    public void setFirstName(String fname) {
        _fname = fname;
    }

    public String getLastName() {
        return _lname;
    }

    public void setLastName(String lname) {
        _lname = lname;
    }

    public String getGender() {
        return _gender;
    }

    public void setGender(String gender) {
        _gender = gender;
    }

    public String getMemID() {
        return _mem_id;
    }

    public void setMemID(String mem_id) {
        _mem_id = mem_id;
    }

    public String getFriendID() {
        return _friend_id;
    }

    public void setFriendID(String friend_id) {
        _friend_id = friend_id;
    }
}
