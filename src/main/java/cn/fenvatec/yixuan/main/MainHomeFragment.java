/*
 * Home screen: shows either an add-toothbrush prompt or the bound brush's score, plan, last
 * brushing time, clean effect and head days, plus a banner carousel filled from the server. User
 * info and banners load when the view is ready and again on pull-to-refresh, and five local
 * broadcasts (scheme change, upload completed, bind, head reset, empty brush data) reload user
 * info. fetchUserInfo saves the bound device's address, name, upload time and default scheme into
 * SP and OCleanManager, caches oCleanInfo and sends "RemoteOCleanDataUpdate"; an account with no
 * bound brush disconnects and clears the manager. The setTitle override swaps the two layouts by
 * device readiness, using the cached oCleanInfo. The refresh spinner is stopped by the user-info
 * and banner callbacks, by setTitle for two update strings, and after at most 15 s by a timeout.
 */
package cn.fenvatec.yixuan.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXBaseFragment;
import cn.fenvatec.yixuan.base.YXFragmentContainer;
import cn.fenvatec.yixuan.base.YXWebFragment;
import cn.fenvatec.yixuan.result.BannerListResult;
import cn.fenvatec.yixuan.result.SchemeListResult;
import cn.fenvatec.yixuan.result.UserInfoResult;

import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.ui.UIBannerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.BannerClickListener;
import unnamed.BannerData;
import unnamed.BuildInfo;
import unnamed.OCleanManager;

public class MainHomeFragment extends YXBaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_home, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        if (swipe != null) {
            swipe.setColorSchemeColors(getResources().getColor(R.color.base_color));
            swipe.setOnRefreshListener(this);
        }

        // The initial loads pass no refreshing flag; no spinner is showing at this point.
        reloadUserInfo();
        loadBannerList();
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle params) {
        // These five broadcasts reload through reloadUserInfo, which passes refreshing false, so
        // none of them touches the swipe spinner.
        if ("ChangedScheme".equals(action)) {
            reloadUserInfo();
        } else if ("UploadBrushDataCompleted".equals(action)) {
            reloadUserInfo();
        } else if ("BluetoothLeDeviceBind".equals(action)) {
            reloadUserInfo();
        } else if ("BrushHeadDataReset".equals(action)) {
            reloadUserInfo();
        } else if ("UpdateOCleanBrushData-Empty".equals(action)) {
            reloadUserInfo();
        } else if ("BluetoothLeDeviceScanStop".equals(action)) {
            // Same rule as the brush head screen: loading stays up only while a ready device is
            // still connecting.
            boolean deviceReady = OCleanManager.getInstance().isDeviceReady() &&
                    OCleanManager.getInstance().isConnecting();
            if (!deviceReady) {
                hideLoading();
            }
        } else if ("BluetoothLeDeviceConnected".equals(action) ||
                "BluetoothLeDeviceConnectFail".equals(action)) {
            // Only AutoConnect broadcasts hide loading; a null params bundle counts as false.
            boolean autoConnect = (params != null && params.getBoolean("AutoConnect", false));
            if (autoConnect) {
                hideLoading();
            }
        }
    }

    /**
     * The layout is chosen by OCleanManager.isDeviceReady, not by title. The title string only
     * decides, at the end, whether to stop the refresh spinner.
     */
    @Override
    public void setTitle(String title) {
        if (!OCleanManager.getInstance().isDeviceReady()) {
            View scoreUnit = findView(R.id.score_unit);
            if (scoreUnit != null) {
                scoreUnit.setVisibility(View.GONE);
            }

            TextView score = (TextView) findView(R.id.score);
            if (score != null) {
                score.setVisibility(View.VISIBLE);
                // In the prompt layout the score view holds a text prompt at 24 sp; showOCleanInfo
                // sets 44 sp for the numeric score.
                score.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                score.setText(R.string.text_3);
            }

            View scanContainer = findView(R.id.scan_container);
            if (scanContainer != null) {
                scanContainer.setVisibility(View.VISIBLE);
            }

            View scan = findView(R.id.scan);
            if (scan != null) {
                scan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // actionListener is read at click time, so a listener set after this point
                        // still applies; with none set, only the event is tracked.
                        if (actionListener != null) {
                            actionListener.onScanClick(v);
                        }
                        trackEvent("homePage_addToothbrush");
                    }
                });
            }

            View infosContainer = findView(R.id.infos_container);
            if (infosContainer != null) {
                infosContainer.setVisibility(View.GONE);
            }
        } else {
            View scoreUnit = findView(R.id.score_unit);
            if (scoreUnit != null) {
                scoreUnit.setVisibility(View.VISIBLE);
            }

            // This uses the oCleanInfo cached by the last successful bound user-info response. If
            // that is null, the score view keeps whatever it showed before.
            showOCleanInfo(oCleanInfo);

            View scanContainer = findView(R.id.scan_container);
            if (scanContainer != null) {
                scanContainer.setVisibility(View.GONE);
            }

            View infosContainer = findView(R.id.infos_container);
            if (infosContainer != null) {
                infosContainer.setVisibility(View.VISIBLE);
            }

            View daysAction = findView(R.id.days_action);
            if (daysAction != null) {
                daysAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFragment(MainHomeBrushHeadFragment.class, YXFragmentContainer.class);
                        trackEvent("homePage_numOfDaysBrushUsed");
                    }
                });
            }
        }

        // Only these two strings stop the spinner here. "UpdateOCleanBrushData-Empty" also reaches
        // onReceiveLocalBroadcastReceiver as an action, which reloads user info there.
        if ("UpdateOCleanBrushData-Empty".equals(title) ||
                "UpdateOCleanBrushData-Full".equals(title)) {
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) findView(R.id.refresh_layout);
            if (swipe != null) {
                swipe.setRefreshing(false);
            }
        }
    }

    /**
     * There are three cases. A ready, connected device has its data pulled over Bluetooth. A ready
     * device with no connection gets a scan. A device that is not ready gets a plain user-info
     * reload. Banners reload in every case.
     */
    @Override
    public void onRefresh() {
        boolean deviceReady = OCleanManager.getInstance().isDeviceReady();
        BluetoothLeDevice connectedDevice = OCleanManager.getInstance().getConnectedDevice();
        if (deviceReady && connectedDevice != null) {
            // The brush-data callback comes from a MainActivity host; any other host gets null.
            OCleanManager.getInstance().getOCleanData(getActivity() instanceof MainActivity ? ((MainActivity)getActivity()).getOCleanCallback() : null);
        } else if (deviceReady) {
            boolean scanStarted = OCleanManager.getInstance().startScan((BaseActivity) getActivity());
            if (!scanStarted) {
                // When the scan cannot start, user info is fetched with refreshing true, so that
                // request's callbacks stop the spinner.
                fetchUserInfo(true);
            }
        } else {
            // Here the spinner is left to the banner callbacks, which stop it when the device is
            // not ready, or to the timeout.
            reloadUserInfo();
        }
        loadBannerList();
        // This fallback runs on every refresh, so the spinner never spins longer than 15 s even if
        // no callback stops it.
        hideRefreshAfterTimeout();
    }

    private void hideRefreshAfterTimeout() {
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
        if (refreshLayout == null) return;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 15000);
    }

    /**
     * Holds the list last given to the carousel; incoming lists are compared against it, and its
     * size decides whether the banner area is shown.
     */
    private List<BannerData> banners = new ArrayList<>();
    private void showBanners(List<BannerData> _banners) {
        View bannerContainer = findView(R.id.banner_container);
        if (bannerContainer == null) return;

        RelativeLayout bannerLayout = (RelativeLayout) findView(R.id.banner);
        if (bannerLayout != null) {
            // A reload reuses the carousel that is already there.
            UIBannerLayout banner = bannerLayout.getChildAt(0) instanceof UIBannerLayout ? (UIBannerLayout) bannerLayout.getChildAt(0) : new UIBannerLayout(bannerLayout.getContext());
            // Only a newly created carousel has no parent; a reused one is already attached and
            // must not be added twice.
            if (banner.getParent() == null) bannerLayout.addView(banner, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            banner.setGivenRatio(75f / 16f);
            banner.setPointColor(0xCCF4F4F4, 0x9969C3BE);
            banner.setOnBannerItemClickListener(new BannerClickListener() {
                @Override
                public void onBannerClick(BannerData bannerData) {
                    String url = bannerData.getUrl();
                    // Banners with an empty link do nothing when clicked, and the click is not
                    // tracked.
                    if (TextUtils.isEmpty(url)) return;

                    Bundle params = new Bundle();
                    params.putString("BaseWebFragment.LoadUrl", url);
                    params.putString("SimpleWebFragment.BannerId", bannerData.getId());

                    startFragment(YXWebFragment.class, YXFragmentContainer.class, params);

                    trackEvent("homePage_activity");
                }
            });

            updateBanners(banner, _banners);
        }

        // Visibility follows the cached list. An empty server list clears it and hides the area.
        // If the banner layout is missing, the previous list decides.
        bannerContainer.setVisibility(banners.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The carousel is given new items only when isBannerChanged reports a difference; an identical
     * list leaves it untouched. A null list is ignored.
     */
    private void updateBanners(UIBannerLayout banner, List<BannerData> newBanners) {
        if (banner == null || newBanners == null) return;
        if (isBannerChanged(banners, newBanners)) {
            banners.clear();
            banners.addAll(newBanners);
            BannerData[] array = new BannerData[banners.size()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = banners.get(i);
            }
            banner.setBannerItems(array);
        }
    }

    /**
     * Any size difference counts as changed. Otherwise each index compares image strings in both
     * directions, and two empty values count as equal. Example: old ["a","b"] and new ["a",""]
     * differ at index 1 because "b" is not equal to "". Old "" and new null are equal. Only getImg
     * values take part; ids and link URLs are not compared.
     */
    private boolean isBannerChanged(List<BannerData> banners, List<BannerData> newBanners) {
        if (banners.size() != newBanners.size()) {
            return true;
        } else {
            boolean changed = false;
            for (int i = 0; i < banners.size(); ++i) {
                BannerData banner = banners.get(i);
                BannerData newBanner = newBanners.get(i);
                String url = banner.getImg();
                String newUrl = newBanner.getImg();
                if (!TextUtils.isEmpty(url)) {
                    changed |= !url.equals(newUrl);
                }
                if (!TextUtils.isEmpty(newUrl)) {
                    changed |= !newUrl.equals(url);
                }
            }
            return changed;
        }
    }

    public void setOnMainHomeActionListener(OnMainHomeActionListener listener) {
        actionListener = listener;
    }

    public interface OnMainHomeActionListener {
        void onScanClick(View v);
    }

    /**
     * Cached from the last successful response for a bound account. It is replaced even with null,
     * and setTitle reads it when the device is ready.
     */
    private UserInfoResult.OCleanInfo oCleanInfo;
    private void showOCleanInfo(UserInfoResult.OCleanInfo oCleanInfo) {
        if (oCleanInfo == null) return;

        TextView score = (TextView) findView(R.id.score);
        if (score != null) {
            score.setVisibility(View.VISIBLE);
            score.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
            score.setText(oCleanInfo.getScore());
        }

        TextView name = (TextView) findView(R.id.scheme_name);
        if (name != null) {
            name.setText(oCleanInfo.getPlanName());
        }

        TextView time = (TextView) findView(R.id.time);
        if (time != null) {
            time.setText(oCleanInfo.getLastTimeLen());
        }

        TextView effect = (TextView) findView(R.id.effect);
        if (effect != null) {
            // "%s%%" appends a literal percent sign, so a clean value of "85" shows as "85%".
            effect.setText(String.format(Locale.CHINESE, "%s%%", oCleanInfo.getClean()));
        }

        TextView days = (TextView) findView(R.id.days);
        if (days != null) {
            days.setText(getFormattedText(R.string.main_text_22, oCleanInfo.getHeadDay()));
        }
    }

    /**
     * Public entry point for other classes; it reloads without touching the spinner.
     */
    public void refreshData() {
        reloadUserInfo();
    }

    private void reloadUserInfo() {
        fetchUserInfo(false);
    }

    private OnMainHomeActionListener actionListener;
    /**
     * With refreshing true, the failure, no-network and response paths each stop the swipe
     * spinner. The waiting and request callbacks never do. With refreshing false, the spinner is
     * left alone.
     */
    private void fetchUserInfo(final boolean refreshing) {
        final HashMap<String, String> params = new HashMap<>();
        callApi(AppCBSApi.class, "getUserInfo", params, new ApiCallback<UserInfoResult>() {
            @Override
            public void onResponse(@NonNull ApiRequest<UserInfoResult> req, @Nullable UserInfoResult result) {
                handleResult(req, result);
            }

            @Override
            public void onFailure(@NonNull ApiRequest<UserInfoResult> request, @NonNull Throwable t) {
                BuildInfo.logDebug("MainActivity", request.toString());
                if (refreshing) {
                    final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
                showToast(getString(R.string.error_network_error_tip));
            }

            @Override
            public void onNoNetwork(@NonNull ApiRequest<UserInfoResult> request) {
                if (refreshing) {
                    final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
                showToast(getString(R.string.dialog_text_m2));
            }

            @Override
            public void onWaiting(@NonNull ApiRequest<UserInfoResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }

            @Override
            public void onRequest(@NonNull ApiRequest<UserInfoResult> request) {
                BuildInfo.logDebug("MainActivity", request.toString());
            }

            public void handleResult(@NonNull ApiRequest<UserInfoResult> request, @Nullable UserInfoResult result) {
                BuildInfo.logDebug("MainActivity", request.toString());
                if (result != null) {
                    if (result.isSuccess()) {
                        if (result.isBindOClean()) {
                            oCleanInfo = result.getOCleanInfo();
                            if (oCleanInfo != null) {
                                String addr = oCleanInfo.getMacAddress();
                                // An empty address or name keeps the previously stored value. The
                                // upload time is written unconditionally.
                                if (!TextUtils.isEmpty(addr)) {
                                    SP.getInstance().setBindDeviceAddress(addr);
                                }
                                String name = oCleanInfo.getName();
                                if (!TextUtils.isEmpty(name)) {
                                    SP.getInstance().setBindDeviceName(name);
                                }
                                SP.getInstance().setUploadBrushDataTime(oCleanInfo.getLastLogTime());

                                // The default scheme is rebuilt from the server's pid and plan on
                                // each successful bound response.
                                OCleanManager.getInstance().setDefaultScheme(new SchemeListResult.Scheme(oCleanInfo.getPid(), oCleanInfo.getPlan()));
                            }
                            // Sent for every bound account, even when the response carried no
                            // oCleanInfo.
                            sendEvent("RemoteOCleanDataUpdate", null);
                        } else {
                            // The server says no brush is bound, so the local connection and state
                            // are dropped.
                            OCleanManager.getInstance().disconnectAndClear();
                        }
                    } else {
                        showToast(result.getMsg());
                    }
                } else {
                    showToast(getString(R.string.error_network_error_tip));
                }
                // Runs after every branch of a response, including a server failure and a null
                // result.
                if (refreshing) {
                    final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
            }
        });
    }

    private void loadBannerList() {
        final HashMap<String, String> params = new HashMap<>();
        callApi(AppCBSApi.class, "getBannerList", params, new ApiCallback<BannerListResult>() {
            @Override
            public void onResponse(@NonNull ApiRequest<BannerListResult> req, @Nullable BannerListResult result) {
                handleResult(req, result);
            }

            @Override
            public void onFailure(@NonNull ApiRequest<BannerListResult> request, @NonNull Throwable t) {
                // The spinner is stopped here only when no device is ready. With a ready device it
                // is left to the user-info callbacks, setTitle's update strings or the 15 s
                // timeout.
                if (!OCleanManager.getInstance().isDeviceReady()) {
                    final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
            }

            // A missing network is ignored for banners; the user-info request already shows a
            // toast for it.
            @Override
            public void onNoNetwork(@NonNull ApiRequest<BannerListResult> request) {
            }

            @Override
            public void onWaiting(@NonNull ApiRequest<BannerListResult> request) {
            }

            @Override
            public void onRequest(@NonNull ApiRequest<BannerListResult> request) {
            }

            public void handleResult(@NonNull ApiRequest<BannerListResult> request, @Nullable BannerListResult result) {
                // A null or failed result keeps the current banners; only a success replaces them.
                if (result != null && result.isSuccess()) {
                    List<BannerData> banners = new ArrayList<>();
                    List<BannerListResult.Banner> items = result.getBanners();
                    // A null or empty server list yields an empty list, which clears the carousel
                    // cache and hides the banner area.
                    if (items != null && items.size() > 0) {
                        for (BannerListResult.Banner banner : items) {
                            BannerItem item = new BannerItem(banner);
                            banners.add(item);
                        }
                    }
                    showBanners(banners);
                }
                if (!OCleanManager.getInstance().isDeviceReady()) {
                    final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findView(R.id.refresh_layout);
                    if (swipe != null) {
                        swipe.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Adapts a server banner to BannerData. A null banner yields empty strings for id, image and
     * link.
     */
    static class BannerItem implements BannerData {

        private BannerListResult.Banner banner;

        BannerItem(BannerListResult.Banner _banner) {
            banner = _banner;
        }

        @Override
        public String getId() {
            return banner == null ? "" : banner.getId();
        }

        @Override
        public String getImg() {
            return banner == null ? "" : banner.getImg();
        }

        @Override
        public String getUrl() {
            return banner == null ? "" : banner.getUrl();
        }
    }
}
