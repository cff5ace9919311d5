package com.calvotra.observer;

/**
 * Marker Observer Interface
 */
public interface Observer {
}
