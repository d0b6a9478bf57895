/*
 * Wraps one list of integers; it stays null until setValues stores the given list itself.
 */
package com.solvovo.tappsista.models.booking;

import java.util.ArrayList;

public class IntegerListHolder {

    public ArrayList<Integer> getValues() {
        return values;
    }

    public void setValues(ArrayList<Integer> values) {
        this.values = values;
    }

    private ArrayList<Integer> values;
}
