/*
 * Stand-in for the QQ share SDK, which no registry serves. Its work is to hand a share to the QQ
 * app: it looks for QQ through the package manager; where QQ is there, it hands it the share
 * (title, summary, link, image) with an intent and reports it complete, and where it is not, it
 * reports QQ not installed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QqShareClient {
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final String appId;

    private QqShareClient(String appId) {
        this.appId = appId;
    }

    public static QqShareClient createInstance(String appId, Context context) {
        return appId == null || context == null ? null : new QqShareClient(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, ShareListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (listener != null)
                listener.onError(new ShareError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", "app id " + appId));
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).setType("text/plain")
                .putExtras(params)
                .putExtra("appId", appId)
                .putExtra(Intent.EXTRA_SUBJECT, params.getString("title"))
                .putExtra(Intent.EXTRA_TEXT, params.getString("targetUrl"));
        activity.startActivity(share);
        if (listener != null) listener.onComplete(null);
    }

    /** A reply from QQ's share screen. */
    public static boolean handleResultData(int requestCode, int resultCode, Intent data, ShareListener listener) {
        if (data == null || listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) listener.onCancel();
        else listener.onComplete(data.getExtras());
        return true;
    }
}
