package com.dalrovel.russiac2c.utils.response;

import java.io.Serializable;

/**
 * Serializable question with its author, text, date and answer.
 */
public class Question implements Serializable {
    public int id;
    public User user;
    public String text;
    public int date;
    public Answer answer;
}
