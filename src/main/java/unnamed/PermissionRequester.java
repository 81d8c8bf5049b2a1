/*
 * Requests single runtime permissions through a BaseActivity on API 23 and later, and records
 * which permissions have been asked for before as a JSON array in a private SharedPreferences
 * file. On a repeat request where shouldShowRequestPermissionRationale returns false, it also
 * opens a dialog that points the user to settings, with a message chosen per permission. The
 * activity is held through a SoftReference, so a requester whose activity is gone or was never
 * given does nothing. Below API 23 requestPermission does nothing.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseFragment;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;

public class PermissionRequester implements PermissionRequestHandler {
    /**
     * Null after the no-argument constructor; requestPermission checks both the reference and its
     * referent before use.
     */
    private SoftReference<BaseActivity> activityRef;
    /**
     * Null when no activity was available at construction; lookups then treat every permission as
     * never requested and saves are skipped.
     */
    private SharedPreferences prefs;

    public PermissionRequester() {
    }

    public PermissionRequester(BaseActivity activity) {
        activityRef = new SoftReference<>(activity);
        if (activity != null) {
            prefs = activity.getSharedPreferences("OnCheckPermission", Context.MODE_PRIVATE);
        }
    }

    public PermissionRequester(BaseFragment fragment) {
        // The fragment's activity is cast to BaseActivity, so the fragment must sit in one; a
        // detached fragment gives a reference to null.
        activityRef = new SoftReference<BaseActivity>(
                fragment == null ? null : (BaseActivity) fragment.getActivity());
        Activity activity = fragment == null ? null : fragment.getActivity();
        if (activity != null) {
            prefs = activity.getSharedPreferences("OnCheckPermission", Context.MODE_PRIVATE);
        }
    }

    public static void showSettingsDialog(BaseActivity activity, CharSequence message) {
        if (activity != null) {
            activity.showToSettingConfirmDialog(message);
        }
    }

    @Override
    public void requestPermission(String permission) {
        BaseActivity activity = activityRef == null ? null : activityRef.get();
        if (activity != null) {
            // Each branch below runs the same steps and differs only in the message resource shown
            // in the settings dialog; any permission not listed uses the default message.
            if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermission(permission);
                    // Example: the first CAMERA request only stores the name and shows no dialog;
                    // a later CAMERA request for which shouldShowRequestPermissionRationale
                    // returns false opens the dialog with the camera message.
                    boolean isFirstRequest = !hasRequestedPermission(permission);
                    if (!isFirstRequest && !activity.shouldShowRequestPermissionRationale(permission)) {
                        PermissionRequester.showSettingsDialog(activity,
                                activity.getString(R.string.no_permission_audio_record));
                    }
                    if (isFirstRequest) {
                        saveRequestedPermission(permission);
                    }
                }
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermission(permission);
                    boolean isFirstRequest = !hasRequestedPermission(permission);
                    if (!isFirstRequest && !activity.shouldShowRequestPermissionRationale(permission)) {
                        PermissionRequester.showSettingsDialog(activity,
                                activity.getString(R.string.no_permission_external_storage));
                    }
                    if (isFirstRequest) {
                        saveRequestedPermission(permission);
                    }
                }
            } else if (Manifest.permission.CAMERA.equals(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermission(permission);
                    boolean isFirstRequest = !hasRequestedPermission(permission);
                    if (!isFirstRequest && !activity.shouldShowRequestPermissionRationale(permission)) {
                        PermissionRequester.showSettingsDialog(activity,
                                activity.getString(R.string.no_permission_camera));
                    }
                    if (isFirstRequest) {
                        saveRequestedPermission(permission);
                    }
                }
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermission(permission);
                    boolean isFirstRequest = !hasRequestedPermission(permission);
                    if (!isFirstRequest && !activity.shouldShowRequestPermissionRationale(permission)) {
                        PermissionRequester.showSettingsDialog(activity,
                                activity.getString(R.string.no_permission_read_phone_state));
                    }
                    if (isFirstRequest) {
                        saveRequestedPermission(permission);
                    }
                }
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermission(permission);
                    boolean isFirstRequest = !hasRequestedPermission(permission);
                    if (!isFirstRequest && !activity.shouldShowRequestPermissionRationale(permission)) {
                        PermissionRequester.showSettingsDialog(activity,
                                activity.getString(R.string.no_permission_location));
                    }
                    if (isFirstRequest) {
                        saveRequestedPermission(permission);
                    }
                }
            } else {
                // Reached for any other permission, including null, which is never stored and so
                // always counts as a first request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.requestPermission(permission);
                    boolean isFirstRequest = !hasRequestedPermission(permission);
                    if (!isFirstRequest && !activity.shouldShowRequestPermissionRationale(permission)) {
                        PermissionRequester.showSettingsDialog(activity,
                                activity.getString(R.string.no_permission_default));
                    }
                    if (isFirstRequest) {
                        saveRequestedPermission(permission);
                    }
                }
            }
        }
    }

    private boolean hasRequestedPermission(String permission) {
        // Null or empty names count as never requested.
        if (TextUtils.isEmpty(permission)) return false;
        try {
            JSONArray permissions = new JSONArray(
                    prefs == null ? "[]" : prefs.getString("Permissions", "[]"));
            // Matching looks for the quoted name in the array's JSON text, so only a whole element
            // matches.
            return permissions.toString().contains("\"" + permission + "\"");
        } catch (JSONException e) {
            // Unreadable stored JSON counts as no record, so the permission is handled as a first
            // request.
            return false;
        }
    }

    private void saveRequestedPermission(String permission) {
        // Skips names already present, so each name appears at most once in the stored array.
        if (hasRequestedPermission(permission)) return;
        if (prefs != null) {
            try {
                // Appends to the stored array: ["android.permission.CAMERA"] plus RECORD_AUDIO
                // becomes ["android.permission.CAMERA","android.permission.RECORD_AUDIO"].
                JSONArray permissions = new JSONArray(prefs.getString("Permissions", "[]"));
                permissions.put(permission);
                // apply writes to disk in the background, but the in-memory preferences already
                // hold the new array, so an immediate hasRequestedPermission sees it.
                prefs.edit().putString("Permissions", permissions.toString()).apply();
            } catch (JSONException e) {
            }
        }
    }
}
