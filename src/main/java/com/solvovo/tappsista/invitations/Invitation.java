/*
 * Base for bookings, carrying a key, a display name, acceptance and selection flags, and the road
 * distance and duration filled in from Distance Matrix results. Changing acceptance notifies
 * BookingSilo's observers, and clone makes a shallow field copy.
 */
package com.solvovo.tappsista.invitations;

import android.content.Context;

public abstract class Invitation implements java.lang.Cloneable {
    private String name;
    private boolean accepted;
    private boolean selected;
    private int distanceValue;
    private String distanceText;
    private String durationText;
    private String key;
    private int durationValue;

    /**
     * Starts unaccepted and unselected; distance stays 0 and both texts stay null until results
     * arrive.
     */
    public Invitation(String name, int duration, String key) {
        this.name = name;
        this.accepted = false;
        this.selected = false;
        this.durationValue = duration;
        this.key = key;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns an empty string until a duration text is set, then ". \n a " plus that text, e.g. ".
     * \n a 12 minuto".
     */
    public String getDetailText() {
        if (this.durationText == null) {
            return "";
        } else {
            return ". \n a " +this.durationText;
        }
    }

    public int getDistanceValue() {
        return this.distanceValue;
    }

    public void setDistanceValue(int distanceValue) {
        this.distanceValue = distanceValue;
    }

    public String getDistanceText() {
        return this.distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        // Every "min" becomes "minuto", so "5 mins" reads "5 minutos"; a null argument throws
        // NullPointerException.
        this.durationText = durationText.replace("min", "minuto");
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /**
     * The notification goes through getInstance, which also replaces BookingSilo's stored context
     * with this one.
     */
    public void setAccepted(boolean accepted, Context context) {
        this.accepted = accepted;
        BookingSilo.getInstance(context).notifyBookingsChanged();
    }

    public int getDurationValue() {
        return durationValue;
    }

    public void setDurationValue(int durationValue) {
        this.durationValue = durationValue;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
