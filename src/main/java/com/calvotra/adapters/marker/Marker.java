package com.calvotra.adapters.marker;

/**
 * Marker Adapter Interface
 */
public interface Marker {
}
