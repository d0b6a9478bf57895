/*
 * Names three analytics tracker kinds; their ordinals follow declaration order.
 */
package com.solvovo.tappsista.analytics;

public enum TrackerType {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
}
