// Stand-in for Twitter sign-in (the londatiga Twitter helper): no network and no login screen; it
// hands back the token and secret from the "twitter.token" and "twitter.secret" system properties.
package net.londatiga.android.twitter;

import android.app.Activity;

public final class TwitterSignIn {

    public interface Listener {
        void onSignedIn(String token, String secret);
    }

    private TwitterSignIn() {
    }

    /** Calls back at once, on the calling thread. */
    public static void signIn(Activity activity, Listener listener) {
        listener.onSignedIn(System.getProperty("twitter.token", "twitter-token"),
                System.getProperty("twitter.secret", "twitter-secret"));
    }
}
