/*
 * Shows a swipeable onboarding guide with one image per page. The "next" button appears only on
 * the last page, and tapping it opens the login screen or the main screen depending on the stored
 * login state. The back button is ignored, so the guide can only be left through that button.
 */
package cn.fenvatec.yixuan.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.base.SP;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalritec.core.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppNavigator;
import unnamed.AppPresenter;
import unnamed.ImageLoader;

public class GuideActivity extends BaseActivity<AppPresenter> {
    @Override
    protected int giveStatusBarColor() {
        return super.giveStatusBarColor();
    }

    @Override
    protected void fullWindow() {
        super.fullWindow();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarType(ToolbarType.HIDE);
        setContentView(R.layout.activity_guide);
        final GuidePagerAdapter adapter = new GuidePagerAdapter(getPackageName());
        ViewPager pager = findViewById(R.id.view_pager);
        if (pager != null) {
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // do nothing
                }

                @Override
                public void onPageSelected(int position) {
                    // Visibility is recomputed on every page change; with 3 pages the button is
                    // visible only at position 2 and hidden when swiping back.
                    TextView textView = findViewById(R.id.next);
                    if (textView != null) {
                        textView.setVisibility(position == adapter.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // do nothing
                }
            });
        }
        TextView textView = findViewById(R.id.next);
        if (textView != null) {
            // The button starts hidden and only a page selection reveals it, so it stays hidden on
            // the first page.
            textView.setVisibility(View.INVISIBLE);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterApp();
                }
            });
        }
    }

    private void enterApp() {
        if (!SP.getInstance().isLogin())
            AppNavigator.openLogin(this);
        else
            AppNavigator.openMain(this);
    }

    /**
     * Back is deliberately ignored so the guide cannot be dismissed from here.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Each page is a freshly inflated view that serves as its own key: instantiateItem adds the
     * view and returns it, isViewFromObject compares by identity, and destroyItem removes that
     * same view.
     */
    static class GuidePagerAdapter extends PagerAdapter {
        private List<String> imageUrls = new ArrayList<>();

        GuidePagerAdapter(String pkgName) {
            imageUrls.add("res://" + pkgName + "/2131230834");
            imageUrls.add("res://" + pkgName + "/2131230835");
            imageUrls.add("res://" + pkgName + "/2131230836");
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.view_guide_item, container, false);
            SimpleDraweeView imageView = itemView.findViewById(R.id.guide_item_pic);
            // ImageLoader loads the image for this position's URI into the page's drawee view.
            ImageLoader.getInstance().load(imageView, imageUrls.get(position));
            container.addView(itemView);
            return itemView;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
