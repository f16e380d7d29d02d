// Stand-in for the Facebook Android SDK's com.facebook.Request: each request is really sent over
// HTTP to the Graph address (system property "facebook.graph") with the session's access token.
package com.facebook;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /** Sends the requests one after another on the calling thread, calling each callback. */
    public static List<Response> executeBatchAndWait(Request... requests) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : requests) {
            Response response = request.send();
            responses.add(response);
            if (request.callback != null) {
                request.callback.onCompleted(response);
            }
        }
        return responses;
    }

    private Response send() {
        Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        if (session != null && !params.containsKey("access_token")) {
            params.putString("access_token", session.getAccessToken());
        }
        try {
            GraphCall call = GraphCall.send(graphPath, params, httpMethod.name());
            return new Response(call.body, call.errorMessage());
        } catch (IOException e) {
            return new Response(null, e.toString());
        }
    }
}
