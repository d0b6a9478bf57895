package com.solvovo.tappsista.utils;

/**
 * The login screen as LoginController reports to it: Callback2's hooks plus the update dialog.
 */
public interface LoginView extends Callback2 {
    void showUpdateDialog(boolean visible);
}
