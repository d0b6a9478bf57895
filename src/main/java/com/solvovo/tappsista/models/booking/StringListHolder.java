/*
 * Holds a serializable list of strings that starts empty in the constructor; getItems hands out
 * the held list itself, so callers fill it in place.
 */
package com.solvovo.tappsista.models.booking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StringListHolder implements Serializable {

    public List<String> getItems() {
        return items;
    }

    private static final long serialVersionUID = 1L;
    private List<String> items;

    public StringListHolder(){
        items = new ArrayList<String>();
    }
}
