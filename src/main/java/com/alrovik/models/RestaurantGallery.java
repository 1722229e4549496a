/*
 * Holds one gallery entry's path and whether it is a video.
 */
package com.alrovik.models;

public class RestaurantGallery {
    public boolean isVideo;
    public String path;

    public RestaurantGallery(boolean isVideo, String path) {
        this.isVideo = isVideo;
        this.path = path;
    }
}
