/*
 * Keeps a copy of the bound items and the pager whose scroll state it watches. Positions are
 * shifted by one: instantiateItem maps each page to an item, and the looper listener, attached to
 * the bound pager by bindData, moves the pager from an end page to the matching real page once
 * scrolling stops. The subclass only builds each page's view.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter that loops: it adds one extra page at each end (page 0 shows the last item,
 * page n + 1 the first), and when the pager comes to rest on one of them it jumps to the real
 * page and tells the listener.
 */
public abstract class LoopVPAdapter<T> extends PagerAdapter {
    public interface OnLoopResetCurrentItemListener {
        void onLoopReset(int position);

        void onLoopPageSelected(int position);
    }

    protected final Context context;
    private final List<T> items = new ArrayList<>();
    private ViewPager pager;
    private OnLoopResetCurrentItemListener listener;

    /**
     * Acts only when scrolling is idle, so the jump happens after the swipe ends, and only while
     * this adapter is still the pager's.
     */
    private final ViewPager.SimpleOnPageChangeListener looper = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state != ViewPager.SCROLL_STATE_IDLE || pager == null || pager.getAdapter() != LoopVPAdapter.this) return;
            int n = items.size(), current = pager.getCurrentItem();
            // With three items there are five pages: page 0 jumps to 3, page 4 jumps to 1, and
            // pages 1 to 3 give -1 and stay put.
            int real = current == 0 ? n : current == n + 1 ? 1 : -1;
            if (real < 0) return;
            // Without smooth scrolling the switch is not seen, since both pages show the same
            // item.
            pager.setCurrentItem(real, false);
            if (listener != null) listener.onLoopPageSelected(real);
        }
    };

    public LoopVPAdapter(Context context) {
        this.context = context;
    }

    public void bindData(List<T> data, ViewPager viewPager) {
        items.clear();
        if (data != null) items.addAll(data);
        // The listener moves from the old pager to the new one, so only the latest pager drives
        // the jump.
        if (pager != null) pager.removeOnPageChangeListener(looper);
        pager = viewPager;
        if (pager != null) pager.addOnPageChangeListener(looper);
        notifyDataSetChanged();
    }

    public void setOnLoopResetCurrentItemListener(OnLoopResetCurrentItemListener listener) {
        this.listener = listener;
    }

    protected abstract View instantiateItemView(@NonNull ViewGroup container, int position, T item);

    @Override
    public int getCount() {
        // No items means no pages at all, not two empty extras.
        return items.isEmpty() ? 0 : items.size() + 2;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int n = items.size();
        // Page p shows item (p - 1 + n) % n; with n = 3, page 0 shows item 2, pages 1 to 3 show
        // items 0 to 2, and page 4 shows item 0. destroyItem removes the subclass's view and
        // isViewFromObject compares against it, so the subclass must add that view to the
        // container.
        return instantiateItemView(container, position, items.get((position - 1 + n) % n));
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
