/*
 * Stand-in for the QQ share SDK, which no registry serves. It answers the way the SDK does when
 * QQ is not installed on the phone: every share ends in onError.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class QqShareClient {
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    private final String appId;

    private QqShareClient(String appId) {
        this.appId = appId;
    }

    public static QqShareClient createInstance(String appId, Context context) {
        return appId == null || context == null ? null : new QqShareClient(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, ShareListener listener) {
        if (listener != null)
            listener.onError(new ShareError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", "app id " + appId));
    }

    /** A reply from QQ's share screen; none comes while QQ is missing. */
    public static boolean handleResultData(int requestCode, int resultCode, Intent data, ShareListener listener) {
        if (data == null || listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) listener.onCancel();
        else listener.onComplete(data.getExtras());
        return true;
    }
}
