/*
 * Plain holder for a video's title, description, download URL and picture URL, each null until
 * set. Being Serializable lets it travel in a fragment's argument Bundle, as the video dialog
 * reads it under "video".
 */
package com.download.tdownloader.model;

import java.io.Serializable;

public class Video implements Serializable {
    private String title, description, url, image_url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
