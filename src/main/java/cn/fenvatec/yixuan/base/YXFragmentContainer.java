/*
 * Activity that hosts a fragment under a white, centred toolbar title with a white back icon.
 * setTitle stores the text and redraws it, and updateTitle left-pads long titles while the close
 * button is visible so the centred text is pushed right of it.
 */
package cn.fenvatec.yixuan.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import cn.fenvatec.yixuan.R;

import java.util.Locale;

public class YXFragmentContainer extends YXBaseActivity {
    private String title = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showToolbarNavigationIcon() {
        super.showToolbarNavigationIcon();
        Toolbar toolbar = getToolbar();
        if (null != toolbar) {
            toolbar.setNavigationIcon(R.drawable.ic_fanhui_w);
        }
    }

    public void updateTitle() {
        // An empty or null title leaves the toolbar unchanged.
        if (TextUtils.isEmpty(title)) return;
        String padding = getTitlePadding(title);
        String t = TextUtils.isEmpty(padding) ? title : String.format(Locale.CHINESE, "%s%s", padding, title);
        setToolbarCenterTitle(t, Color.WHITE, Gravity.CENTER);
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    /**
     * A title longer than eight characters gets twelve spaces, but only while close_action is
     * visible; a title of exactly 8 characters gets none.
     */
    public String getTitlePadding(String title) {
        if (TextUtils.isEmpty(title)) return "";
        if (title.length() <= 8) return "";
        View close = findViewById(R.id.close_action);
        if (null != close && close.getVisibility() == View.VISIBLE) {
            return "            ";
        }
        return "";
    }
}
