/*
 * Holds the package's custom cloud-messaging permission name as a constant.
 */
package com.lanvizo.groupbuyer.activities;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvizo.groupbuyer.activities.permission.C2D_MESSAGE";
    }
}
