/*
 * Shows the bound device's brushing schemes in a looping gallery pager and lets the user put the
 * shown scheme on the brush. loadSchemeList fetches the list, and populatePager builds a new loop
 * adapter from it, opening on the first scheme reported in use or else the first scheme; pager
 * page i shows scheme i - 1. Page changes move the points bar and set the use button's text and
 * enabled state. Pressing use runs switchScheme: with a ready, connected device a confirmation
 * leads to syncing the scheme to the brush, then to changeScheme on the server, which reloads the
 * list; otherwise a scan starts, and the scheme may wait in selectedScheme until a connected
 * broadcast completes the switch.
 */
package cn.fenvatec.yixuan.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXBaseActivity;
import cn.fenvatec.yixuan.base.YXBaseFragment;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import cn.fenvatec.yixuan.result.ChangeSchemeResult;
import cn.fenvatec.yixuan.result.SchemeListResult;
import cn.fenvatec.yixuan.result.SchemeListResult.Scheme;
import cn.fenvatec.yixuan.ui.GalleryTransformer;
import cn.fenvatec.yixuan.ui.MainSchemeVPAdapter;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.ui.LoopVPAdapter;
import com.dalritec.core.ui.UIPointsBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.OCleanManager;
import unnamed.SchemeItem;
import unnamed.SchemeSyncCallback;

public class MainSchemeFragment extends YXBaseFragment implements LoopVPAdapter.OnLoopResetCurrentItemListener  {
    private UIPointsBar pointsBar;
    private ViewPager viewPager;
    /**
     * Kept in server order; index i is shown on pager page i + 1, and the list is rebuilt in place
     * by each successful list response.
     */
    private List<Scheme> schemes = new ArrayList<>();
    private Scheme selectedScheme; // 手动选中的方案，当我们需要暂未连接到刷牙头的时候开启扫描等待连接过程中使用

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_scheme, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewReady(contentView, savedInstanceState);

        pointsBar = findView(R.id.view_pager_points);
        if (pointsBar != null) {
            pointsBar.setPointColor(0xFFCCCCCC, getResources().getColor(R.color.base_color));
        }

        viewPager = findView(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setPageMargin(dp2px(10.0F));
            viewPager.setOffscreenPageLimit(3);
            viewPager.setPageTransformer(false, new GalleryTransformer());
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        View vpContainer = findView(R.id.view_pager_container);
        if (vpContainer != null && viewPager != null) {
            // Touches anywhere in the surrounding container are handed to the pager, so a swipe
            // starting outside the pager's own bounds still turns pages.
            vpContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return viewPager.dispatchTouchEvent(event);
                }
            });
        }

        TextView use = findView(R.id.use);
        if (use != null) {
            // Hidden until updateUseButton runs after a list response or failure.
            use.setVisibility(View.INVISIBLE);
            use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchScheme(true);
                    // The scheme is looked up again for tracking, so the event is recorded even
                    // when switchScheme ended in a scan, e.g. "brushPlan_12_immediateUse" for pid
                    // 12.
                    Scheme scheme = resolveScheme(true);
                    if (scheme != null) {
                        trackEvent(String.format(Locale.CHINESE, "brushPlan_%d_immediateUse", scheme.getPid()));
                    }
                }
            });
        }

        // 加载方案列表
        loadSchemeList();
    }

    protected boolean interceptPress(int viewId) {
        return true;
    }

    @Override
    public void onLoopReset(int position) {
        // When the loop adapter resets its current item, the page it now shows is selected, as
        // after a wrap; the list is not fetched again.
        onLoopPageSelected(position);
    }

    /**
     * With a YXBaseActivity host the simple load dialog appears at once and its tip changes to
     * dlg_text_11 500 ms later; any other host gets nothing.
     */
    @Override
    protected void onBluetoothEnabled() {
        final Activity context = getActivity();
        if (context instanceof YXBaseActivity) {
            YXBaseActivity activity = (YXBaseActivity) context;
            activity.showSimpleLoadDialog();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((YXBaseActivity) context).updateSimpleLoadDialogTip(getResString(R.string.dlg_text_11));
                }
            }, 500L);
        }
    }

    /**
     * Rebuilds the whole pager through populatePager(position - 1), so it ends on page position
     * itself; a wrap to page 1 shows scheme 0 with point 0.
     */
    @Override
    public void onLoopPageSelected(int position) {
        if (viewPager != null) {
            populatePager(position - 1);
        }
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle bundle) {
        // The button for the current page is refreshed against OCleanManager's scheme number at
        // once, then the list is fetched again, which reopens the pager on the scheme in use.
        if ("BluetoothLeDeviceSchemeNum".equals(action)) {
            if (viewPager != null) {
                updateButtonForPosition(viewPager.getCurrentItem() - 1);
            }
            loadSchemeList();
        } else if ("BluetoothLeDeviceScanStop".equals(action)) {
            // After a scan stops, loading stays only while the device is ready and still
            // connecting.
            boolean ready = OCleanManager.getInstance().isDeviceReady() &&
                    OCleanManager.getInstance().isConnecting();
            if (!ready) {
                hideLoading();
            }
        } else if ("BluetoothLeDeviceConnected".equals(action)
                || "BluetoothLeDeviceConnectFail".equals(action)) {
            boolean auto = bundle != null && bundle.getBoolean("AutoConnect", false);
            if (auto) {
                hideLoading();
            }
            // A scheme kept by switchScheme is applied only once a connection succeeds while this
            // fragment is resumed; clearing it afterwards stops a later connection from applying
            // it again, and a failed connection keeps it.
            if (isResumed() && "BluetoothLeDeviceConnected".equals(action) && selectedScheme != null) {
                switchScheme(false);
                selectedScheme = null;
            }
        }
    }

    private void updateUseButton() {
        TextView use = findView(R.id.use);
        if (use != null) {
            use.setVisibility(schemes != null && schemes.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clamps the index before reading: -1 becomes 0 and, with three schemes, 5 becomes 2; with no
     * schemes nothing is touched. A scheme isUse reports as current gets main_text_48 and a
     * disabled button, any other main_text_47 and an enabled one.
     */
    private void updateButtonForPosition(int position) {
        if (position < 0) {
            position = 0;
        } else if (position >= schemes.size()) {
            position = schemes.size() - 1;
        }
        if (position >= schemes.size()) {
            position = schemes.size() - 1;
        }
        if (position < 0) {
            position = 0;
        }
        if (schemes.size() > 0 && position < schemes.size()) {
            Scheme scheme = schemes.get(position);
            if (scheme == null) return;
            TextView use = findView(R.id.use);
            if (use != null) {
                if (scheme.isUse(OCleanManager.getInstance().getSchemeNumber())) {
                    use.setText(R.string.main_text_48);
                    use.setEnabled(false);
                } else {
                    use.setText(R.string.main_text_47);
                    use.setEnabled(true);
                }
            }
        }
    }

    /**
     * Only bind and unbind messages act, reloading the list so it is fetched with the bound
     * address now in SP; other messages are ignored.
     */
    @Override
    public void setTitle(String message) {
        if ("BluetoothLeDeviceBind".equals(message)
                || "BluetoothLeDeviceUnbind".equals(message)) {
            loadSchemeList();
        }
    }

    /**
     * show is true for a press of use, taking the scheme on the current page, and false for the
     * deferred switch, taking selectedScheme; without a pager or a scheme nothing happens.
     */
    private void switchScheme(final boolean show) {
        if (viewPager == null) return;
        final Scheme scheme = resolveScheme(show);
        if (scheme == null) return;
        boolean ready = OCleanManager.getInstance().isDeviceReady();
        BluetoothLeDevice device = OCleanManager.getInstance().getConnectedDevice();
        // A press with a ready but unconnected device keeps the scheme for the connected
        // broadcast. If a press finds a scan or connection already running, handleBleState only
        // shows progress; otherwise a scan with dialog starts and handleBleState is asked again to
        // show progress for the new state.
        if (!ready || device == null) {
            if (ready && show) {
                selectedScheme = scheme;
            }
            if (!show || !handleBleState()) {
                OCleanManager.getInstance().startScanAndShowDialog((BaseActivity) getActivity(), !ready);
                handleBleState();
            }
        } else {
            // Connected: any kept scheme is dropped, since this one is applied directly after the
            // user confirms; cancelling does nothing.
            selectedScheme = null;
            showConfirmDialog(getResString(R.string.dlg_text_7),
                    getResString(R.string.dlg_text_8),
                    getResString(R.string.dlg_text_9), new Runnable() {
                @Override
                public void run() {
                    // The brush gets the scheme first, and only onSyncComplete informs the server;
                    // the loading shown at sync start is hidden by changeScheme's callbacks, while
                    // a sync error hides it with dlg_text_10 and a busy report does nothing.
                    OCleanManager.getInstance().syncScheme(scheme, new SchemeSyncCallback() {
                        @Override
                        public void onSyncStart() {
                            showLoading();
                        }

                        @Override
                        public void onSyncComplete() {
                            changeScheme(String.valueOf(scheme.getPid()));
                        }

                        @Override
                        public void onSyncError() {
                            hideLoading();
                            showToast(getResString(R.string.dlg_text_10));
                        }

                        @Override
                        public void onSyncBusy() {
                        }
                    });
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            }, null);
        }
    }

    /**
     * For show the pager must sit on a scheme page, so currentItem - 1 indexes schemes; otherwise
     * selectedScheme is returned, possibly null.
     */
    private Scheme resolveScheme(boolean show) {
        Scheme result;
        if (show) {
            result = schemes.get(viewPager.getCurrentItem() - 1);
        } else {
            result = selectedScheme;
        }
        return result;
    }

    /**
     * Scanning is checked before connecting; either shows loading, sets tip_text_7 or tip_text_8
     * 500 ms later and returns true, else nothing is shown and false returns.
     */
    private boolean handleBleState() {
        if (OCleanManager.getInstance().isScanning()) {
            showLoading();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLoadDialogTip(getResString(R.string.tip_text_7));
                }
            }, 500L);
            return true;
        } else if (OCleanManager.getInstance().isConnecting()) {
            showLoading();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLoadDialogTip(getResString(R.string.tip_text_8));
                }
            }, 500L);
            return true;
        }
        return false;
    }

    /**
     * No loading indicator is shown for this request, since onRequest and onWaiting do nothing.
     */
    private void loadSchemeList() {
        Map<String, String> fields = new HashMap<>();
        fields.put("mac_address", SP.getInstance().getBindDeviceAddress());
        callApi(AppCBSApi.class, "getSchemeList", fields, new ApiCallback<SchemeListResult>() {
            @Override
            public void onRequest(ApiRequest<SchemeListResult> request) {
            }

            @Override
            public void onWaiting(ApiRequest<SchemeListResult> request) {
            }

            @Override
            public void onResponse(ApiRequest<SchemeListResult> request, @Nullable SchemeListResult response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        // Cleared before the null check, so a success without a list leaves
                        // schemes empty and the use button hidden; an unsuccessful reply keeps the
                        // previous list.
                        schemes.clear();
                        List<Scheme> schemes = response.getSchemes();
                        if (schemes != null) {
                            MainSchemeFragment.this.schemes.addAll(schemes);
                        }
                        // 定位到当前正在使用的方案
                        String schemeNumber = OCleanManager.getInstance().getSchemeNumber();
                        // With schemes A, B, C and B in use, position becomes 1 and the pager
                        // opens on page 2; with none in use it stays on the first scheme.
                        int position = 0;
                        for (int i = 0; i < MainSchemeFragment.this.schemes.size(); i++) {
                            Scheme s = MainSchemeFragment.this.schemes.get(i);
                            if (s != null && s.isUse(schemeNumber)) {
                                position = i;
                                break;
                            }
                        }
                        populatePager(position);
                    } else {
                        showToast(response.getMsg());
                    }
                    updateUseButton();
                } else {
                    showToast(getString(R.string.error_network_error_tip));
                    updateUseButton();
                }
            }

            @Override
            public void onFailure(ApiRequest<SchemeListResult> request, Throwable error) {
                showToast(getString(R.string.error_network_error_tip));
                updateUseButton();
            }

            @Override
            public void onNoNetwork(ApiRequest<SchemeListResult> request) {
                showToast(getString(R.string.dialog_text_m2));
            }
        });
    }

    private void changeScheme(String pid) {
        Map<String, String> fields = new HashMap<>();
        fields.put("mac_address", SP.getInstance().getBindDeviceAddress());
        fields.put("pid", pid);
        callApi(AppCBSApi.class, "changeScheme", fields, new ApiCallback<ChangeSchemeResult>() {
            @Override
            public void onRequest(ApiRequest<ChangeSchemeResult> request) {
                showLoading();
            }

            @Override
            public void onWaiting(ApiRequest<ChangeSchemeResult> request) {
                showLoading();
            }

            @Override
            public void onResponse(ApiRequest<ChangeSchemeResult> request, @Nullable ChangeSchemeResult response) {
                hideLoading();
                if (response != null) {
                    if (response.isSuccess()) {
                        showToast(response.getMsg());

                        // 使用方案成功，我们发送刷新方案信息广播。
                        sendEvent("ChangedScheme", null);
                        loadSchemeList();
                    } else {
                        showToast(response.getMsg());
                    }
                } else {
                    showToast(getString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiRequest<ChangeSchemeResult> request, Throwable error) {
                // The brush already has the scheme, so the user is told the server was not.
                hideLoading();
                showToast(getResString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(ApiRequest<ChangeSchemeResult> request) {
                hideLoading();
                showToast(getResString(R.string.dialog_text_m2));
            }
        });
    }

    /**
     * Builds a fresh adapter on every call from the non-null schemes, taking each pid and large
     * cover, and opens on page position + 1; the points bar counts the adapter's pages minus two.
     */
    private void populatePager(int position) {
        if (viewPager != null) {
            List<SchemeItem> items = new ArrayList<>();
            for (int i = 0; i < schemes.size(); i++) {
                Scheme s = schemes.get(i);
                if (s != null) {
                    SchemeItem item = new SchemeItem();
                    item.pid = String.valueOf(s.getPid());
                    item.imageUrl = s.getCoverBig();
                    items.add(item);
                }
            }
            MainSchemeVPAdapter adapter = new MainSchemeVPAdapter(getContext(), viewPager, items, schemeClickListener);
            adapter.setOnLoopResetCurrentItemListener(this);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position + 1);
            if (pointsBar != null) {
                pointsBar.setCount(adapter.getCount() - 2);
                pointsBar.setCurrent(position);
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The last page counts as page 1: with count 5, selecting page 4 shows point 0 and the
            // first scheme's button; page 0 gives index -1, which updateButtonForPosition clamps
            // to 0.
            PagerAdapter adapter = viewPager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (position + 1 >= count) {
                position = 1;
            }

            // 更新指示点位置
            if (pointsBar != null) {
                pointsBar.setCurrent(position - 1);
            }

            // 更新按钮文字
            updateButtonForPosition(position - 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private MainSchemeVPAdapter.SchemeClickListener schemeClickListener = new MainSchemeVPAdapter.SchemeClickListener() {
        @Override
        public void onSchemeClick(SchemeItem item) {
            // The pid goes under "PID", the key MainSchemeDescFragment reads; the event is tracked
            // as e.g. "brushPlan_12_instructions" for pid 12.
            Bundle b = new Bundle();
            b.putString("PID", item.pid);
            startFragment(MainSchemeDescFragment.class, YXFragmentContainer.class, b);

            String pid = item.pid;
            trackEvent(String.format(Locale.CHINESE, "brushPlan_%s_instructions", pid));
        }
    };
}
