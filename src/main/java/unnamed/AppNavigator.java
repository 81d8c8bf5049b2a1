package unnamed;

import android.app.Activity;
import android.content.Intent;

import cn.fenvatec.yixuan.main.GuideActivity;
import cn.fenvatec.yixuan.main.LoginActivity;
import cn.fenvatec.yixuan.main.MainActivity;

/**
 * Where the start screens lead: each opens its target and finishes the screen it leaves.
 */
public class AppNavigator {
    private static void open(Activity from, Class<? extends Activity> to) {
        from.startActivity(new Intent(from, to));
        from.finish();
    }

    public static void openGuide(Activity from) {
        open(from, GuideActivity.class);
    }

    public static void openLogin(Activity from) {
        open(from, LoginActivity.class);
    }

    public static void openMain(Activity from) {
        open(from, MainActivity.class);
    }
}
