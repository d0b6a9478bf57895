/*
 * Sends requests to REST endpoints and returns the parsed JSON. sendWithRetry repeats sendRequest
 * with a growing randomized delay, and sendRequest hands the work to performRequest.
 * performRequest tries a Restlet PUT or POST with the parameters in the query string and, when
 * that fails, falls back to postFormJson, a form-encoded POST over Apache HttpClient. getJson
 * sends a GET through the same kind of client, built fresh for each call by createHttpClient with
 * fixed timeouts. The nested trust manager and socket factory open TLS sockets whose certificate
 * checks go to the platform default trust manager and then check the host name.
 */
package com.solvovo.tappsista.utils;

import android.util.Log;

import com.solvovo.tappsista.models.booking.JsonResponse;
import com.solvovo.tappsista.services.APIService;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.resource.ClientResource;

public final class ServerHelper {
    private static final String TAG = "ServerHelper";

    public static JsonResponse sendWithRetry(String url, List<BasicNameValuePair> params, APIService.RequestMethod method, boolean retry) {
        // With retry set there are up to five attempts; otherwise only one.
        int tries = retry ? 5 : 1;
        Random r = new Random();
        // The first delay is a random 2000–2999 ms and it doubles after each failed attempt. For
        // example, a start of 2500 ms sleeps 2500, 5000, 10000 and 20000 ms between five attempts,
        // so the total sleep stays under 45 s.
        long backoff = r.nextInt(1000) + 2000;

        for (int i = 1; i <= tries; i++) {
            try {
                // The first attempt that does not throw ends the loop, whatever status code its
                // response carries.
                return sendRequest(url, params, method);
            } catch (Exception e) {
                Log.e("POST", "Failed to register on attempt " + i + ":" + e);

                // No sleep follows the last attempt.
                if (i == tries) {
                    break;
                }

                try {
                    Log.d("backoff", "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d("Exception", "Thread interrupted: abort remaining retries!");
                    // Restoring the interrupt flag lets callers higher up still see the
                    // interruption; null is returned, the same as when every attempt fails.
                    Thread.currentThread().interrupt();
                    return null;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        // Reached only after the last attempt has failed, so callers must handle null.
        return null;
    }

    /**
     * Sends request using the restlet client. If there is any error, it falls back to a form POST
     *
     * @param url url of the endpoint
     * @return server response
     */
    public static JsonResponse sendRequest(String url, List<BasicNameValuePair> params, APIService.RequestMethod method) throws Exception {
        return performRequest(url, params, method);
    }


    /**
     * Utility method to send JSON data to rest endpoint using PUT or POST
     *
     * @param url    url of the endpoint
     * @param params params to be added to the url
     * @return response from the server
     */
    private static JsonResponse performRequest(String url, List<BasicNameValuePair> params, APIService.RequestMethod method) throws Exception {
        ClientResource client;
        boolean success = false;
        client = new ClientResource(url);
        client.setRequestEntityBuffering(true);
        // Each call creates a new ClientResource, but all of them send through the shared
        // connector in AppConstants.
        client.setNext(AppConstants.HTTP_CLIENT);

        if (params != null) {
            for (BasicNameValuePair param : params) {
                // Here the parameters travel in the query string; the fallback below sends the
                // same list as a form body.
                client.addQueryParameter(param.getName(), param.getValue());
            }
        }

        JsonResponse response = new JsonResponse();

        try {
            String responseText;
            if (method == APIService.RequestMethod.PUT) {
                responseText = client.put(MediaType.APPLICATION_JSON).getText();
            } else {
                responseText = client.post(MediaType.APPLICATION_JSON).getText();
            }

            // The body is parsed before the code is set. If the text is not a JSON object, the
            // catch records only the status, and success stays false.
            response.setBody(new JSONObject(responseText));
            response.setCode(client.getStatus().getCode());

            success = true;
        } catch (Exception ignored) {
            // The status is kept so that the check after the fallback can still see a server error
            // from this call.
            response.setCode(client.getStatus().getCode());
        } finally {
            // release runs in finally, so the resource is freed whether or not the call threw.
            client.release();
        }

        // If the restlet request fails, fall back to a form-encoded POST. When that fails too (no
        // body, or the restlet call had a server error), the error goes to the caller, so that
        // sendWithRetry tries again.
        if (!success) {
            try {
                response.setBody(postFormJson(url, params));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // postFormJson returns an empty object when it fails, so a body of length 0 means the
            // fallback failed. For example, a Restlet status of 503 gives 503/100 = 5 and throws
            // even if the fallback returned data, while 404 gives 4 and passes when the fallback
            // body is non-empty.
            if (response.getBody() == null || response.getBody().length() == 0 || response.getCode() / 100 == 5) {
                throw new IOException("Request failed, status " + response.getCode() + ": " + url);
            }
        }

        return response;
    }

    public static JSONObject postFormJson(String uri, List<BasicNameValuePair> params) {
        HttpResponse response;
        // Starting from an empty object makes every failure path return {} rather than null.
        JSONObject json = new JSONObject();

        try {
            HttpPost httppost = new HttpPost(uri);
            if (params != null) {
                httppost.setEntity(new UrlEncodedFormEntity(params));
            }

            // A new client and connection manager are built for every call.
            HttpClient httpclient = createHttpClient();

            long start = System.currentTimeMillis();

            response = httpclient.execute(httppost);

            long end = System.currentTimeMillis();

            // The timing covers only execute, not the reading of the body.
            Log.i(TAG, "LOCATION POST HTTP EXECUTIN TIME: " + String.valueOf(end - start) + " uri: " + uri);

            if (params != null) {
                for (BasicNameValuePair param : params) {
                    Log.i(TAG, "POST HTTP EXECUTION, PARAM: " + param);
                }
            }

            HttpEntity entity = response.getEntity();

            try {
                // A body that is not a JSON object leaves json empty, as does an IOException
                // above.
                json = new JSONObject(EntityUtils.toString(entity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Sends a GET request, also in case there are any parameters
     *
     * @param path   Path where params will be sent
     * @param params GET parameters to send
     * @return JSONObject with the response from the server
     */
    public static JSONObject getJson(String path, List<BasicNameValuePair> params) {
        HttpResponse response;
        JSONObject json = new JSONObject();

        try {
            String baseUrl;
            if (params != null) {
                // Here the parameters are URL-encoded as UTF-8, so "a b" is sent as "a+b".
                baseUrl = path + "?" + URLEncodedUtils.format(params, "UTF-8");
            } else {
                baseUrl = path;
            }

            HttpGet h = new HttpGet(baseUrl);
            HttpClient httpclient = createHttpClient();

            response = httpclient.execute(h);

            HttpEntity entity = response.getEntity();

            try {
                json = new JSONObject(EntityUtils.toString(entity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Creates a DefaultHttpClient even for HTTPS requests; setups the connection
     */
    public static DefaultHttpClient createHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();

        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Both schemes use their standard ports, and https uses the library's default SSL socket
        // factory, so TrustAllSocketFactory is not involved in clients built here.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        BasicHttpParams params = new BasicHttpParams();

        //Timeout para el establecimiento de la conexión
        HttpConnectionParams.setConnectionTimeout(params, 8000);
        // A socket read that waits longer than 10000 ms for data throws.
        HttpConnectionParams.setSoTimeout(params, 10000);

        // The thread-safe manager lets one client serve concurrent requests.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(cm, params);
    }

    /**
     * Each check is delegated to the first X509TrustManager from the default factory. Because that
     * factory was initialized with a null KeyStore, it uses the platform's default trust store.
     */
    private static class TrustAllManager implements X509TrustManager {

        private final X509TrustManager defaultManager;

        TrustAllManager() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                // Construction fails at once when no X509 manager exists, rather than later on the
                // first check.
                throw new KeyStoreException("No X509TrustManager available");
            }
            defaultManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            defaultManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            defaultManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultManager.getAcceptedIssuers();
        }

    }

    public static class TrustAllSocketFactory extends SSLSocketFactory {

        /**
         * The field initializer runs before the constructor body, so sslContext already exists
         * when init is called.
         */
        protected SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSocketFactory() throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The parent is built with all-null arguments; the sockets actually used come from
            // sslContext in the overrides below.
            super(null, null, null, null, null, null);
            sslContext.init(null, new TrustManager[]{new TrustAllManager()}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            try {
                // The layered socket over an existing connection is checked against the host name
                // with the parent's verifier. On a mismatch, the socket is closed before the error
                // is rethrown.
                getHostnameVerifier().verify(host, sslSocket);
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same TLS context; in this class, the
            // host-name check is done only in the layered overload above.
            return sslContext.getSocketFactory().createSocket();
        }

    }
}
