/*
 * Holds the single application object in a static field set during onCreate, an optional delegate
 * built once by the overridable createAppDelegate, and the list of live BaseActivity objects kept
 * through the package-private add and remove methods. postEvent queues a task on the main looper;
 * when it runs, it walks a snapshot of that list and calls dispatchEvent on each activity with the
 * same action and Bundle.
 */
package com.dalritec.core.base;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppDelegate;

/**
 * The app's one event channel: postEvent reaches every live BaseActivity and its fragments on the
 * main thread, paused ones included.
 */
public class BaseApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance and getApp return null before then.
     */
    private static BaseApplication instance;

    private final List<BaseActivity> activities = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AppDelegate appDelegate;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static BaseApplication getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appDelegate = createAppDelegate();
    }

    @Nullable
    protected AppDelegate createAppDelegate() {
        return null;
    }

    @Nullable
    public AppDelegate getAppDelegate() {
        return appDelegate;
    }

    /**
     * The activity that startFragment shows a fragment in when the caller names none.
     */
    public Class<? extends BaseActivity> getFragmentHost() {
        return BaseActivity.class;
    }

    void addActivity(BaseActivity activity) {
        activities.add(activity);
    }

    void removeActivity(BaseActivity activity) {
        activities.remove(activity);
    }

    /**
     * A copy, so an activity added or removed while postEvent's loop is dispatching does not
     * disturb the iteration.
     */
    public List<BaseActivity> getActivities() {
        return new ArrayList<>(activities);
    }

    /**
     * Always posted, even from the main thread, so delivery runs after the caller's current work.
     * Every receiver gets the same Bundle object.
     */
    public void postEvent(final String action, @Nullable final Bundle extra) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BaseActivity activity : getActivities()) {
                    activity.dispatchEvent(action, extra);
                }
            }
        });
    }
}
