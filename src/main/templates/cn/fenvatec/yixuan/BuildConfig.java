package cn.fenvatec.yixuan;

/**
 * Made by the build from src/main/templates: BUILD_TYPE is the build.type property (debug unless
 * -Dbuild.type=release is given).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.fenvatec.yixuan";
    public static final String BUILD_TYPE = "${build.type}";
}
