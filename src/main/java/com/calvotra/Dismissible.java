/*
 * Single-method callback that AdManager.showInterstitial invokes, either at once or from its ad
 * listener.
 */
package com.calvotra;

public interface Dismissible {

    void dismiss();
}
