package cn.fenvatec.yixuan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalritec.core.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubbrush.StubToothbrush;
import unnamed.OCleanManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the app under Robolectric as Android starts it (the manifest's
 * application, then its launcher), against the stub server and with the stand-in toothbrush in
 * range. Simulated time runs so the screens route; each screen that opens is printed with its
 * visible texts, and so is each fragment it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void start() throws Exception {
        TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        new StubToothbrush("Stand-in Y3", "C0:11:22:33:44:55", "OCLEAN Y3", "2.1.0", "1.4.2").switchOn(app);
        // Robolectric makes the application before this runs, so its Bluetooth manager starts again
        // now that the phone has Bluetooth LE on with the brush in range.
        OCleanManager.getInstance().init((BaseApplication) app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent next = launch.setClassName(app, launcher.activityInfo.name);
        for (int screen = 0; screen < 4 && next != null; screen++) {
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            List<String> shown = new ArrayList<>();
            texts(activity.getWindow().getDecorView(), shown);
            System.out.println("screen: " + activity.getClass().getSimpleName() + " " + shown);
            if (activity instanceof FragmentActivity)
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    List<String> texts = new ArrayList<>();
                    if (fragment.getView() != null) texts(fragment.getView(), texts);
                    System.out.println("  fragment: " + fragment.getClass().getSimpleName() + " " + texts);
                }
            next = shadowOf(app).getNextStartedActivity();
        }
    }
}
