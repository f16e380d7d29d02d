/*
 * Holds a like count and an array of entries that each have a name and an id.
 */
package com.dalrovel.russiac2c.utils.response;

public class Likes {
    public int count;

    public class Data {
        public String name;
        public String id;
    }

    Data[] data;
}
