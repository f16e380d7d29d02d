// Stand-in for the Facebook Android SDK's com.facebook.Session: sign-in opens a session at once
// with the token from the "facebook.token" system property; there is no network and no login UI.
package com.facebook;

import android.app.Activity;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final String accessToken;
    private SessionState state;

    private Session(String accessToken, SessionState state) {
        this.accessToken = accessToken;
        this.state = state;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /** As in the SDK; null forgets the session, so the next sign-in opens a new one. */
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens a session with the configured token, makes it the active one and calls the callback
     * with OPENED on the calling thread.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        // The activity and allowLoginUI are ignored here, so a session always opens; in the SDK,
        // with allowLoginUI false a session opens only from a cached token, and otherwise the call
        // returns null.
        Session session = new Session(System.getProperty("facebook.token", "facebook-token"),
                SessionState.OPENED);
        activeSession = session;
        if (callback != null) {
            callback.call(session, session.state, null);
        }
        return session;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }
}
