// Stand-in for RecordView (not served by any registry): a plain RelativeLayout holding what the
// layout puts in it (the app's basket_img). The microphone can't be had here, so no recording
// starts and the listeners are never called.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RecordView extends RelativeLayout {

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd listener) {
    }
}
