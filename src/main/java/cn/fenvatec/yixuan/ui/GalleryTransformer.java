/*
 * Page transformer giving a gallery look: alpha falls from 1 at the centre to 0.5 at one page
 * away, and pages further out keep 0.5 alpha and 0.9 scale.
 */
package cn.fenvatec.yixuan.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 类似Gallery效果
 * 区别在于GalleryTransformer中的transformPage方法-动画的实现
 *
 * @see CardTransformer
 */

public class GalleryTransformer implements ViewPager.PageTransformer
{

    @Override
    public void transformPage(View page, float position)
    {
        if (position < -1 || position > 1)
        {
            page.setAlpha(0.5f);
            page.setScaleX(0.9f);
            page.setScaleY(0.9f);
        } else if (position <= 0)
        {
            page.setAlpha(0.5f + (1 + position) * 0.5f);
            // Scale drops below 1 only within 0.1 of the centre; position -0.05 gives 0.95, while
            // -0.5 is clamped to 0.9.
            float scale = Math.max(0.9f, 1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        } else
        {
            page.setAlpha(0.5f + (1 - position) * 0.5f);
            float scale = Math.max(0.9f, 1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
