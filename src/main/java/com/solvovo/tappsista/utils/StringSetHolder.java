/*
 * Wraps a mutable HashSet of strings, so duplicate adds are ignored. getItems returns the set
 * itself, so changes made through it affect the holder, and setItems swaps in another set.
 */
package com.solvovo.tappsista.utils;

import java.util.HashSet;
import java.util.Set;

public class StringSetHolder {
    private Set<String> items;

    public StringSetHolder() {
        items = new HashSet<>();
    }

    public int size() {
        return items.size();
    }

    public void add(String item) {
        items.add(item);
    }

    public void remove(String item) {
        items.remove(item);
    }

    public boolean contains(String item) {
        return items.contains(item);
    }

    public Set<String> getItems() {
        return items;
    }

    public void setItems(Set<String> items) {
        this.items = items;
    }
}
