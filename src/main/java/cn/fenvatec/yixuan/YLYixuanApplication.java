/*
 * Sets up the process when the app starts: SP, then Fresco with its own pipeline config, a
 * notification channel and OCleanManager. It also names the activity that hosts fragments opened
 * with startFragment, and it offers two static sign-out paths. Both sign-out paths follow the same
 * order. They clear the stored login data, finish every tracked activity, and then start a new
 * task, so no signed-in screen stays underneath.
 */
package cn.fenvatec.yixuan;

import android.content.Intent;

import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import cn.fenvatec.yixuan.result.UserInfoResult;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseApplication;
import com.dalritec.core.base.UniversalApplication;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import unnamed.NotificationHelper;
import unnamed.OCleanManager;

public class YLYixuanApplication extends UniversalApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        SP.getInstance().init(this);
        // Fresco pools memory as buffer memory and turns its native code off through the
        // experiment option; the config has to be built before it is passed to Fresco.initialize.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
        NotificationHelper.createChannel(this, "FenvaTecYixuan", getString(R.string.app_name), getString(R.string.app_name));
        OCleanManager.getInstance().init(this);
    }

    @Override
    public Class<? extends BaseActivity> getFragmentHost() {
        // BaseActivity.startFragment uses this class as the default host when the caller names no
        // host.
        return YXFragmentContainer.class;
    }

    public static void saveUserAuthInfo(UserInfoResult.UserAuthInfo info) {
        SP.getInstance().saveUserAuthInfo(info);
    }

    /**
     * Signs out and opens the login screen in place of every open screen.
     */
    public static void launchLogin() {
        SP.getInstance().clearLoginData();
        // The application, not an activity, serves as the context, because finishAll may have left
        // no activity open.
        BaseApplication app = getInstance();
        finishAll(app);
        Intent intent = new Intent().setClassName(app, "cn.fenvatec.yixuan.main.LoginActivity");
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK empties
        // the task, so back cannot return to the old screens.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Signs out and starts the app again at its launcher screen.
     */
    public static void logoutAndRestart() {
        SP.getInstance().clearLoginData();
        BaseApplication app = getInstance();
        finishAll(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private static void finishAll(BaseApplication app) {
        // Each activity that BaseActivity.onCreate registered is finished; activities leave the
        // list only later, in onDestroy.
        for (BaseActivity activity : app.getActivities()) activity.finish();
    }
}
