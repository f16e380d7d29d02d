package com.dalrovel.russiac2c.utils.response;

/**
 * Reply to posting news, where the payload is a single News item.
 */
public class SendNewsResponse extends BaseResponse {
    public News response;
}
