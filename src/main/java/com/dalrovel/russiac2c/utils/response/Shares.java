package com.dalrovel.russiac2c.utils.response;

/**
 * Share summary that holds only the count.
 */
public class Shares {
    public int count;
}
