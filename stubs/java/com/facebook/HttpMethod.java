// Stand-in for the Session-era Facebook SDK: the Graph API request methods.
package com.facebook;

public enum HttpMethod {
    POST,
    DELETE
}
