// Stand-in for Restlet's Representation: a response body, read as text.
package org.restlet.representation;

public class Representation {

    private final String text;

    public Representation(String text) {
        this.text = text;
    }

    /**
     * Never throws here; Restlet's getText declares IOException.
     */
    public String getText() {
        return text;
    }
}
