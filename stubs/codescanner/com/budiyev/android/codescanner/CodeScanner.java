// Stand-in for Code Scanner (not served by any registry). The camera can't be had here, so the
// preview never starts and no code is ever decoded: the DecodeCallback is never called.
package com.budiyev.android.codescanner;

import android.content.Context;

public class CodeScanner {

    public CodeScanner(Context context, CodeScannerView scannerView) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
    }

    public void startPreview() {
    }

    public void releaseResources() {
    }
}
