/*
 * Stand-in for Google Play services (not served by any registry): only the members the SDK calls.
 * A built geofence keeps the values it was built with.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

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

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds with whatever was set, even with nothing set. Play services' build() instead
         * throws IllegalArgumentException when a parameter is not set or out of range.
         */
        public Geofence build() {
            return new Region(this);
        }
    }

    /** A built geofence: the values it was built with. */
    final class Region implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final long expirationDuration;
        final int transitionTypes;

        Region(Builder builder) {
            requestId = builder.requestId;
            latitude = builder.latitude;
            longitude = builder.longitude;
            radius = builder.radius;
            expirationDuration = builder.expirationDuration;
            transitionTypes = builder.transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
