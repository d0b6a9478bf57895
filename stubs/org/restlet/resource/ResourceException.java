// Stand-in for Restlet's ResourceException: a call that failed, with its status.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike Restlet's, keeps no Status to get back; its code is only in the message.
     */
    public ResourceException(Status status, Throwable cause) {
        super("Status " + status.getCode(), cause);
    }
}
