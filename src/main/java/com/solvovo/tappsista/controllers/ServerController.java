/*
 * Performs HTTP GET and POST calls, either through static helpers or as an IntentService that
 * reads a request from Intent extras and replies through a ResultReceiver. onHandleIntent turns
 * "name:value" strings into pairs, then sends GETs through fetchWithTimeout and POSTs through
 * post. Both of these pick a transport from transportMode: the Restlet request path, or the
 * HttpURLConnection fetch and Apache form-POST helpers. A failed Restlet call is retried with
 * postForm. Exceptions that reach onHandleIntent become an HTTP_ERROR result.
 */
package com.solvovo.tappsista.controllers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.solvovo.tappsista.utils.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.restlet.data.MediaType;
import org.restlet.resource.ClientResource;

public class ServerController extends IntentService {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	
	/**
	 * These are the Intent extra keys read by onHandleIntent. EXTRA_IN_DATA and EXTRA_METHOD_CODE
	 * are also the keys of the result Bundle, where the method code is echoed back so the receiver
	 * can tell which call answered.
	 */
	public static final String EXTRA_RECEIVER = "receiver";
	public static final String EXTRA_OUT_DATA = "out_data";
	public static final String EXTRA_IN_DATA = "in_data";
	public static final String KEY_HTTP_VERB = "http_verb";
	public static final String EXTRA_URI = "uri";
	public static final String EXTRA_METHOD_CODE = "methodCode";

	/**
	 * These are used as ResultReceiver result codes, not copied from the server's reply, although
	 * postForm also checks the real status against HTTP_OK.
	 */
	public static final int HTTP_OK = 200;
	public static final int HTTP_ERROR = 500;

	/**
	 * CONNECT_TIMEOUT_MS is the connect and read timeout of fetchHttpUrl when reached through
	 * fetch or onHandleIntent, and the connect timeout of postForm; SOCKET_TIMEOUT_MS is the read
	 * timeout of postForm.
	 */
	public static final int CONNECT_TIMEOUT_MS = 8000;
	public static final int SOCKET_TIMEOUT_MS = 20000;

	/**
	 * Any value other than MODE_HTTP_CONNECTION also goes through the Restlet path.
	 */
	private static int transportMode = ServerController.MODE_RESTLET;
	private static final int MODE_HTTP_CONNECTION = 1;
	private static final int MODE_RESTLET = 2;

	private static final String TAG = "ServerController";
	
	public static String fetch(String url, List<BasicNameValuePair> arguments) throws IOException {
		return fetchWithTimeout(url, CONNECT_TIMEOUT_MS, arguments);
	}

	/**
	 * Nothing in this class reassigns transportMode, so this runs request as a GET; the
	 * HttpURLConnection branch would drop arguments entirely.
	 */
	public static String fetchWithTimeout(String url, int timeout, List<BasicNameValuePair> arguments) throws IOException {
		switch (transportMode) {
		case MODE_HTTP_CONNECTION:
			return fetchHttpUrl(url, timeout);
		case MODE_RESTLET:
			return request(url, arguments, false);
		default:
			return request(url, arguments, false);
		}
	}
	
	/**
	 * Query parameters are attached for GET and POST alike, and the response is requested as JSON
	 * and read as text.
	 */
	private static String request(String url, List<BasicNameValuePair> arguments, boolean post) throws IOException {
		ClientResource client = null;

		String ret = null;
		boolean fail = false;

		client = new ClientResource(url);

		client.setRequestEntityBuffering(true);

		client.setNext(AppConstants.HTTP_CLIENT);
		
		if (arguments != null) {
			for (BasicNameValuePair pair : arguments)
				client.addQueryParameter(pair.getName(), pair.getValue());
		} 

		try {
			if (post) {
				ret = client.post(MediaType.APPLICATION_JSON).getText();
			} else {
				ret = client.get(MediaType.APPLICATION_JSON).getText();
			}
		} catch (Exception e) {
			// Any exception only sets the flag, so release() in finally frees the resource before
			// the retry opens its own connection.
			fail = true;
		} finally {
			client.release();
		}
		
		// On failure, retry as a form POST; an error there is thrown to the caller
		if (fail) {
			try {	
				// A failed GET is retried this way too, with the arguments moved from the query
				// string into the request body.
				ret = postForm(url, arguments);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the body with a newline after every line, including the last, or null for any status
	 * other than 200; the 404 case gives the same null.
	 */
	private  static String fetchHttpUrl(String uri, int timeout) throws IOException {		
		URL url = new URL(uri);

	    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();         

	    httpConn.setRequestMethod("GET"); 
	    httpConn.setRequestProperty("Content-length", "0");
	    httpConn.setUseCaches(false);
	    httpConn.setAllowUserInteraction(false);
	    httpConn.setConnectTimeout(timeout);
	    httpConn.setReadTimeout(timeout);
	    httpConn.connect(); 

	    int responseCode = httpConn.getResponseCode(); 

	    String jsonString = null;
	    
	    // Always check the response code first
	    switch (responseCode) 
	    { 
	        case HttpURLConnection.HTTP_OK: 
	            BufferedReader is = new BufferedReader(new InputStreamReader(httpConn.getInputStream())); 
	            String line; 
	            StringBuilder response = new StringBuilder(); 
	            while( (line = is.readLine()) != null) 
	            { 
	                response.append(line); 
	                response.append('\n'); 
	            } 
	            is.close(); 

	            jsonString = response.toString(); 

	            break; 
	        case HttpURLConnection.HTTP_NOT_FOUND:
	        	break;
	    } 
		
		return jsonString;
	}

	/**
	 * Under the default transport this is a Restlet POST that itself falls back to postForm; only
	 * MODE_HTTP_CONNECTION goes straight to postForm.
	 */
	public static String post(String uri, List<BasicNameValuePair> arguments) throws Exception {
		switch (transportMode) {
		case MODE_HTTP_CONNECTION:
			return postForm(uri, arguments);
		case MODE_RESTLET:
			return request(uri, arguments, true);
		default:
			return request(uri, arguments, true);
		}	
	}
	
	/**
	 * Builds a new Apache client on each call with an 8 s connect and 20 s socket timeout, and
	 * sends the arguments URL-encoded in the body (no body when they are null). It returns the
	 * body only on status 200; any other status throws with the code in the message.
	 */
	public static String postForm(String uri, List<BasicNameValuePair> arguments) throws Exception {
		URI url = new URI(uri);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT_MS);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(url);

		if (arguments != null)
			post.setEntity(new UrlEncodedFormEntity(arguments));

		long start = System.currentTimeMillis();

		HttpResponse response = client.execute(post);

		Log.i(TAG, "postJSONServerController() Time: " + (System.currentTimeMillis() - start) + " Uri: " + uri);

		int code = response.getStatusLine().getStatusCode();
		if (code != HTTP_OK) {
			throw new Exception("postJSONServerController() Error: " + code);
		}

		return EntityUtils.toString(response.getEntity());
	}
	
	// Turns "name:value" strings into name/value pairs, skipping entries without ':'
	private List<BasicNameValuePair> toNameValuePairs(List<String> pairs) {
		List<BasicNameValuePair> nvPairs = new ArrayList<BasicNameValuePair>(); 
		
		for (String pair : pairs) {
			// Splits at the first ':' only, so "a:b:c" gives name "a" and value "b:c", and "k:"
			// gives an empty value.
			int index = pair.indexOf(':');
			
			if (index != -1) {
				String name = pair.substring(0, index);
				String value = pair.substring(index + 1);			
				
				nvPairs.add(new BasicNameValuePair(name, value));
			}
		}
		
		return nvPairs;
	}
	
	/**
	 * The string passed to super names the worker thread that IntentService creates.
	 */
	public ServerController() {
		super("Cabapp.ServerController");
	}

	/**
	 * A verb other than GET or POST gets no reply at all, and a missing method code is echoed back
	 * as -1.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
		final ArrayList<String> outData = intent.getStringArrayListExtra(EXTRA_OUT_DATA);
		final String httpVerb = intent.getStringExtra(KEY_HTTP_VERB);
		final String uri = intent.getStringExtra(EXTRA_URI);	
		final int methodCode = intent.getIntExtra(EXTRA_METHOD_CODE, -1);
		
		if (httpVerb.equals(METHOD_GET)) {
			// Both branches lock on the same static TAG string, so within this class a GET and a
			// POST never run their network calls at the same time.
			synchronized (TAG) {
				List<BasicNameValuePair> pairs = null;
				
				if (outData != null) 
					pairs = toNameValuePairs(outData);
				
				try {
					// A null body from fetchHttpUrl still reports HTTP_OK here, unlike the POST
					// branch, so the receiver may get a null EXTRA_IN_DATA.
					String jsonString = fetchWithTimeout(uri, CONNECT_TIMEOUT_MS, pairs);
					final Bundle inData = new Bundle();
					inData.putString(EXTRA_IN_DATA, jsonString);
					inData.putInt(EXTRA_METHOD_CODE, methodCode);

					if (receiver != null)
						receiver.send(HTTP_OK, inData);
				} catch (Exception e) {
					Log.e(TAG, "onHandleIntent() " + e.getMessage());

					// The error result carries no Bundle, so on failure the receiver cannot read
					// the method code.
					if (receiver != null) 
						receiver.send(HTTP_ERROR, null);
				}
			}
		} else if (httpVerb.equals(METHOD_POST)) {
			synchronized (TAG) {
				List<BasicNameValuePair> pairs = null;
				
				if (outData != null) 
					pairs = toNameValuePairs(outData);
				
				try {
					String jsonString = post(uri, pairs);
					
					if (jsonString != null) {						
						final Bundle inData = new Bundle();
						inData.putString(EXTRA_IN_DATA, jsonString);
						inData.putInt(EXTRA_METHOD_CODE, methodCode);
					
						if (receiver != null)
							receiver.send(HTTP_OK, inData);
					} else {
						if (receiver != null) 
							receiver.send(HTTP_ERROR, null);	
					}
				} catch (Exception e) {
					Log.e(TAG, "onHandleIntent() " + e.getMessage());

					if (receiver != null) 
						receiver.send(HTTP_ERROR, null);
				}
			}
		}
	}
}
