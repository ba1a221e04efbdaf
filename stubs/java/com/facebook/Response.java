// Stand-in for the Session-era Facebook SDK's Response: every request here ends in an error, so
// there is no graph object.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final String _error;

    Response(String error) {
        _error = error;
    }

    public GraphObject getGraphObject() {
        return null;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        return null;
    }

    @Override
    public String toString() {
        return "{Response: error: " + _error + "}";
    }
}
