/*
 * Describes an author with a name, an id and a category string.
 */
package com.dalrovel.russiac2c.utils.response;

public class From {
    public String name;
    public String id;
    public String category;
}
