// Stand-in for the old Facebook Android SDK's com.facebook.android.AsyncFacebookRunner: each
// request runs on a new thread and is really sent over HTTP to the Graph address (system
// property "facebook.graph"); the access token is whatever the params Bundle carries.
package com.facebook.android;

import android.os.Bundle;

import com.facebook.GraphCall;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    /** Called on the request's own thread. */
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    /**
     * This field is kept but never read. In the SDK, the runner sends each request through this
     * Facebook object, which adds its own access token when its session is valid.
     */
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    GraphCall call = GraphCall.send(graphPath, parameters, httpMethod);
                    String error = call.errorMessage();
                    if (error != null) {
                        listener.onFacebookError(new FacebookError(error), state);
                    } else {
                        listener.onComplete(call.body, state);
                    }
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }).start();
    }
}
