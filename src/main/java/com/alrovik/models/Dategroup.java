/*
 * Holds one title string, set in the constructor.
 */
package com.alrovik.models;

public class Dategroup {
    public String title;

    public Dategroup(String title) {
        this.title = title;
    }
}
