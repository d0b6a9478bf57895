/*
 * Declares the calls a login flow makes on its screen: messages and errors, progress and
 * completion, the move to the main screen, retry and dismiss hooks, and the update dialog with its
 * button flag.
 */
package com.solvovo.tappsista.utils;

/**
 * The login screen as LoginController reports to it, implemented by LoginActivity: the UI hooks a
 * background operation can call, plus the update dialog.
 */
public interface LoginCallback {
    void showMessage(String message);

    void showMessageWithFlag(String message, boolean showButton);

    void goToMain(boolean showUpdate);

    void showTitle(String message);

    void setVisible(boolean isVisible);

    void showError(String message);

    void hideProgress();

    void onRequestCompleted();

    void showWrongLogin();

    void onRetry();

    void onDismiss();

    void showUpdateDialog(boolean visible);
}
