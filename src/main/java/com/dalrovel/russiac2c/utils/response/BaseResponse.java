/*
 * Carries a status code and an optional error message, shared by the response types that extend
 * it.
 */
package com.dalrovel.russiac2c.utils.response;

public class BaseResponse {
    public int status;
    public Error error;

    public class Error {
        public String message;
    }
}
