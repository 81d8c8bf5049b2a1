/*
 * Draws a row of count dots, with the dot at index current drawn in currentPaint and at full
 * radius. The view sizes itself from count and the dot radius alone, ignoring the parent's specs.
 * setCount triggers a new layout because the width depends on count. setCurrent and setPointColor
 * only trigger a redraw.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import unnamed.R;

/**
 * 一排点（下标选中指示器）
 */
public class UIPointsBar extends BaseViewGroup {
    private Paint normalPaint, currentPaint;
    private float radius;
    /**
     * An int, so strokeWidth / 2 in onDraw is integer division: a width of 3 shrinks the other
     * dots' radius by 1.
     */
    private int strokeWidth;
    private float centerY;
    private int pointHeight, pointsWidth;
    private int count;
    private int current;

    public UIPointsBar(Context context) {
        super(context);
    }

    public UIPointsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIPointsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        int colorAccent = this.getResources().getColor(R.color.colorAccent);
        radius = dp2px(2.5f);
        strokeWidth = dp2px(1.0f);
        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setStrokeWidth(strokeWidth);
        normalPaint.setColor(colorAccent);
        currentPaint = new Paint();
        currentPaint.setAntiAlias(true);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(colorAccent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot is 2r wide with 1.5r gaps. With r = 5 and count 3, this gives 30 + 15 = 45 px
        // wide and 10 px high. A count of 1 or less gives width 0, so a single dot is not shown.
        pointsWidth = (count > 1) ? (int) (radius * 2 * count + radius * 1.5f * (count - 1)) : 0;
        pointHeight = (int) (radius * 2);
        centerY = pointHeight / 2;
        this.setMeasuredDimension(pointsWidth, pointHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int save = canvas.save();
        float allWidth = radius * 2 * count + radius * 1.5f * (count - 1);
        // This centers the dots in the measured width; pointsWidth is truncated to an int, so the
        // offset is at most a fraction of a pixel. With the numbers above, the centers are at 5,
        // 22.5 and 40, one diameter plus one gap (3.5r) apart.
        float startX = (pointsWidth - allWidth) / 2.0f + radius;
        float cX;
        for (int i = 0; i < count; i++) {
            cX = startX + i * (radius * 3.5f);
            canvas.drawCircle(cX, centerY,
                    (i == current) ? radius : (radius - strokeWidth / 2),
                    (i == current) ? currentPaint : normalPaint);
        }
        canvas.restoreToCount(save);
    }

    public void setCount(int count) {
        this.count = count;
        this.requestLayout();
    }

    public void setCurrent(int current) {
        // The index is clamped to 0..count-1. The checks after this step cover count 0: a request
        // of 2 first becomes -1, then 0. setCount does not re-clamp an index that was already
        // stored.
        if (current < 0) {
            this.current = 0;
        } else if (current >= count) {
            this.current = count - 1;
        } else {
            this.current = current;
        }
        if (this.current >= count) {
            this.current = count - 1;
        }
        if (this.current < 0) {
            this.current = 0;
        }
        // postInvalidate schedules the redraw on the UI thread, so this may be called from other
        // threads.
        this.postInvalidate();
    }

    public void setPointColor(int normalColor, int currentColor) {
        normalPaint.setColor(normalColor);
        currentPaint.setColor(currentColor);
        this.postInvalidate();
    }
}
