/*
 * Plain holder for two public strings, gallery and video, with no behaviour.
 */
package com.alrovik.models;

public class ButtonStates {
    public String gallery, video;
}
