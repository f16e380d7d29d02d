/*
 * Holds one comment's id, author, message and date string, with a fixed serialVersionUID.
 */
package com.dalrovel.russiac2c.utils.response;

import java.io.Serializable;

public class Comment implements Serializable {
    private static final long serialVersionUID = -9045981143370112739L;
    public String comment_id;
    public User user;
    public String message;
    public String date;
}
