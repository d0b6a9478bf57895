// Stand-in for Restlet's ClientResource: one call to a URI through a Client connector, with query parameters; a failed call throws.
package org.restlet.resource;

import org.restlet.Client;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class ClientResource {

    private final StringBuilder uri;
    private boolean queryStarted;
    private boolean requestEntityBuffering;
    private Client next;
    private Status status;
    private HttpURLConnection connection;

    public ClientResource(String uri) {
        this.uri = new StringBuilder(uri);
        queryStarted = uri.contains("?");
    }

    /** Sends a request entity with its length rather than in chunks. */
    public void setRequestEntityBuffering(boolean requestEntityBuffering) {
        this.requestEntityBuffering = requestEntityBuffering;
    }

    public void setNext(Client next) {
        this.next = next;
    }

    public void addQueryParameter(String name, String value) {
        uri.append(queryStarted ? '&' : '?').append(encode(name));
        if (value != null) {
            uri.append('=').append(encode(value));
        }
        queryStarted = true;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs the entity; a MediaType entity is an empty body of that type. */
    public Representation post(Object entity) {
        return handle("POST", entity);
    }

    /** PUTs the entity; a MediaType entity is an empty body of that type. */
    public Representation put(Object entity) {
        return handle("PUT", entity);
    }

    public Representation get(MediaType mediaType) {
        return handle("GET", mediaType);
    }

    /** The status of the last call, or null before any call. */
    public Status getStatus() {
        return status;
    }

    public void release() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private Representation handle(String method, Object entity) {
        release();
        try {
            connection = (next != null ? next : new Client()).open(uri.toString());
            connection.setRequestMethod(method);
            String type = entity instanceof MediaType ? entity.toString() : "text/plain; charset=UTF-8";
            connection.setRequestProperty("Accept", entity instanceof MediaType ? type : "*/*");
            if (!method.equals("GET")) {
                byte[] body = entity == null || entity instanceof MediaType
                        ? new byte[0] : entity.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                if (requestEntityBuffering) {
                    connection.setFixedLengthStreamingMode(body.length);
                } else {
                    connection.setChunkedStreamingMode(0);
                }
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            status = new Status(connection.getResponseCode());
            // Any status outside 2xx throws here, a 304 too; Restlet's ClientResource throws only
            // for error statuses, meaning 4xx, 5xx and its connector codes.
            if (!status.isSuccess()) {
                throw new ResourceException(status, null);
            }
            return new Representation(read(connection.getInputStream()));
        } catch (IOException e) {
            // Every I/O failure becomes 1001 here, a refused connection too; Restlet has separate
            // connector codes, such as 1000 for a connection that could not be made.
            status = new Status(Status.CONNECTOR_ERROR_COMMUNICATION);
            throw new ResourceException(status, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
