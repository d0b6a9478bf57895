package com.solvovo.tappsista.utils;

/**
 * Implemented by LoginActivity; onRequestCompleted is Callback2's onStart2.
 */
public interface LoginCallback extends LoginView {
    void onRequestCompleted();

    default void onStart2() {
        onRequestCompleted();
    }
}
