/*
 * Custom view that draws a horizontal progress bar of numbered steps from a list of labels and a
 * current-step number. Height is measured from the largest label line count. Each draw splits the
 * width into equal columns, with one circle centred in each column and lines joining neighbouring
 * circles. Setting the labels triggers both a remeasure and a redraw; setting the step only
 * triggers a redraw.
 */
package com.alrovik.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alrovik.R;

import java.util.ArrayList;

/**
 * Step indicator: one numbered circle per label, joined by lines, labels (which may hold "\n")
 * below. Steps up to the current one (1-based) are drawn in the primary colour.
 */
public class IndicatorView extends View {
    /**
     * Starts empty, so the view draws nothing until setTexts is called.
     */
    private ArrayList<String> texts = new ArrayList<>();
    /**
     * 1-based: steps with index below this value are drawn as done; 0 marks none and the label
     * count marks all.
     */
    private int currentItem;
    /**
     * Converts dp to pixels for every size used below.
     */
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int doneColor, todoColor;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doneColor = ContextCompat.getColor(context, R.color.restaurant_primary);
        todoColor = ContextCompat.getColor(context, R.color.light_grey_color);
        // Sets the width of the connecting lines; circles use the default fill style, so they are
        // filled discs.
        paint.setStrokeWidth(3 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    /**
     * requestLayout is needed because the measured height depends on the most label lines.
     */
    public void setTexts(ArrayList<String> texts) {
        this.texts = texts;
        requestLayout();
        invalidate();
    }

    /**
     * Height does not depend on the step, so a redraw is enough.
     */
    public void setCurrentItem(int step) {
        currentItem = step;
        invalidate();
    }

    /**
     * At least 1, so an empty list still reserves room for one label line.
     */
    private int maxLines() {
        int lines = 1;
        for (String text : texts) lines = Math.max(lines, text.split("\n").length);
        return lines;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 36dp covers the circle plus spacing, and each label line adds 16dp; two-line labels give
        // 68dp plus padding.
        int height = (int) ((36 + 16 * maxLines()) * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = texts.size();
        if (count == 0) return;
        // Equal column width per step; for 300px with no padding and three steps, the centres are
        // at 50, 150 and 250.
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float radius = 12 * density, cy = getPaddingTop() + radius + 2 * density;
        for (int i = 0; i < count; i++) {
            float cx = getPaddingLeft() + step * (i + 0.5f);
            if (i > 0) {
                // The line leading into step i takes that step's done colour, so the line reaching
                // the last done step is coloured too.
                paint.setColor(i < currentItem ? doneColor : todoColor);
                // Runs from the right edge of the previous circle to the left edge of this one, so
                // it never overlaps a disc.
                canvas.drawLine(cx - step + radius, cy, cx - radius, cy, paint);
            }
            boolean done = i < currentItem;
            paint.setColor(done ? doneColor : todoColor);
            canvas.drawCircle(cx, cy, radius, paint);
            textPaint.setColor(done ? 0xFFFFFFFF : 0xFF616161);
            textPaint.setFakeBoldText(true);
            // Moving the baseline by half of (ascent + descent) centres the digit vertically in
            // the circle.
            canvas.drawText(String.valueOf(i + 1), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
            // Only the current step's label is bold; the step number above it is always bold.
            textPaint.setFakeBoldText(i + 1 == currentItem);
            textPaint.setColor(done ? 0xFF212121 : 0xFF9E9E9E);
            // The first label baseline sits 16dp below the circle, and each "\n"-separated line
            // goes 16dp lower, matching onMeasure.
            float y = cy + radius + 16 * density;
            for (String line : texts.get(i).split("\n")) {
                canvas.drawText(line, cx, y, textPaint);
                y += 16 * density;
            }
        }
    }
}
