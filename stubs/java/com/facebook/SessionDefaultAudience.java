// Stand-in for the Session-era Facebook SDK: who sees what is posted with new permissions.
package com.facebook;

public enum SessionDefaultAudience {
    EVERYONE
}
