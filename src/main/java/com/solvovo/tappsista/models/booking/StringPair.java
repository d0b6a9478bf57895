/*
 * Holds two strings set once in the constructor; with no setters, first and second cannot change
 * afterwards.
 */
package com.solvovo.tappsista.models.booking;

public class StringPair {

    public StringPair(String first, String second){
        this.first = first;
        this.second = second;
    }

    private String first;
    private String second;

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
