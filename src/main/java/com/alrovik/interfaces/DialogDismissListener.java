/*
 * Callback run when a dialog is dismissed, receiving one object from it.
 */
package com.alrovik.interfaces;

public interface DialogDismissListener {
    void onDialogDismiss(Object object);
}
