/*
 * Reads the app's build type once, when the class is first loaded, from the BUILD_TYPE field of
 * the BuildConfig class in the application's package, and keeps it in static flags. The log
 * helpers pass messages to android.util.Log only while the debug flag is set, so they print
 * nothing in release builds.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.dalritec.core.base.BaseApplication;

import java.lang.reflect.Field;

public class BuildInfo {
    private static boolean isReleaseBuild;
    private static boolean isBetaBuild;
    private static boolean isDebugBuild;
    private static String buildType;

    static {
        Context context = BaseApplication.getInstance().getApplicationContext();
        try {
            // The package name locates the generated class, so a package com.example.app is read
            // as com.example.app.BuildConfig.
            Class<?> build = Class.forName(context.getPackageName() + ".BuildConfig");
            Field BUILD_TYPE = build.getField("BUILD_TYPE");
            buildType = (String) BUILD_TYPE.get(null);
            isReleaseBuild = "release".equalsIgnoreCase(buildType);
            isBetaBuild = "beta".equalsIgnoreCase(buildType);
            // Anything other than release counts as debug, so a beta build, or a null BUILD_TYPE,
            // sets isDebugBuild to true.
            isDebugBuild = !isReleaseBuild;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // 异常，走默认值，这个默认值为release
            buildType = "release";
            // If the class or field can't be read, the build is treated as release, which silences
            // the log helpers.
            isReleaseBuild = true;
            isBetaBuild = false;
            isDebugBuild = false;
        }
    }

    public static String getBuildType() {
        return buildType;
    }

    public static boolean isReleaseBuild() {
        return isReleaseBuild;
    }

    public static boolean isBetaBuild() {
        return isBetaBuild;
    }

    public static boolean isDebugBuild() {
        return isDebugBuild;
    }

    public static void logDebug(String tag, String msg) {
        if (BuildInfo.isDebugBuild()) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (BuildInfo.isDebugBuild()) {
            Log.e(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (BuildInfo.isDebugBuild()) {
            Log.w(tag, msg);
        }
    }
}
