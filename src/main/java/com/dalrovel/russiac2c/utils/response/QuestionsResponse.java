package com.dalrovel.russiac2c.utils.response;

import java.util.List;

/**
 * Envelope whose payload is the list of questions.
 */
public class QuestionsResponse extends BaseResponse {
    public List<Question> response;
}
