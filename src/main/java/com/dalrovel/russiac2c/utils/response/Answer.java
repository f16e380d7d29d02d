/*
 * Holds one answer's text, timestamp, media links and author. isImage and isVideo report whether
 * those links are non-empty. getImage returns video_image when a video link is present and
 * image_small otherwise.
 */
package com.dalrovel.russiac2c.utils.response;

import java.io.Serializable;

public class Answer implements Serializable {
    public String text;
    public int date;
    public String image_small;
    public String image;
    public float image_aspect;
    public String video;
    public String video_image;
    public User user;

    public boolean isImage() {
        return this.image != null && !this.image.equals("");
    }

    public boolean isVideo() {
        return this.video != null && !this.video.equals("");
    }

    public String getImage() {
        String url = image_small;
        if (isVideo()) url = video_image;
        return url;
    }
}
