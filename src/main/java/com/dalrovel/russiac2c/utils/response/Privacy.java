package com.dalrovel.russiac2c.utils.response;

/**
 * Wrapper holding a single privacy value string.
 */
public class Privacy {
    public String value;
}
