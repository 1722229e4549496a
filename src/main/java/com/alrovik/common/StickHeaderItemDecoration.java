/*
 * onDrawOver asks a StickyHeaderInterface which header row owns the top visible item. It inflates
 * and binds a fresh copy of that header, measures it to the list width and draws it at the top.
 * While another header row crosses the drawn header's bottom edge, the copy is shifted up by the
 * overlap. Nothing is cached, so a header is inflated on every draw pass.
 */
package com.alrovik.common;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of the first visible item over the top of the list; the next header pushes it
 * up as it arrives.
 */
public class StickHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderInterface listener;

    public StickHeaderItemDecoration(StickyHeaderInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Child 0 is the topmost laid-out child; an empty list draws nothing.
        View topChild = parent.getChildAt(0);
        if (topChild == null) return;
        int topPosition = parent.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION) return;
        int headerPosition = listener.getHeaderPositionForItem(topPosition);
        // If the owning position is not a header, e.g. items before the first header, nothing is
        // drawn.
        if (!listener.isHeader(headerPosition)) return;

        // Inflated with the list as parent so the header gets layout params, which the measure
        // step below reads.
        View header = LayoutInflater.from(parent.getContext()).inflate(listener.getHeaderLayout(headerPosition), parent, false);
        listener.bindHeaderData(header, headerPosition);
        // Width is exactly the list width and height is unspecified; after padding and the
        // header's own params are applied, a wrap_content header takes its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        header.measure(ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), params.width),
                ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), params.height));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        float offset = 0;
        // The header was laid out at y = 0, so its bottom equals its height and marks where an
        // incoming header starts to push.
        int contactPoint = header.getBottom();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Looks only at the single child that straddles that edge, then stops.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) {
                int position = parent.getChildAdapterPosition(child);
                if (position != headerPosition && position != RecyclerView.NO_POSITION && listener.isHeader(position))
                    offset = child.getTop() - header.getHeight();
                break;
            }
        }
        // save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.translate(0, offset);
        header.draw(canvas);
        canvas.restore();
    }

    public interface StickyHeaderInterface {
        /**
         * Position of the header row that the item at itemPosition belongs to.
         */
        int getHeaderPositionForItem(int itemPosition);

        /**
         * Layout resource id inflated for the sticky copy of that header.
         */
        int getHeaderLayout(int headerPosition);

        /**
         * Must fill the copy the same way the real header row is bound, since the copy is what
         * shows while scrolling.
         */
        void bindHeaderData(View header, int headerPosition);

        /**
         * Called with the owning header position and with visible child positions, so it must
         * answer for any valid adapter position.
         */
        boolean isHeader(int itemPosition);
    }
}
