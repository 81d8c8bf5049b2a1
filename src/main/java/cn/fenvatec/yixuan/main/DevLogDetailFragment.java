/*
 * Shows a log file in a web view. The static helper puts the URL under "BaseWebFragment.LoadUrl"
 * and the title under "Title", then starts the fragment. onViewReady reads the title back for the
 * toolbar and uses "Log" when the argument is absent.
 */
package cn.fenvatec.yixuan.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.fenvatec.common.SimpleWebFragment;

import com.dalritec.core.base.BaseFragment;

import unnamed.AppPresenter;

public class DevLogDetailFragment extends SimpleWebFragment {
    /**
     * Returns without doing anything if there is no host fragment or the path is empty, so callers
     * need no checks of their own.
     */
    public static void showLogDetail(BaseFragment<AppPresenter> fragment, String title, String path) {
        if (fragment == null) return;
        if (TextUtils.isEmpty(path)) return;
        Bundle bundle = new Bundle();
        bundle.putString("BaseWebFragment.LoadUrl", path);
        bundle.putString("Title", title);
        fragment.startFragment(DevLogDetailFragment.class, bundle);
    }

    @Override
    public void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            setToolbarTitle(arguments.getString("Title", "Log"));
        }
    }
}
