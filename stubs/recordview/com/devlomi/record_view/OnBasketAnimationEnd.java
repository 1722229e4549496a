// Stand-in for RecordView (not served by any registry): end of the discard animation.
package com.devlomi.record_view;

public interface OnBasketAnimationEnd {
    void onAnimationEnd();
}
