/*
 * Page transformer that tilts pages leaving to the left and stacks pages on the right beneath the
 * current one as smaller, lower cards.
 */
package cn.fenvatec.yixuan.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 卡片变换
 * 区别在于CardTransformer中的transformPage方法-动画的实现
 *
 * @see GalleryTransformer
 */

public class CardTransformer implements ViewPager.PageTransformer
{
    private int cardOffset = 60;

    @Override
    public void transformPage(View view, float v)
    {
        if (v <= 0)
        {
            view.setRotation(45 * v);
            view.setTranslationX((view.getWidth() / 2) * v);
            // Undoes the stacking a page got while it was on the right.
            view.setScaleX(1);
            view.setScaleY(1);
            view.setTranslationY(0);
        } else
        {
            view.setTranslationX(-v * view.getWidth());
            // For a width of 600 at v = 1 this gives (600 - 60) / 600 = 0.9 and a 60 px downward
            // shift, so each page further right sits smaller and lower.
            float scale = (view.getWidth() - cardOffset * v) / view.getWidth();
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationY(cardOffset * v);
        }
    }
}
