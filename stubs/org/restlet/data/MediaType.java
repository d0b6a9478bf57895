// Stand-in for Restlet's MediaType: the media types the app names.
package org.restlet.data;

public final class MediaType {

    public static final MediaType APPLICATION_JSON = new MediaType("application/json");

    private final String name;

    public MediaType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
