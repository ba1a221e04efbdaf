// Stand-in for Google Play services' Geofence: a circle LocationClient watches through
// LocationManager proximity alerts (which report both entering and leaving).
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expirationDuration = builder.expirationDuration;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * The transition types are ignored in this stub, while Play services records which
         * transitions to report.
         */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * This stub checks nothing, while Play services throws when the request id, region,
         * transition types or expiration are left unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
