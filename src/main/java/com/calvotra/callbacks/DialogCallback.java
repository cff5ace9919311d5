package com.calvotra.callbacks;

/**
 * Told when the user picks a dialog's button.
 */
public interface DialogCallback {

    void onAction();
}
