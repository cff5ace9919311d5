package com.calvotra.ui.base;

/**
 * Marker View Interface
 */
public interface BaseView {
}
