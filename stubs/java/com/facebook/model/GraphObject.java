// Stand-in for the Session-era Facebook SDK: a Graph API reply object.
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
