/*
 * Builds a vertical block holding a content TextView, limited to showLines lines, and an action
 * TextView under it that expands or collapses the text. The constructors read the attributes
 * first, because initView uses the colors, sizes and strings they fill in. The show or hide
 * decision for the button is made in setText, which waits for a pre-draw pass to learn the real
 * line count. Clicks toggle max lines and the button label, store the new state in expanded, and
 * report it to an optional ExpandStatusListener.
 */
package com.dalritec.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.R;

/**
 * 自定义可展开TextView
 * <p>
 * Usage:
 * XML中可指定属性
 * <pre class="prettyprint">
 * app:text="content"
 * app:showLines="3"
 * app:actionExpandText="展开全部"
 * app:actionRetractText="收起"
 * app:contentColor="内容文字颜色"
 * app:actionColor="按钮文字颜色"
 * app:contentSize="20sp"
 * app:actionSize="20sp"
 * app:hasRetract="true"
 * app:actionExpandImage="@drawable/...."
 * app:actionImage="@drawable/...."
 * </pre>
 * </p>
 */
public class UIExpandTextView extends LinearLayout {
    /**
     * Both views come from R.layout.view_expand_textview and are looked up by id in initView.
     */
    private TextView contentText;
    private TextView actionText;
    private String content;
    /**
     * A value of 0 or less means no line limit and no action button.
     */
    private int showLines;
    private String expandText;
    private String retractText;
    private int contentColor;
    private int actionColor;
    /**
     * Both sizes are pixel values, applied with COMPLEX_UNIT_PX; the defaults are 30 and 20 px.
     */
    private int contentSize;
    private int actionSize;
    private boolean hasRetract;
    private Drawable expandImage;
    private Drawable retractImage;
    /**
     * 是否展开：展开、收起
     */
    private boolean expanded;
    /**
     * Optional; it is called only after a click, not after setText or setExpand.
     */
    private ExpandStatusListener statusListener;

    public UIExpandTextView(Context context) {
        super(context);
        this.initAttributes(null);
        this.initView();
    }

    public UIExpandTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initAttributes(attrs);
        this.initView();
    }

    public UIExpandTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initAttributes(attrs);
        this.initView();
    }

    /**
     * Reads the XML attributes, then fills defaults for empty strings and missing drawables, so
     * these are never null afterwards. With no AttributeSet, every attribute takes its default.
     */
    private void initAttributes(AttributeSet attrs) {
        // A null AttributeSet gives every attribute its default.
        Context context = this.getContext();
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.UIExpandTextView, 0, 0);
        try {
            content = a.getString(R.styleable.UIExpandTextView_text);
            showLines = a.getInt(R.styleable.UIExpandTextView_showLines, 3);
            expandText = a.getString(R.styleable.UIExpandTextView_actionExpandText);
            retractText = a.getString(R.styleable.UIExpandTextView_actionRetractText);
            contentColor = a.getColor(R.styleable.UIExpandTextView_contentColor, 0xff333333);
            actionColor = a.getColor(R.styleable.UIExpandTextView_actionColor, 0xff43adc8);
            contentSize = a.getDimensionPixelSize(R.styleable.UIExpandTextView_contentSize, 30);
            actionSize = a.getDimensionPixelSize(R.styleable.UIExpandTextView_actionSize, 20);
            hasRetract = a.getBoolean(R.styleable.UIExpandTextView_hasRetract, true);
            expandImage = a.getDrawable(R.styleable.UIExpandTextView_actionExpandImage);
            retractImage = a.getDrawable(R.styleable.UIExpandTextView_actionImage);
        } finally {
            a.recycle();
        }
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        if (TextUtils.isEmpty(expandText)) {
            expandText = "展开全部";
        }
        if (TextUtils.isEmpty(retractText)) {
            retractText = "收起";
        }
        if (null == expandImage) {
            expandImage = this.getResources().getDrawable(R.drawable.expand_all);
        }
        expandImage.setBounds(0, 0, expandImage.getIntrinsicWidth(),
                expandImage.getIntrinsicHeight());
        if (null == retractImage) {
            retractImage = this.getResources().getDrawable(R.drawable.retract_all);
        }
        retractImage.setBounds(0, 0, retractImage.getIntrinsicWidth(),
                retractImage.getIntrinsicHeight());
    }

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(this.getContext()).inflate(R.layout.view_expand_textview, this);
        contentText = (TextView) findViewById(R.id.content_text);
        contentText.setTextColor(contentColor);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        // With showLines at 0 or less, maxLines is left at the TextView's own setting.
        if (showLines > 0) {
            contentText.setMaxLines(showLines);
        }
        actionText = (TextView) findViewById(R.id.content_action);
        actionText.setTextColor(actionColor);
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionSize);
        actionText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click direction comes from the button's label, not from expanded: if the
                // label is the expand text, this click expands, and any other label collapses.
                String text = actionText.getText().toString().trim();
                if (expandText.equals(text)) {
                    contentText.setMaxLines(Integer.MAX_VALUE);
                    if (hasRetract) {
                        actionText.setText(retractText);
                        actionText.setCompoundDrawables(null, null, retractImage, null);
                        actionText.setVisibility(VISIBLE);
                    } else {
                        // Without a retract action, the button is hidden once the text is
                        // expanded, so the text stays open until setText runs again with expanded
                        // false.
                        actionText.setVisibility(GONE);
                    }
                    setExpand(true);
                } else {
                    contentText.setMaxLines(showLines);
                    actionText.setText(expandText);
                    actionText.setCompoundDrawables(null, null, expandImage, null);
                    actionText.setVisibility(VISIBLE);
                    setExpand(false);
                }
                // The listener receives the state that was just stored, so it sees true after an
                // expand click.
                if (null != statusListener) {
                    statusListener.onExpandStatusChanged(isExpand());
                }
            }
        });
        // The icon chosen below matches expanded, which still holds its default false during
        // construction, so the expand icon is set.
        this.setText(content);
        if (expanded) {
            actionText.setCompoundDrawables(null, null, retractImage, null);
        } else {
            actionText.setCompoundDrawables(null, null, expandImage, null);
        }
    }

    /**
     * 设置文本内容
     */
    public void setText(CharSequence text) {
        // getLineCount is only reliable after layout, so the check runs just before the next draw.
        // The listener removes itself, so each setText call acts once on the text it set.
        contentText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                contentText.getViewTreeObserver().
                        removeOnPreDrawListener(this);
                int lineCount = contentText.getLineCount();
                // The button is shown only when the text needs more than showLines lines. For
                // example, with showLines 3, five lines show it and three lines hide it; with 0 or
                // less the text is unlimited and has no button.
                if (showLines > 0 && lineCount > showLines) {
                    // The stored expanded flag picks the layout here. This is how an earlier
                    // setExpand call takes effect when the text is replaced.
                    if (expanded) {
                        contentText.setMaxLines(Integer.MAX_VALUE);
                        if (hasRetract) {
                            actionText.setText(retractText);
                            actionText.setCompoundDrawables(null, null, retractImage, null);
                            actionText.setVisibility(VISIBLE);
                        } else {
                            actionText.setVisibility(GONE);
                        }
                    } else {
                        contentText.setMaxLines(showLines);
                        actionText.setText(expandText);
                        actionText.setCompoundDrawables(null, null, expandImage, null);
                        actionText.setVisibility(VISIBLE);
                    }
                } else {
                    actionText.setVisibility(GONE);
                }
                // Returning true lets the pending draw go ahead with the new max lines and button
                // state.
                return true;
            }
        });
        // The text is set after the listener is added, so the coming pre-draw measures this text.
        contentText.setText(text);
    }

    /**
     * 设置是否展开
     */
    public void setExpand(boolean expand) {
        // Only the flag changes; no view is touched until the next setText or click.
        this.expanded = expand;
    }

    /**
     * 文本是否展开后显示
     */
    public boolean isExpand() {
        return expanded;
    }

    public void setExpandStatusListener(ExpandStatusListener l) {
        statusListener = l;
    }

    /**
     * Called with the state in place after an action-button click: true if expanded, false if
     * collapsed.
     */
    public interface ExpandStatusListener {
        void onExpandStatusChanged(boolean expand);
    }
}
