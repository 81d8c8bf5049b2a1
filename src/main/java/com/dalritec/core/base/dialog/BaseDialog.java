/*
 * DialogFragment base that strips the window title and background, then puts the subclass's
 * content from the two-argument onCreateView into a FrameLayout sized by createLayoutParams.
 * Helpers change outside-touch behaviour and dimming on the live dialog, post delayed work on the
 * main thread, and pass dismissals on to one listener.
 */
package com.dalritec.core.base.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * A dialog whose content comes from onCreateView(inflater, container), laid out in a frame with
 * createLayoutParams.
 */
public class BaseDialog extends DialogFragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DialogInterface.OnDismissListener onDismissListener;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog; the window changes are
        // then skipped.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // requestFeature has to run before the dialog's content is set, and that happens after
            // onCreateView, so this is the place for it.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the subclass content visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        FrameLayout frame = new FrameLayout(inflater.getContext());
        View content = onCreateView(inflater, frame);
        // With no content the frame stays empty.
        if (content != null) frame.addView(content, createLayoutParams());
        return frame;
    }

    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Override to change the content's size or gravity; by default it fills the width and wraps
     * its height.
     */
    protected FrameLayout.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Style 0 lets touches outside close the dialog and keeps the window undimmed.
     */
    public void applyStyle(int style) {
        // Has an effect only once the dialog exists.
        if (getDialog() == null) return;
        // Any style other than 0 stops outside touches from closing the dialog and leaves dimming
        // unchanged.
        getDialog().setCanceledOnTouchOutside(style == 0);
        Window window = getDialog().getWindow();
        if (window != null && style == 0) window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called after the superclass has handled the dismissal.
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
