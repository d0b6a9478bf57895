package com.solvovo.tappsista.utils;

/**
 * UI hooks a background operation can call; implementers decide what the flag in
 * showMessageWithFlag means.
 */
public interface Callback2 {
    void showMessage(String message);

    void showMessageWithFlag(String message, boolean b);

    void setBusy(boolean isBusy);

    void showTitle(String message);

    void setVisible(boolean isVisible);

    void showError(String message);

    void hideProgress();

    void onStart2();

    void onFinish();

    void onRetry();

    void onDismiss();
}
