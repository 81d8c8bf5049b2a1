/*
 * Builds the whole window in code. A vertical root holds a 48dp toolbar, a one-pixel divider and a
 * content frame that takes the rest of the height, and the setContentView overrides fill that
 * frame instead of the window. Each instance registers with BaseApplication in onCreate and leaves
 * it in onDestroy; this is the list that YLYixuanApplication's sign-out finishes. Menu clicks,
 * back presses, permission results and local events are passed on to the BaseFragment instances in
 * the fragment manager, so a fragment hosted through EXTRA_FRAGMENT gets them as the activity
 * does.
 */
package com.dalritec.core.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritec.core.base.dialog.SimpleConfirmDialog;
import com.dalritec.core.base.dialog.SimpleLoadDialog;

import java.util.List;
import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.BuildInfo;
import unnamed.R;

/**
 * Activity frame: a toolbar above the content, dialogs and toasts, permissions, events and api
 * requests. An intent naming a fragment class (startFragment) shows that fragment as the content.
 */
public class BaseActivity<T> extends AppCompatActivity {
    /**
     * This extra holds the fragment's fully qualified class name; startFragment writes it and
     * onCreate reads it.
     */
    public static final String EXTRA_FRAGMENT = "BaseActivity.Fragment";
    /**
     * One request code serves every requestPermission call; results with any other code go to the
     * superclass only.
     */
    private static final int PERMISSION_REQUEST = 0x3F;

    public enum ToolbarType {HIDE, TOP}

    private LinearLayout rootContainer;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private FrameLayout toolbarLeft;
    private FrameLayout toolbarRight;
    private View toolbarLine;
    private FrameLayout contentContainer;
    private SimpleLoadDialog loadDialog;
    /**
     * The last known connectivity, compared on each broadcast to find a change from offline to
     * online.
     */
    private boolean networkConnected = true;
    /**
     * Set once closePages has run, so back followed by finish does not notify the fragments twice.
     */
    private boolean pagesClosed;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = hasConnectedNetwork();
            // Only an offline-to-online change triggers a refresh; repeated broadcasts while
            // connected do not.
            if (connected && !networkConnected) onRefreshAfterNetworkConnected(0);
            networkConnected = connected;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication app = BaseApplication.getInstance();
        // Added here and removed in onDestroy, so the application's list holds only activities
        // that are created and not yet destroyed.
        if (app != null) app.addActivity(this);
        buildFrame();
        // super.setContentView installs the built frame itself; this class's overrides only
        // replace the children of the content frame.
        super.setContentView(rootContainer);
        // Seeded with the real state, so the first broadcast does not trigger a refresh when
        // nothing changed.
        networkConnected = hasConnectedNetwork();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT);
        // Skipped on recreation, because the fragment manager restores the fragment itself and
        // adding it again would put a second copy on top.
        if (savedInstanceState == null && !TextUtils.isEmpty(fragmentClass)) {
            showToolbarNavigationIcon();
            // The intent's extras, EXTRA_FRAGMENT among them, become the fragment's arguments.
            Fragment fragment = Fragment.instantiate(this, fragmentClass, getIntent().getExtras());
            // commitNow attaches the fragment before onCreate returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.base_content, fragment).commitNow();
        }
    }

    private void buildFrame() {
        rootContainer = new LinearLayout(this);
        rootContainer.setId(R.id.base_root);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        toolbar = new Toolbar(this);
        toolbar.setId(R.id.base_toolbar);
        // Zero insets let the left and right frames sit right at the toolbar's edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbarLeft = new FrameLayout(this);
        toolbar.addView(toolbarLeft, new Toolbar.LayoutParams(Gravity.START | Gravity.CENTER_VERTICAL));
        toolbarTitle = new TextView(this);
        toolbarTitle.setTextSize(17);
        toolbarTitle.setSingleLine();
        toolbar.addView(toolbarTitle, new Toolbar.LayoutParams(Gravity.CENTER));
        toolbarRight = new FrameLayout(this);
        toolbar.addView(toolbarRight, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click as handled once the group and item ids have gone
                // to onMenuItemClick.
                BaseActivity.this.onMenuItemClick(item.getGroupId(), item.getItemId());
                return true;
            }
        });
        rootContainer.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().density * 48)));
        toolbarLine = new View(this);
        toolbarLine.setBackgroundColor(0xFFE5E5E5);
        rootContainer.addView(toolbarLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentContainer = new FrameLayout(this);
        contentContainer.setId(R.id.base_content);
        // Height 0 with weight 1 gives the content all the height left under the toolbar and the
        // divider.
        rootContainer.addView(contentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Old content is removed first, so repeated calls replace the layout instead of stacking
        // it.
        contentContainer.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, contentContainer, true);
    }

    @Override
    public void setContentView(View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses get the intent's extras, which are null when the intent had none.
        onResume(getIntent().getExtras());
    }

    protected void onResume(Bundle args) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A new empty Bundle each time; this class stores it nowhere.
        onPause(new Bundle());
    }

    protected void onPause(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        BaseApplication app = BaseApplication.getInstance();
        if (app != null) app.removeActivity(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is swallowed so that onDestroy still reaches super.
        try {
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    // ---- window and toolbar ----

    protected void fullWindow() {
        // Dropping translucent status lets the colours below show; window bar colours need API 21
        // or later.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(giveStatusBarColor());
            getWindow().setNavigationBarColor(giveNavigationBarColor());
        }
    }

    /**
     * Subclasses override these to change the colours fullWindow applies; both default to black.
     */
    protected int giveStatusBarColor() {
        return Color.BLACK;
    }

    protected int giveNavigationBarColor() {
        return Color.BLACK;
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(color);
    }

    public View getRootContainer() {
        return rootContainer;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbarType(ToolbarType type) {
        // Hiding the toolbar hides its divider as well, so no stray line is left.
        int visibility = type == ToolbarType.HIDE ? View.GONE : View.VISIBLE;
        toolbar.setVisibility(visibility);
        toolbarLine.setVisibility(visibility);
    }

    public void setToolbarCenterTitle(String title) {
        toolbarTitle.setText(title);
    }

    public void setToolbarCenterTitle(String title, int color, int gravity) {
        toolbarTitle.setText(title);
        toolbarTitle.setTextColor(color);
        toolbarTitle.setGravity(gravity);
    }

    public void setToolbarLeftCustomView(View view) {
        toolbarLeft.removeAllViews();
        // A null view just empties the slot.
        if (view != null) toolbarLeft.addView(view);
    }

    public void setToolbarRightCustomView(View view) {
        toolbarRight.removeAllViews();
        if (view != null) toolbarRight.addView(view);
    }

    public void setToolbarBackground(Drawable drawable) {
        toolbar.setBackground(drawable);
    }

    public void setToolbarBottomLineVisibility(boolean visible) {
        toolbarLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showToolbarNavigationIcon() {
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setToolbarMenu(int menu) {
        toolbar.getMenu().clear();
        // A menu id of 0 only clears the menu.
        if (menu != 0) toolbar.inflateMenu(menu);
    }

    /**
     * A toolbar menu item goes to the visible fragments that set the menu.
     */
    protected void onMenuItemClick(int groupId, int itemId) {
        // Each visible BaseFragment gets the click, so two visible fragments both handle it.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof BaseFragment && f.isVisible()) ((BaseFragment) f).onMenuItemClick(groupId, itemId);
    }

    protected void onKeyboardOpened() {
    }

    protected void onKeyboardClosed() {
    }

    /**
     * Called by ResizeHelper when the visible height shrinks or grows back.
     */
    public void onKeyboardChanged(boolean opened) {
        if (opened) onKeyboardOpened();
        else onKeyboardClosed();
    }

    /**
     * Back goes to what is on top first (a sheet shown over the page is added after it), then to
     * the page the user sees (an off-screen pager page has no user-visible hint), then here.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Walked from the end: the fragment added last is asked first, and the first one to return
        // true consumes the press.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof BaseFragment && f.isVisible() && f.getUserVisibleHint() && ((BaseFragment) f).onBackPressed()) return;
        }
        // Reached only when no fragment consumed back; the pages hear onClose before the activity
        // handles it.
        closePages();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // finish may follow onBackPressed; the flag in closePages keeps the second call quiet.
        closePages();
        super.finish();
    }

    /**
     * The pages close with their activity, whether back or finish closes it; each hears it once.
     */
    private void closePages() {
        if (pagesClosed) return;
        pagesClosed = true;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment) ((BaseFragment) f).onClose(null);
        }
    }

    // ---- toasts and dialogs ----

    public void toast(String text) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(text)) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The runnable runs once the toast has been shown.
     */
    public void toast(String text, final Runnable after) {
        toast(text);
        // after runs 2000 ms later on the main handler, even when the text was empty and no toast
        // was shown.
        if (after != null) handler.postDelayed(after, 2000);
    }

    public void showSimpleLoadDialog() {
        // A dialog that is still added is kept, so repeated calls show a single dialog.
        if (loadDialog != null && loadDialog.isAdded()) return;
        loadDialog = new SimpleLoadDialog();
        try {
            // When show throws IllegalStateException, as it does after the state is saved, the
            // dialog is not shown and the exception is dropped.
            loadDialog.show(getSupportFragmentManager(), "SimpleLoadDialog");
        } catch (IllegalStateException ignored) {
        }
    }

    public void updateSimpleLoadDialogTip(String tip) {
        if (loadDialog != null) loadDialog.updateLoadDialogTip(tip);
    }

    public void closeSimpleLoadDialog() {
        if (loadDialog != null) {
            // AllowingStateLoss lets the dialog close after the state is saved, where dismiss
            // would throw.
            loadDialog.dismissAllowingStateLoss();
            loadDialog = null;
        }
    }

    public SimpleConfirmDialog showConfirmDialog(CharSequence message, String ok, String cancel,
                                                 Runnable okAction, Runnable cancelAction) {
        SimpleConfirmDialog dialog = new SimpleConfirmDialog();
        // A null cancel label gives a one-button dialog.
        dialog.setSingleButton(cancel == null);
        dialog.showWithActions(getSupportFragmentManager(), "SimpleConfirmDialog", message, ok, cancel, okAction, cancelAction);
        return dialog;
    }

    /**
     * A one-button dialog; tag names it in the fragment manager when it is not null.
     */
    public SimpleConfirmDialog showConfirmDialog(CharSequence message, String ok, Runnable okAction, Object tag) {
        SimpleConfirmDialog dialog = new SimpleConfirmDialog();
        dialog.setSingleButton(true);
        dialog.showWithActions(getSupportFragmentManager(), tag == null ? "SimpleConfirmDialog" : tag.toString(),
                message, ok, null, okAction, null);
        return dialog;
    }

    public void showToSettingConfirmDialog(CharSequence message) {
        showConfirmDialog(message, getString(R.string.go_setting), getString(android.R.string.cancel), new Runnable() {
            @Override
            public void run() {
                // Opens this app's page in system settings, where the user can change its
                // permissions.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }, null);
    }

    // ---- permissions ----

    public void requestPermission(String permission) {
        // One permission per call; the answer arrives in onRequestPermissionsResult below.
        ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // Bounded by both arrays, which can arrive empty when the request was interrupted.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            // Each permission goes first to the activity's hook, then to every BaseFragment in the
            // manager, visible or not.
            onRequestPermissionsResult(permissions[i], granted);
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseFragment) ((BaseFragment) f).onPermissionResult(permissions[i], granted);
            }
        }
    }

    public void onRequestPermissionsResult(String permission, boolean granted) {
    }

    // ---- network, events, fragments, api ----

    public boolean hasConnectedNetwork() {
        return ApiRequest.isNetworkConnected(this);
    }

    public void onRefreshAfterNetworkConnected(int tag) {
    }

    public void analysisEvent(String event) {
        BuildInfo.logDebug("Analysis", event);
    }

    public void sendLocalBroadcast(String action, @Nullable Bundle extra) {
        BaseApplication.getInstance().postEvent(action, extra);
    }

    public void onReceiveLocalBroadcastReceiver(String action, Bundle extra) {
    }

    final void dispatchEvent(String action, Bundle extra) {
        // Events for a destroyed activity are dropped.
        if (isDestroyed()) return;
        onReceiveLocalBroadcastReceiver(action, extra);
        // After the activity, the fragments get the event, including nested ones.
        dispatchToFragments(getSupportFragmentManager().getFragments(), action, extra);
    }

    private static void dispatchToFragments(java.util.List<Fragment> fragments, String action, Bundle extra) {
        for (Fragment f : fragments) {
            // Only added BaseFragments and their children are visited; the children of any other
            // fragment are skipped.
            if (f instanceof BaseFragment && f.isAdded()) {
                ((BaseFragment) f).onReceiveLocalBroadcastReceiver(action, extra);
                dispatchToFragments(f.getChildFragmentManager().getFragments(), action, extra);
            }
        }
    }

    public void startFragment(Class<? extends Fragment> fragment) {
        // The default host comes from the application; YLYixuanApplication returns
        // YXFragmentContainer.
        startFragment(fragment, BaseApplication.getInstance().getFragmentHost(), null);
    }

    public void startFragment(Class<? extends Fragment> fragment, Bundle args) {
        startFragment(fragment, BaseApplication.getInstance().getFragmentHost(), args);
    }

    public void startFragment(Class<? extends Fragment> fragment, Class<? extends BaseActivity> host) {
        startFragment(fragment, host, null);
    }

    public void startFragment(Class<? extends Fragment> fragment, Class<? extends BaseActivity> host, Bundle args) {
        Intent intent = new Intent(this, host);
        // args go in first, so EXTRA_FRAGMENT written after them wins over any key of the same
        // name in args.
        if (args != null) intent.putExtras(args);
        intent.putExtra(EXTRA_FRAGMENT, fragment.getName());
        startActivity(intent);
    }

    public <X> void request(Class<?> api, String method, Map<String, ?> params, ApiCallback<X> callback) {
        // The request is built with this activity as its context and enqueued; the callback gets
        // the parsed result of the named api method.
        ApiRequest.<X>create(this, api, method, params).enqueue(callback);
    }
}
