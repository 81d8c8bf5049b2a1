/*
 * Stacks a ViewPager and a UIPointsBar in a frame, with the bar centered near the bottom.
 * setBannerItems replaces the pager's adapter with one page per banner and sets the bar's count,
 * and the page-change listener moves the bar's current point to the selected page. When a ratio
 * above zero is set, onMeasure forces the height from the width.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import unnamed.BannerClickListener;
import unnamed.BannerData;
import unnamed.ImageLoader;

/**
 * A carousel of banner images at a given height-to-width ratio, with a row of points; a tap on a
 * banner goes to the click listener.
 */
public class UIBannerLayout extends FrameLayout {
    private final ViewPager pager;
    private final UIPointsBar points;
    /**
     * Height divided by width; zero, the default, leaves the height to the parent.
     */
    private float ratio;
    private BannerClickListener listener;
    private BannerData[] items = new BannerData[0];

    public UIBannerLayout(Context context) {
        super(context);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        points = new UIPointsBar(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Eight dp above the bottom edge, converted through the bar's own dp2px.
        lp.bottomMargin = points.dp2px(8);
        addView(points, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter does not loop, so the page position is the banner index the bar
                // highlights.
                points.setCurrent(position);
            }
        });
    }

    public void setGivenRatio(float ratio) {
        this.ratio = ratio;
        // Asks for a new measure pass so the new ratio takes effect.
        requestLayout();
    }

    public void setPointColor(int normalColor, int currentColor) {
        points.setPointColor(normalColor, currentColor);
    }

    public void setOnBannerItemClickListener(BannerClickListener listener) {
        this.listener = listener;
    }

    public void setBannerItems(BannerData[] banners) {
        // Null becomes an empty array, giving no pages and a point count of zero.
        items = banners == null ? new BannerData[0] : banners;
        points.setCount(items.length);
        // A new adapter on each call makes the pager drop its old pages and build the new ones.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page keeps its own banner for the click, and the listener is read at tap
                // time, so a listener set later still applies.
                final BannerData data = items[position];
                SimpleDraweeView image = new SimpleDraweeView(container.getContext());
                ImageLoader.getInstance().display(image, data.getImg());
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onBannerClick(data);
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            // With a width of 1080 and a ratio of 0.5, the height becomes exactly 540; the product
            // is truncated toward zero.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
