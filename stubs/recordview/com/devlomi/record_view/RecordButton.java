// Stand-in for RecordView (not served by any registry): the microphone button; the microphone
// can't be had here, so pressing it records nothing.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecordButton extends ImageView {

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
    }
}
