/*
 * Base for Facebook request listeners that turns the three I/O-related failure callbacks into
 * onFacebookError calls. Each exception is logged, and its message is wrapped in a FacebookError.
 * The state object is passed through unchanged, and subclasses still supply the remaining
 * callbacks, onFacebookError among them.
 */
package com.dalrovel.russiac2c.utils;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebook request listener whose I/O failures are logged and passed on to onFacebookError, so a
 * subclass handles every failure in one place.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
    private static final String TAG = "BaseRequestListener";

    @Override
    public void onIOException(IOException e, Object state) {
        Log.e(TAG, "Facebook request failed", e);
        // Only the message is carried on; the exception's type and stack trace reach only the log.
        onFacebookError(new FacebookError(e.getMessage()), state);
    }

    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.e(TAG, "Facebook resource not found", e);
        onFacebookError(new FacebookError(e.getMessage()), state);
    }

    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.e(TAG, "Facebook URL is not valid", e);
        onFacebookError(new FacebookError(e.getMessage()), state);
    }
}
