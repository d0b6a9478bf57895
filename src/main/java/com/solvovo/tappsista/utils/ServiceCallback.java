package com.solvovo.tappsista.utils;

import com.solvovo.tappsista.activities.UserRegistration;

/**
 * Receives a service call's progress and outcome; onResult carries a message, whether a button
 * is shown, and a tutorial URL.
 */
public interface ServiceCallback {

    public void dismissProgress();

    public void onRegistered(UserRegistration registration);

    public void onCitiesReceived(String message);

    public void onConnectionError();

    public void onMessageForActivity(String message, UserRegistration registration);

    public void onUpgraded(int messageId);

    public void onResult(String message, boolean showButton, String tutorialUrl);

    void showCities();
}
