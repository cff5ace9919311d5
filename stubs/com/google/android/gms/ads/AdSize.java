/*
 * Stand-in for the ad library's banner sizes: the two sizes the screens name, with no dimensions behind them.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize g = new AdSize();
    public static final AdSize k = new AdSize();
}
