/*
 * The callback takes no arguments, so the implementer reads the typed text itself.
 */
package com.dalrovel.russiac2c.interfaces;

/**
 * Sends the comment typed for a news item.
 */
public interface OnSendCommentListener {
    void sendComment();
}
