/*
 * Response envelope whose response field holds the Location; the error field is inherited from
 * BaseResponse.
 */
package com.dalrovel.russiac2c.model;

import com.dalrovel.russiac2c.utils.response.BaseResponse;

/**
 * Envelope for the location call, with the payload under the response key.
 */
public class LastLocation extends BaseResponse {
    public Location response;
}
