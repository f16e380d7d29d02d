package com.dalrovel.russiac2c.utils.response;

import java.util.List;

/**
 * Envelope whose payload is a list of news posts.
 */
public class NewsResponse extends BaseResponse {
    public List<News> response;
}
