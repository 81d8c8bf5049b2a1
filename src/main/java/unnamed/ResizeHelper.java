package unnamed;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets the window shrink for the soft keyboard, so the base activity sees it open and close.
 */
public class ResizeHelper {
    public static void attach(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
