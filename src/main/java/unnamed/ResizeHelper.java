package unnamed;

import android.view.View;
import android.view.WindowManager;

import com.dalritec.core.base.BaseActivity;

/**
 * Lets the window shrink for the soft keyboard and watches the content's height: once it is a
 * quarter below the tallest it has been, the keyboard is open; when it grows back, it is closed.
 * The activity hears each change.
 */
public class ResizeHelper {
    public static void attach(final BaseActivity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.findViewById(android.R.id.content).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int tallest;
            private boolean opened;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                tallest = Math.max(tallest, height);
                boolean shrunk = height < tallest * 3 / 4;
                if (shrunk != opened) {
                    opened = shrunk;
                    activity.onKeyboardChanged(opened);
                }
            }
        });
    }
}
