/*
 * Mutable holder that YoutubeUploader reads: the Uri names the content streamed through the
 * ContentResolver, and the title and description become query parameters, with null sent as an
 * empty value.
 */
package com.dalrovel.russiac2c.utils.youtube;

import android.net.Uri;

/**
 * What to upload: the video file and its title and description.
 */
public class YoutubeUploadRequest {
    private Uri uri;
    private String title;
    private String description;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
