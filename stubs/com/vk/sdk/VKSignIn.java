// Stand-in for VK sign-in (the VK Android SDK): no network and no login screen; it hands back the
// token and user id from the "vk.token" and "vk.user_id" system properties.
package com.vk.sdk;

import android.app.Activity;

public final class VKSignIn {

    public interface Listener {
        void onSignedIn(String token, String userId);
    }

    private VKSignIn() {
    }

    /** Calls back at once, on the calling thread. */
    public static void signIn(Activity activity, Listener listener) {
        listener.onSignedIn(System.getProperty("vk.token", "vk-token"),
                System.getProperty("vk.user_id", "1"));
    }
}
