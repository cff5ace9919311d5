package com.calvotra.callbacks;

/**
 * Marker Screen Interface
 */
public interface ScreenCallback {
}
