/*
 * Holds one page: an int image, a title and a subtitle.
 */
package com.alrovik.models;

public class PostcodeViewPager {
    public int image;
    public String title, subtitle;
}
