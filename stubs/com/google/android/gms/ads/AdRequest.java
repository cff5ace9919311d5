/*
 * Stand-in for the ad library's request: it carries nothing, since no ad is ever loaded.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        /** Names a test device; ignored. */
        public Builder c(String device) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }

        public AdRequest build() {
            return a();
        }
    }
}
