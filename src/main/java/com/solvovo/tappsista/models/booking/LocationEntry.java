/*
 * Holds one fixed entry: a title, a subtitle, an address and a selected flag. All four are final
 * and set once in the constructor, so a changed entry needs a new object.
 */
package com.solvovo.tappsista.models.booking;

public class LocationEntry {

    private final String title;
    private final String subtitle;
    private final boolean selected;
    private final String address;

    public LocationEntry(String title, String subtitle, boolean selected, String address){
        this.title = title;
        this.subtitle = subtitle;
        this.selected = selected;
        this.address = address;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getAddress() {
        return address;
    }

    public String getTitle() {
        return title;
    }
}
