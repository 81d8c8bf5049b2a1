/*
 * Sizes itself to its first child, which it measures at exactly the given width and whose height
 * it can cap at maxHeight. A positive currentHeight adds a requested exact height, which is still
 * cut to maxHeight. The child is captured only in onFinishInflate, so only a view inflated with a
 * child does anything. onMeasure stores the child's measured bounds in childRect, and onLayout
 * places the child there.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 允许设置高度不大于某个值的View
 */
public class UIMaximumHeightView extends BaseViewGroup {
    /**
     * 最大的高度，<=0：不限制
     */
    private int maxHeight;

    /**
     * 当提供预期的高度时，使用预期高度，<=0：使用View的实际高度
     */
    private int currentHeight;

    /**
     * 内部子View对象（取第一个childView）
     */
    private View childView;

    /**
     * Filled in onMeasure, read in onLayout, and always anchored at 0,0.
     */
    private Rect childRect = new Rect();

    public UIMaximumHeightView(Context context) {
        super(context);
    }

    public UIMaximumHeightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIMaximumHeightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
    }

    /**
     * 强制设置最大的高度值
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // The new value takes effect at the next measure pass, which requestLayout schedules.
        this.requestLayout();
    }

    /**
     * 强制设置当前的高度值
     */
    public void setCurrentHeight(int currentHeight) {
        this.currentHeight = currentHeight;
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
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified height (a scrolling parent) leaves the child free; any other is its cap.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
        // With no captured child, the view just takes the sizes in the incoming specs.
        if (null != childView) {
            if (maxHeight <= 0) {
                // 不设置最大的高度值
                // 按照标准逻辑处理即可
                childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, heightMode));
            } else {
                // 设置了最大高度值
                // 可以同时设置当前高度值
                if (currentHeight > 0) {
                    // 高度测量为精确值
                    childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
                } else {
                    // 测量最大值
                    childView.measure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, heightMode));
                }
                // The second measure enforces the cap whatever the first produced. With maxHeight
                // 400, a child measuring 600 is remeasured to exactly 400, and one measuring 300
                // keeps 300. A currentHeight of 500 is also cut to 400.
                if (childView.getMeasuredHeight() > maxHeight) {
                    childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
                }
            }
            childRect.set(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            width = childRect.width();
            height = childRect.height();
        }
        // When a child exists, this view's size equals the child's measured size.
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (null != childView) {
            childView.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }
}
