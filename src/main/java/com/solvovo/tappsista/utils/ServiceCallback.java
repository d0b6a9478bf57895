package com.solvovo.tappsista.utils;

import com.solvovo.tappsista.activities.UserRegistration;

/**
 * Receives a service call's progress and outcome; onResult carries a tag, a completion flag and
 * the result text.
 */
public interface ServiceCallback {

    public void onCancel();

    public void onActivity(UserRegistration activity);

    public void onMessage(String message);

    public void clearCurrentActivity();

    public void onMessageForActivity(String message, UserRegistration activity);

    public void onCode(int code);

    public void onResult(String tag, boolean done, String result);

    void onDone();
}
