/*
 * Stand-in for Google Play services (not served by any registry): only the members the SDK calls.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    final class Builder {
        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Geofence build() {
            final String id = requestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }
            };
        }
    }
}
