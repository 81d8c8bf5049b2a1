/*
 * Static checks for three runtime permissions, each returning whether the app currently holds the
 * permission and, when it does not, asking the given handler to request it. Below API 23 each
 * returns true without checking, as permissions there are granted at install time.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.dalritec.core.base.BaseApplication;

public class PermissionUtils {
    /**
     * 检查是否拥有位置信息访问权限
     *
     * @return 是否拥有位置信息访问权限
     */
    public static boolean checkLocationPermission(PermissionRequestHandler requester) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The returned value reflects the state before any request; a grant from the prompt
            // only shows on a later call.
            hasPermission = ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // With a null requester the method only checks and never prompts.
            if (!hasPermission && requester != null) {
                requester.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        return hasPermission;
    }

    /**
     * 检查是否拥有电话状态读取权限
     *
     * @return 是否拥有电话状态读取权限
     */
    public static boolean checkPhoneStatePermission(PermissionRequestHandler requester) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same flow as the location check, for READ_PHONE_STATE.
            hasPermission = ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission && requester != null) {
                requester.requestPermission(Manifest.permission.READ_PHONE_STATE);
            }
        }
        return hasPermission;
    }

    /**
     * 检查是否拥有存储访问权限
     *
     * @return 是否拥有存储访问权限
     */
    public static boolean checkStoragePermission(PermissionRequestHandler requester) {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same flow again, for WRITE_EXTERNAL_STORAGE; the handler's own branch for it
            // supplies the storage message.
            hasPermission = ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission && requester != null) {
                requester.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return hasPermission;
    }
}
