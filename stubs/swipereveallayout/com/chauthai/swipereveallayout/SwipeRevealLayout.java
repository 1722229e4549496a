// Stand-in for SwipeRevealLayout (not served by any registry): the first child is the action
// behind, the second the main view; a horizontal drag of the main view uncovers the first child.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private final int touchSlop;
    private float downX, startX;
    private boolean dragging;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void close(boolean animation) {
        if (getChildCount() < 2) return;
        if (animation) getChildAt(1).animate().translationX(0);
        else getChildAt(1).setTranslationX(0);
    }

    /** Translation of the main view that shows the whole first child (to the left when it sits right). */
    private float openX() {
        View behind = getChildAt(0);
        return behind.getLeft() > 0 ? -behind.getWidth() : behind.getWidth();
    }

    private void start(MotionEvent event) {
        downX = event.getX();
        startX = getChildAt(1).getTranslationX();
        dragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) start(event);
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) return super.onTouchEvent(event);
        View main = getChildAt(1);
        float open = openX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = startX + event.getX() - downX;
                main.setTranslationX(open < 0 ? Math.max(open, Math.min(0, x)) : Math.min(open, Math.max(0, x)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                main.animate().translationX(Math.abs(main.getTranslationX()) > Math.abs(open) / 2 ? open : 0);
                dragging = false;
                break;
        }
        return true;
    }
}
