/*
 * Wraps its first child and limits its width to maxWidth. FrameLayout first measures all children
 * normally. If maxWidth is positive, the first child is then measured again, at most at the given
 * width, and forced to exactly maxWidth if it is still wider. The view takes the child's measured
 * size, and onLayout places only that child, at the top-left.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 允许设置宽度不大于某个值的View
 */
public class UIMaximumWidthView extends FrameLayout {
    /**
     * 最大的宽度
     * <=0：无限大
     */
    private int maxWidth;

    /**
     * 内部子View对象（取第一个childView）
     */
    private View childView;

    /**
     * Set in onMeasure from the child's measured size and used unchanged in onLayout.
     */
    private Rect childRect = new Rect();

    public UIMaximumWidthView(Context context) {
        super(context);
    }

    public UIMaximumWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIMaximumWidthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 强制设置最大宽度值
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        this.requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (this.getChildCount() > 0) {
            childView = this.getChildAt(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (null != childView) {
            if (height <= 0) {
                // 未知高度
                // 假设高度为一个很大的值
                height = 5000;
            }
            // With maxWidth at 0 or less, the child keeps the measurement FrameLayout gave it in
            // super.onMeasure.
            if (maxWidth > 0) {
                // 设置了最大宽度限制
                // 测量最大值
                childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height * 10, MeasureSpec.AT_MOST));
                // Example: with width 1080 and maxWidth 600, a child measuring 900 is remeasured
                // to exactly 600, while one measuring 400 keeps 400.
                if (childView.getMeasuredWidth() > maxWidth) {
                    childView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height * 10, MeasureSpec.AT_MOST));
                }
            }
            childRect.set(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            width = childRect.width();
            height = childRect.height();
        }
        // This view shrinks to its child's size instead of filling the spec.
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (null != childView) {
            childView.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }
}
