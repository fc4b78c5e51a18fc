/*
 * Sends one form-encoded HTTP POST on a background thread and reports the outcome to an
 * OnHttpPostListener. Callers set the URI, optional timeouts, the form variables and the listener,
 * then call start. The worker thread reads these fields when it runs, so they must be set first.
 * Results arrive through onTimeOut, onFailed or onResponse on that worker thread, not on the
 * caller's thread.
 */
package com.custom.smart.ads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpPOST {
    private String uri = null;
    /**
     * Stays null unless setHttpParams is called; in that case start builds a client with library
     * defaults.
     */
    private HttpParams httpParameters;
    private HttpClient client;
    private HttpPost post;
    private List<NameValuePair> pairs;
    private OnHttpPostListener listener;

    HttpPOST() {

    }

    public void setUri(String uri) {
        this.uri = uri;
        // Without a prior setUri, post stays null and start reports onFailed without sending
        // anything.
        post = new HttpPost(uri);
    }

    /**
     * Both values are in milliseconds. With the 3000 and 3000 that SmartADS passes, a connect
     * taking over 3 seconds, or a 3-second silence in the reply, ends in onTimeOut.
     */
    public void setHttpParams(int timeoutConnection, int timeoutSocket) {
        // instantiates httpparameters object for parameter intialization
        httpParameters = new BasicHttpParams();

        // set the timeout in milliseconds until a connection is established
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);

        // set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

    }

    public void addPostVariable(String key, String value) {
        // Created lazily; if no variable is added, start reports onFailed rather than sending an
        // empty body. Duplicate keys are kept as repeated fields.
        if (pairs == null)
            pairs = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair(key, value));

    }

    public void setOnHttpPostListener(OnHttpPostListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (httpParameters != null) {
                    client = new DefaultHttpClient(httpParameters);
                } else
                    client = new DefaultHttpClient();

                if (post != null) {
                    if (pairs != null) {
                        try {
                            HttpResponse response = null;
                            try {
                                // Only timeouts from encoding or execute map to onTimeOut; any
                                // other IOException here skips to the outer catch and becomes
                                // onFailed.
                                post.setEntity(new UrlEncodedFormEntity(pairs));
                                response = client.execute(post);
                            } catch (ConnectTimeoutException e) {
                                if (listener != null)
                                    listener.onTimeOut();
                            } catch (SocketTimeoutException e) {
                                if (listener != null)
                                    listener.onTimeOut();
                            }

                            // After a timeout, response is still null, so onTimeOut is the only
                            // callback.
                            if (response != null) {
                                HttpEntity entity = response.getEntity();
                                InputStream is = entity.getContent();
                                BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(is));
                                StringBuilder sb = new StringBuilder();

                                try {
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        // Each line gets a trailing newline, so a body of lines
                                        // "a" then "b" is returned as "a\nb\n".
                                        sb.append(line + "\n");
                                    }

                                } catch (IOException e) {
                                    if (listener != null)
                                        listener.onFailed();
                                    // The finally block still runs before this return, and
                                    // onResponse is skipped.
                                    return;
                                } finally {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        if (listener != null)
                                            listener.onFailed();
                                    }
                                    // Runs once the body has been read or reading has failed,
                                    // closing this client's connections; each start builds its own
                                    // client.
                                    client.getConnectionManager().shutdown();
                                }

                                // Reached only when reading ended without an IOException; the
                                // whole body is passed as one string.
                                if (listener != null)
                                    listener.onResponse(sb.toString());
                            }
                        } catch (IOException e) {
                            if (listener != null)
                                listener.onFailed();
                        }
                    }else if (listener != null)
                        listener.onFailed();
                } else if (listener != null)
                    listener.onFailed();
            }
        }).start();
    }


}
