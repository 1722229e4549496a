/*
 * Rewrites an EditText's content after each edit so it stays a plain decimal amount. It re-enters
 * itself through its own replace call and guards against that with a flag.
 */
package com.alrovik.interfaces;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an amount field a plain Float.parseFloat-able number: digits and one "." (a "," becomes
 * "."), at most 2 decimals, e.g. "12,345" becomes "12.34" and ".5" becomes "0.5".
 */
public class MoneyTextWatcher implements TextWatcher {
    private final EditText editText;
    /**
     * s.replace below fires afterTextChanged again at once; this flag makes that nested call
     * return, preventing endless recursion.
     */
    private boolean editing;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) return;
        // Drops every character except digits and dots, so "-" and letters vanish, for example
        // "a1b" becomes "1".
        String text = s.toString().replace(',', '.').replaceAll("[^0-9.]", "");
        int dot = text.indexOf('.');
        if (dot >= 0) {
            // Dots after the first are removed, so "1.2.3" becomes "1.23".
            String decimals = text.substring(dot + 1).replace(".", "");
            text = (dot == 0 ? "0" : text.substring(0, dot)) + "." + decimals.substring(0, Math.min(2, decimals.length()));
        }
        // Rewrites only when the cleaned text differs, so ordinary typing keeps its cursor; an
        // empty field stays empty.
        if (!text.equals(s.toString())) {
            editing = true;
            s.replace(0, s.length(), text);
            // After a rewrite the cursor goes to the end, since the old position may no longer
            // exist.
            editText.setSelection(s.length());
            editing = false;
        }
    }
}
