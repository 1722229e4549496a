/*
 * Banner record with restaurant id, link and image, all strings.
 */
package com.alrovik.models;

public class Banner {
    public String restaurant_id, banner_link, banner_image;
}
