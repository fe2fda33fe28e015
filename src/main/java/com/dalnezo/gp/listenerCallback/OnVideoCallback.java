package com.dalnezo.gp.listenerCallback;

/**
 * Marker for a host's video callback; the SDK only keeps it in a public field.
 */
public interface OnVideoCallback {
}
