/*
 * Wraps the signed-in user's profile together with the inherited status and error fields.
 */
package com.dalrovel.russiac2c.utils.response;

public class LoginResponse extends BaseResponse {
    public MyUser response;
}
