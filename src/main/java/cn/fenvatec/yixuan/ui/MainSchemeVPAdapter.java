/*
 * Feeds the home banner carousel. The constructor hands the scheme items and the pager to the
 * looping adapter base. Each page is inflated from a layout, shows the item's image through
 * ImageLoader and forwards taps on its action view to the listener passed in.
 */
package cn.fenvatec.yixuan.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.fenvatec.yixuan.R;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalritec.core.ui.LoopVPAdapter;

import java.util.List;

import unnamed.ImageLoader;
import unnamed.SchemeItem;

/**
 * 首页banner轮播adapter
 */
public class MainSchemeVPAdapter extends LoopVPAdapter<SchemeItem>
{
    public interface SchemeClickListener
    {
        void onSchemeClick(SchemeItem schemeItem);
    }

    private LayoutInflater inflater;

    private SchemeClickListener clickListener;

    public MainSchemeVPAdapter(Context context, ViewPager vp, List<SchemeItem> datas, SchemeClickListener clickListener)
    {
        // inflater and clickListener are assigned before bindData, so both are already set if that
        // call leads to instantiateItemView.
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        bindData(datas, vp);
    }

    @Override
    protected View instantiateItemView(@NonNull ViewGroup container, int position, final SchemeItem item)
    {
        View view = this.inflater.inflate(R.layout.view_main_scheme_item, container, false);
        SimpleDraweeView image = (SimpleDraweeView) view.findViewById(R.id.image);
        // The image and action views are each null-checked, so a layout without them still
        // inflates and just skips that part.
        if (image != null) ImageLoader.getInstance().display(image, item.imageUrl);
        View descAction = view.findViewById(R.id.desc_action);
        if (descAction != null)
        {
            descAction.setTag(item);
            descAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (clickListener != null)
                    {
                        // The item is read back from the tag set above; with no listener a tap
                        // does nothing.
                        SchemeItem cItem = (SchemeItem) v.getTag();
                        clickListener.onSchemeClick(cItem);
                    }
                }
            });
        }
        // Inflated with attachToRoot false, so the page is added to the container here before it
        // is returned.
        container.addView(view);
        return view;
    }
}
