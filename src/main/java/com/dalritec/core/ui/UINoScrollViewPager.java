/*
 * Turns off user swiping on a ViewPager, so pages change only from code.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that only changes page through setCurrentItem (tabs), never by swiping.
 */
public class UINoScrollViewPager extends ViewPager {
    public UINoScrollViewPager(Context context) {
        super(context);
    }

    public UINoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves touches to the page's children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not handling touches means the pager never starts a drag.
        return false;
    }
}
