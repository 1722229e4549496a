package com.alrovik.common.ccwatchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Groups the card number in blocks of 4 digits ("4242 4242 4242 4242"), keeps the cursor after the
 * same digit, and mirrors the number into the card preview (its own text again when empty).
 */
public class OtherCardTextWatcher implements TextWatcher {
    private final CreditCardEditText editText;
    private final TextView preview;
    private final CharSequence emptyPreview;
    private boolean editing;

    public OtherCardTextWatcher(CreditCardEditText editText, TextView preview) {
        this.editText = editText;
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
        if (editing) return;
        editing = true;
        int cursor = editText.getSelectionEnd();
        if (cursor < 0 || cursor > s.length()) cursor = s.length();
        int digitsBefore = s.subSequence(0, cursor).toString().replaceAll("\\D", "").length();
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() > 16) digits = digits.substring(0, 16);
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) grouped.append(' ');
            grouped.append(digits.charAt(i));
        }
        String formatted = grouped.toString();
        if (!formatted.equals(s.toString())) s.replace(0, s.length(), formatted);
        digitsBefore = Math.min(digitsBefore, digits.length());
        editText.setSelection(Math.min(s.length(), digitsBefore + (digitsBefore > 0 ? (digitsBefore - 1) / 4 : 0)));
        preview.setText(formatted.isEmpty() ? emptyPreview : formatted);
        editing = false;
    }
}
