/*
 * Holds an array of comment entries, each with an author, text, creation time, like count and
 * flags for liking and removal.
 */
package com.dalrovel.russiac2c.utils.response;

public class Comments {
    public class Data {
        public From from;
        public String created_time;
        public String message;
        public int like_count;
        public boolean user_likes;
        public String id;
        public boolean can_remove;
    }

    Data[] data;
}
