// Stand-in for the Facebook Android SDK's com.facebook.SessionState.
package com.facebook;

/**
 * Only OPENED and CLOSED exist here; the SDK enum also has states such as OPENING and
 * CLOSED_LOGIN_FAILED.
 */
public enum SessionState {
    OPENED,
    CLOSED
}
