/*
 * Opens a clicked log file in DevLogDetailFragment; a null item or an empty path is ignored.
 */
package cn.fenvatec.yixuan.main;

import android.text.TextUtils;

import com.dalritec.core.base.BaseDataLogFileListFragment;

import java.util.Locale;

import unnamed.AppPresenter;
import unnamed.LogFileManager;

public class DevLogListFragment extends BaseDataLogFileListFragment<AppPresenter> {
    @Override
    protected void onLogItemClick(LogFileManager.LogFileItem item) {
        if (item == null) return;
        String path = item.path;
        if (TextUtils.isEmpty(path)) return;
        DevLogDetailFragment.showLogDetail(this, item.name, String.format(Locale.CHINESE, "file://%s", path));
    }
}
