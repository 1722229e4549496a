/*
 * Reformats the card field after every edit and copies the result into a preview label. The
 * editing flag exists because rewriting the Editable fires afterTextChanged again inside the first
 * call.
 */
package com.alrovik.common.ccwatchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Groups the card number in blocks of 4 digits ("4242 4242 4242 4242") and mirrors the number into
 * the card preview (its own text again when empty).
 */
public class OtherCardTextWatcher implements TextWatcher {
    private final TextView preview;
    /**
     * Captured once in the constructor, so the watcher must be created while the preview still
     * shows its placeholder text.
     */
    private final CharSequence emptyPreview;
    private boolean editing;

    public OtherCardTextWatcher(CreditCardEditText editText, TextView preview) {
        this.preview = preview;
        this.emptyPreview = preview.getText();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The nested call caused by s.replace below returns here, so formatting runs once per user
        // edit.
        if (editing) return;
        editing = true;
        // All non-digits are removed, including the spaces added earlier, so each pass starts
        // again from raw digits; for example "4242424242" becomes "4242 4242 42".
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) grouped.append(' ');
            grouped.append(digits.charAt(i));
        }
        String formatted = grouped.toString();
        // The text is replaced only when it differs, so an already grouped number causes no extra
        // edit.
        if (!formatted.equals(s.toString())) s.replace(0, s.length(), formatted);
        preview.setText(formatted.isEmpty() ? emptyPreview : formatted);
        editing = false;
    }
}
