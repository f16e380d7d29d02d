/*
 * Wraps a single like value in the response, next to the inherited status and error.
 */
package com.dalrovel.russiac2c.utils.response;

public class LikeResponse extends BaseResponse {

    public LikeResp response;

    public class LikeResp {
        public int like;
    }

}
