/*
 * Callback with no arguments, run when the profile changes.
 */
package com.alrovik.interfaces;

public interface ProfileChangeListener {
    void onChange();
}
