package com.calvotra.tasks;

/**
 * Told when a dialog's or a task's work is done.
 */
public interface DialogCallback {

    void onComplete();
}
