// Stand-in for the Facebook Android SDK's com.facebook.Response: the body text of one Graph call
// and its error, if any (callers only log it through toString()).
package com.facebook;

public class Response {

    private final String body;
    private final String error;

    Response(String body, String error) {
        this.body = body;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: body=" + body + ", error=" + error + "}";
    }
}
