/*
 * Splash screen: shows its layout with the toolbar hidden, then after one second routes to the
 * guide, the login screen or the main screen.
 */
package cn.fenvatec.yixuan.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.base.SP;

import com.dalritec.core.base.BaseActivity;

import unnamed.AppNavigator;
import unnamed.AppPresenter;

public class WelcomeActivity extends BaseActivity<AppPresenter> {

    /**
     * Main-looper handler that holds the delayed routing task.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected int giveStatusBarColor() {
        return super.giveStatusBarColor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarType(BaseActivity.ToolbarType.HIDE);

        setContentView(R.layout.activity_welcome);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The guide check comes first, so it wins even for a logged-in user; only after it
                // does login state choose between login and main.
                if (SP.getInstance().takeShowGuide()) {
                    AppNavigator.openGuide(WelcomeActivity.this);
                } else if (!SP.getInstance().isLogin()) {
                    AppNavigator.openLogin(WelcomeActivity.this);
                } else {
                    AppNavigator.openMain(WelcomeActivity.this);
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // A splash that goes before routing routes nothing; a recreated one routes once.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void fullWindow() {
    }

    /**
     * Back presses are ignored, so the splash cannot be left before routing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle bd) {
    }
}
