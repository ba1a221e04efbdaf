// Stand-in for the Session-era Facebook SDK: a Graph API user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
