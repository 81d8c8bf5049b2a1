/*
 * Shows one brushing scheme's detail, picked by the pid passed in the "PID" argument. Once the
 * view is ready the name and duration fields are blanked, and 200 ms later loadScheme asks the
 * server for the detail, sending the bound device's address and the pid. A successful reply goes
 * to showSchemeDetail, which fills the header and rebuilds the step list with one inflated row per
 * step; any other outcome ends in a toast. The loading indicator is shown while the request is
 * pending and hidden by each of its end callbacks.
 */
package cn.fenvatec.yixuan.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXBaseFragment;
import cn.fenvatec.yixuan.result.SchemeDetailResult;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.ImageLoader;

public class MainSchemeDescFragment extends YXBaseFragment {
    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_scheme_desc, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewReady(contentView, savedInstanceState);
        // title text, color -1 (white), gravity 17 (center)
        setToolbarTitle(getResString(R.string.main_text_49), -1, 17);
        showToolbar();

        TextView titleView = findView(R.id.scheme_name);
        if (titleView != null) {
            // Cleared up front so the header stays empty until showSchemeDetail fills it.
            titleView.setText("");
        }

        TextView timeView = findView(R.id.scheme_time);
        if (timeView != null) {
            timeView.setText("");
        }

        final Bundle args = getArguments();
        // A missing argument bundle and a missing "PID" key both give "", and loadScheme then
        // returns without a request, leaving the page blank.
        final String pid = args == null ? "" : args.getString("PID", "");
        // Posted on the content view, so loadScheme runs on the main thread 200 ms after the view
        // is ready rather than inside this callback.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadScheme(pid);
            }
        }, 200L);
    }

    /**
     * Called only from a successful detail response; a null scheme leaves the page untouched, and
     * each call replaces the whole step list.
     */
    private void showSchemeDetail(SchemeDetailResult.SchemeDetail scheme) {
        if (scheme == null) return;
        TextView titleView = findView(R.id.scheme_name);
        if (titleView != null) {
            titleView.setText(scheme.getTitle());
        }

        TextView timeView = findView(R.id.scheme_time);
        if (timeView != null) {
            timeView.setText(scheme.getTimeLenStr());
        }

        LinearLayout container = findView(R.id.scheme_container);
        if (container == null) return;
        // Without this clear, a second call would append its rows after the ones already shown.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        List<SchemeDetailResult.SchemeDetailStep> steps = scheme.getSchemeDetailSteps();
        // A null step list leaves the container empty after the clear above.
        if (steps != null) {
            for (SchemeDetailResult.SchemeDetailStep step : steps) {
                // Inflated against the container without attaching, so the row gets the
                // container's layout parameters and is attached once, by addView at the end of the
                // loop.
                View item = inflater.inflate(R.layout.view_main_scheme_desc_item, container, false);

                TextView timeStageView = (TextView) item.findViewById(R.id.time);
                if (timeStageView != null) {
                    timeStageView.setText(step.getTimeStage());
                }

                TextView posView = (TextView) item.findViewById(R.id.pos);
                if (posView != null) {
                    posView.setText(step.getLocation());
                }

                TextView descView = (TextView) item.findViewById(R.id.desc);
                if (descView != null) {
                    // Standard and gear are joined by one space, e.g. "Soft" and "2" give "Soft
                    // 2"; a null part prints as the text null.
                    descView.setText(String.format(Locale.CHINESE, "%s %s", step.getStandard(), step.getGear()));
                }

                SimpleDraweeView imageView = (SimpleDraweeView) item.findViewById(R.id.image);
                if (imageView != null) {
                    ImageLoader.getInstance().display(imageView, step.getLitpic());
                }

                container.addView(item);
            }
        }
    }

    /**
     * An empty pid returns before any request, so no loading is shown; otherwise the pid travels
     * with the bound device's address under "mac_address".
     */
    private void loadScheme(String pid) {
        if (TextUtils.isEmpty(pid)) return;
        Map<String, String> fields = new HashMap<>();
        fields.put("mac_address", SP.getInstance().getBindDeviceAddress());
        fields.put("pid", pid);
        //获取方案详情
        callApi(AppCBSApi.class, "getSchemeDetail", fields, new ApiCallback<SchemeDetailResult>() {
            @Override
            public void onRequest(ApiRequest<SchemeDetailResult> request) {
                // onRequest and onWaiting both show the indicator; onResponse, onFailure and
                // onNoNetwork each hide it.
                MainSchemeDescFragment.this.showLoading();
            }

            @Override
            public void onWaiting(ApiRequest<SchemeDetailResult> request) {
                MainSchemeDescFragment.this.showLoading();
            }

            @Override
            public void onResponse(ApiRequest<SchemeDetailResult> request, @Nullable SchemeDetailResult response) {
                MainSchemeDescFragment.this.hideLoading();
                // A null body is reported like a network error, while an unsuccessful one shows
                // the server's own message.
                if (response != null) {
                    if (response.isSuccess()) {
                        showSchemeDetail(response.getSchemeDetail());
                    } else {
                        showToast(response.getMsg());
                    }
                } else {
                    showToast(getString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiRequest<SchemeDetailResult> request, Throwable error) {
                MainSchemeDescFragment.this.hideLoading();
                showToast(getString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(ApiRequest<SchemeDetailResult> request) {
                MainSchemeDescFragment.this.hideLoading();
                showToast(getString(R.string.dialog_text_m2));
            }
        });
    }
}
