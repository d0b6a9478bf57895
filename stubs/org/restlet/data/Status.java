// Stand-in for Restlet's Status: the HTTP status of a call (1001 when the connector could not communicate).
package org.restlet.data;

public final class Status {

    /**
     * An int here; in Restlet this is a Status constant.
     */
    public static final int CONNECTOR_ERROR_COMMUNICATION = 1001;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
