// Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook: holds the app id.
package com.facebook.android;

public class Facebook {

    /**
     * The app id is only stored; the SDK class also keeps the access token and its expiry, and it
     * sends requests itself.
     */
    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }
}
