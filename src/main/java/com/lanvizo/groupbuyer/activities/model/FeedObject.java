/*
 * Holds the five text values of one feed card: an icon URL, a name, a place line, a description
 * and a banner URL. The constructor stores them unchanged and the getters only read them back, so
 * a card never changes after it is built.
 */
package com.lanvizo.groupbuyer.activities.model;

/**
 * One feed card: icon URL, name, place line, description and banner URL, stored as given.
 */
public class FeedObject {
    private String _icon;
    private String _name;
    private String _place;
    private String _description;
    private String _bannerURL;

    public FeedObject(String icon, String name, String place, String description, String bannerURL) {
        _icon = icon;
        _name = name;
        _place = place;
        _description = description;
        _bannerURL = bannerURL;
    }

    public String getIcon() {
        return _icon;
    }

    public String getName() {
        return _name;
    }

    public String getPlace() {
        return _place;
    }

    public String getDescription() {
        return _description;
    }

    public String getBannerURL() {
        return _bannerURL;
    }
}
