/*
 * Stand-in for the ad library's listener; a() is told when an interstitial closes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }
}
