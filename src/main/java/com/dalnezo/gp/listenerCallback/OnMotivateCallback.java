package com.dalnezo.gp.listenerCallback;

/**
 * Marker for a host's reward callback; the SDK only keeps it in a public field.
 */
public interface OnMotivateCallback {
}
