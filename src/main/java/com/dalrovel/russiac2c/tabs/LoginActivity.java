/*
 * Base activity that offers a service-picker dialog and runs the matching SDK sign-in. It reports
 * the service name, the token and, for Twitter, a secret through OnGetTokenListener. For VK it
 * also stores the service's user id in serviceUserId before the callback, and clears it for the
 * other two services. A subclass therefore reads that field inside the callback.
 * checkFacebookSession is public so that other code can get an open Facebook session the same way.
 */
package com.dalrovel.russiac2c.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.facebook.Session;
import com.facebook.SessionState;
import com.vk.sdk.VKSignIn;

import net.londatiga.android.twitter.TwitterSignIn;

/**
 * Activity that signs the user in with Facebook, VK or Twitter and hands back that service's
 * token.
 */
public class LoginActivity extends FragmentActivity {

    /**
     * Called with the portal's user id once the user is signed in.
     */
    public interface OnLoginListener {
        void onLogin(int uid);
    }

    /**
     * Called with the chosen service and its token; secret is set for Twitter only.
     */
    public interface OnGetTokenListener {
        void onLogin(String service, String token, String secret);
    }

    /**
     * The VK user id of the last sign-in; null after a Facebook or Twitter sign-in.
     */
    protected String serviceUserId;

    /**
     * Lists the three services; the chosen one's sign-in reports its token to the listener.
     */
    public void showLoginDialog(final OnGetTokenListener listener) {
        // The labels follow the order the switch below expects (0 Facebook, 1 VK, 2 Twitter), so
        // reordering one means reordering the other.
        String[] services = new String[] { getString(R.string.login_facebook),
                getString(R.string.login_vk), getString(R.string.login_twitter) };
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_title)
                .setItems(services, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                loginFacebook(listener);
                                break;
                            case 1:
                                loginVK(listener);
                                break;
                            case 2:
                                loginTwitter(listener);
                                break;
                        }
                    }
                })
                .show();
    }

    private void loginFacebook(final OnGetTokenListener listener) {
        checkFacebookSession(new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // Only an open session reports a token; any other state, or an exception, is
                // dropped without calling the listener.
                if (session != null && session.isOpened()) {
                    serviceUserId = null;
                    listener.onLogin(ServiceProvider.SERVICE_FACEBOOK, session.getAccessToken(), null);
                }
            }
        });
    }

    private void loginVK(final OnGetTokenListener listener) {
        VKSignIn.signIn(this, new VKSignIn.Listener() {

            @Override
            public void onSignedIn(String token, String userId) {
                // Set before the listener runs, because the listener reads it as the VK user id.
                serviceUserId = userId;
                listener.onLogin(ServiceProvider.SERVICE_VK, token, null);
            }
        });
    }

    private void loginTwitter(final OnGetTokenListener listener) {
        TwitterSignIn.signIn(this, new TwitterSignIn.Listener() {

            @Override
            public void onSignedIn(String token, String secret) {
                // Cleared so that a VK id from an earlier sign-in is not sent with this one.
                serviceUserId = null;
                listener.onLogin(ServiceProvider.SERVICE_TWITTER, token, secret);
            }
        });
    }

    /**
     * Reuses the active Facebook session when it is open, otherwise opens one; the callback gets
     * the session either way.
     */
    public void checkFacebookSession(Session.StatusCallback callback) {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // Calls back at once with OPENED for a session that is already open, so the caller's
            // code takes the same path as after a fresh sign-in.
            callback.call(session, SessionState.OPENED, null);
        } else {
            // Passing true allows the Facebook login UI to appear when no cached session can be
            // opened.
            Session.openActiveSession(this, true, callback);
        }
    }
}
