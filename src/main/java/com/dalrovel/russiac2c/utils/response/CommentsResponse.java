/*
 * Wraps a list of Comment objects together with the inherited status and error fields.
 */
package com.dalrovel.russiac2c.utils.response;

import java.util.List;

public class CommentsResponse extends BaseResponse {
    public List<Comment> response;
}
