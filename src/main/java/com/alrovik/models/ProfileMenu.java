/*
 * Holds a profile menu row's title and its int icon.
 */
package com.alrovik.models;

public class ProfileMenu {
    public String title;
    public int icon;

    public ProfileMenu(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }
}
