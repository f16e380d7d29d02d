/*
 * Holds a user's name, avatar link and id; isAvatar reports whether the avatar link is non-empty.
 */
package com.dalrovel.russiac2c.utils.response;

import java.io.Serializable;

public class User implements Serializable {
    public String user_name;
    public String user_avatar;
    public int uid;

    public boolean isAvatar() {
        return this.user_avatar != null && !this.user_avatar.equals("");
    }
}
