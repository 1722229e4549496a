/*
 * Promotion image record holding a URL, an image name and a base path as separate strings.
 */
package com.alrovik.models;

public class Promotion {
    public int id;
    public int restaurant_id;
    public String promo_image_url;
    public String promo_image;
    public String base_path;
}
