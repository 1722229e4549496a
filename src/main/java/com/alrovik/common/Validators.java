/*
 * Null-safe string checks that trim first, so whitespace-only input counts as empty and never as
 * an email.
 */
package com.alrovik.common;

import android.util.Patterns;

public class Validators {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmail(String s) {
        return !isNullOrEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }
}
