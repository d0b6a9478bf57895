// Stand-in for Restlet's Client: the HTTP/HTTPS client connector, over HttpURLConnection.
package org.restlet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Client {

    public Client() {
    }

    /** Opens a connection to the URI (http or https). */
    public HttpURLConnection open(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setUseCaches(false);
        return connection;
    }
}
