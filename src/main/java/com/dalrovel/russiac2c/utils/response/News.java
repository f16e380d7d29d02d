/*
 * Models one news post with its text, media links, like and comment counts, comment list and an
 * optional attachment tree of media, photos and sized images. isImage and isVideo test whether the
 * links are non-empty. getImage picks a thumbnail from the plain links and the attachment, and
 * getBestImage picks the widest attached image it can find.
 */
package com.dalrovel.russiac2c.utils.response;

import java.io.Serializable;
import java.util.List;

public class News implements Serializable {
    private static final long serialVersionUID = -2393183278880639918L;

    public int post_id;
    public int date;
    public String title;
    public String image;
    public String image_small;
    public float image_aspect;
    public int like;
    public String text;
    public String video;
    public String video_image;
    public String facebook_id;
    public int likes_count;
    public int comment_count;
    public String lang;
    public List<Comment> comment;

    public Attachment attachment;

    public static class Attachment implements Serializable {
        public List<Media> media;
    }

    public static class Media implements Serializable {
        public Photo photo;
        public String src;
    }

    public static class Photo implements Serializable {
        public List<Image> images;
    }

    public static class Image implements Serializable {
        public int height;
        public String src;
        public int width;
    }

    public boolean isImage() {
        return this.image != null && !this.image.equals("");
    }

    public boolean isVideo() {
        return this.video != null && !this.video.equals("");
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Each source overrides the one before it: first image_small, then the first attachment
     * media's src, then video_image if a video link is present. For example, a post with both
     * attached media and a video returns video_image.
     */
    public String getImage() {
        String url = image_small;
        if (attachment != null && attachment.media != null && attachment.media.size() != 0) {
            Media m = attachment.media.get(0);
            url = m.src;
        }
        if (isVideo()) url = video_image;
        return url;
    }

    /**
     * Starts from the full-size image, replaces it with the first media's src, then with the src
     * of that media's widest photo image. Unlike getImage, a video link plays no part here.
     */
    public String getBestImage() {
        String url = image;
        if (attachment != null && attachment.media != null && attachment.media.size() != 0) {
            Media m = attachment.media.get(0);
            url = m.src;
            if (m.photo != null && m.photo.images != null && m.photo.images.size() != 0) {
                // w starts at 0, so an image with width 0 or less never wins, and on equal widths
                // the first one stays because the test is strictly greater. With widths 320, 640
                // and 480, the 640 entry's src is returned.
                int w = 0;
                for (Image ph : m.photo.images) {
                    if (ph.width > w) {
                        w = ph.width;
                        url = ph.src;
                    }
                }
            }
        }
        return url;
    }
}
