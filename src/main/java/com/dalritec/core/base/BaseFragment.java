/*
 * Base fragment that builds its view through onCreateContentView and reports each lifecycle step
 * to AppConfig when one exists. Toolbar, loading, toast, dialog, navigation and network helpers go
 * through the host activity only when that host is a BaseActivity; otherwise they do nothing.
 * showDialogWithDismiss marks another fragment as a dialog before adding it over the window
 * content. That fragment's onCreateView then wraps its content in a dimmed frame, and its finish
 * or back press removes it instead of closing the activity. callApi forwards requests to the host
 * and drops callbacks once the fragment is no longer added.
 */
package com.dalritec.core.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.AppConfig;
import unnamed.BuildInfo;

/**
 * Fragment frame: its content view, the host's toolbar, loading, toasts and dialogs, events and
 * api requests. A fragment shown with showDialog lies over its host's window until finish.
 */
public class BaseFragment<T> extends Fragment {
    /**
     * The subclass's own view, not the dimmed frame that may wrap it; findView and onViewReady use
     * this.
     */
    private View contentView;
    /**
     * Set on the target fragment by another fragment's showDialogWithDismiss, before the add
     * transaction, so it is already true when this fragment's onCreateView runs.
     */
    private boolean shownAsDialog;
    private DialogInterface.OnDismissListener dismissListener;
    private boolean swipeBackEnabled = true;

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentAttached(this);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = onCreateContentView(inflater, container, savedInstanceState);
        // A null content view gets no frame, so the fragment has no view.
        if (shownAsDialog && contentView != null) {
            // A dialog's content sits at the bottom of a dimmed full-window frame.
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setBackgroundColor(0x80000000);
            // Clickable so touches on the dimmed area do not reach views underneath; a tap there
            // closes the dialog through finish.
            frame.setClickable(true);
            frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The content's own height is kept if it set layout params; otherwise it wraps. The
            // width is always forced to match the parent.
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height, android.view.Gravity.BOTTOM);
            // A clickable content view takes taps itself, so they do not reach the frame's
            // listener and close the dialog.
            contentView.setClickable(true);
            frame.addView(contentView, flp);
            return frame;
        }
        return contentView;
    }

    @Nullable
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses get their unwrapped content view; the framework's view is used only when
        // onCreateContentView returned null.
        onViewReady(contentView == null ? view : contentView, savedInstanceState);
    }

    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentInit(this, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentCreate(this, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentResume(this, getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentPause(this, getArguments());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentStop(this, getArguments());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentSave(this, outState);
    }

    @Override
    public void onDestroy() {
        // The hook runs before super.onDestroy, while the fragment still holds its arguments and
        // host.
        if (AppConfig.getInstance() != null) AppConfig.getInstance().onFragmentDestroy(this, getArguments());
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        // Searches only the content view, so this returns null before onCreateView or when no
        // content view was made. The cast is unchecked, so a wrong type fails where the result is
        // used.
        return contentView == null ? null : (V) contentView.findViewById(id);
    }

    public View findViewById(int id) {
        return findView(id);
    }

    public BaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        // Null when the fragment is detached or hosted by a plain FragmentActivity, which turns
        // every helper below into a no-op.
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    // ---- toolbar ----

    public void showToolbar() {
        if (getBaseActivity() != null) getBaseActivity().setToolbarType(BaseActivity.ToolbarType.TOP);
    }

    public void setToolbarTitle(String title) {
        if (getBaseActivity() != null) getBaseActivity().setToolbarCenterTitle(title);
    }

    public void setToolbarTitle(String title, int color, int gravity) {
        if (getBaseActivity() != null) getBaseActivity().setToolbarCenterTitle(title, color, gravity);
    }

    public void setToolbarMenu(int menu) {
        if (getBaseActivity() != null) getBaseActivity().setToolbarMenu(menu);
    }

    protected void onMenuItemClick(int groupId, int itemId) {
    }

    public void setSwipeBackEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    public boolean isSwipeBackEnabled() {
        return swipeBackEnabled;
    }

    // ---- loading, toasts, dialogs ----

    public void showLoading() {
        if (getBaseActivity() != null) getBaseActivity().showSimpleLoadDialog();
    }

    public void hideLoading() {
        if (getBaseActivity() != null) getBaseActivity().closeSimpleLoadDialog();
    }

    public void updateLoadDialogTip(String tip) {
        if (getBaseActivity() != null) getBaseActivity().updateSimpleLoadDialogTip(tip);
    }

    public void showToast(String text) {
        if (getBaseActivity() != null) getBaseActivity().toast(text);
    }

    public void showMessage(String message, Runnable after) {
        if (getBaseActivity() != null) getBaseActivity().showConfirmDialog(message, getResString(android.R.string.ok), after, null);
    }

    public void showConfirmDialog(CharSequence message, String ok, String cancel, Runnable okAction, Runnable cancelAction, Object tag) {
        if (getBaseActivity() != null) getBaseActivity().showConfirmDialog(message, ok, cancel, okAction, cancelAction);
    }

    public String getResString(int id) {
        // getString needs an attached fragment, so an empty string is returned instead when it is
        // not added.
        return isAdded() ? getString(id) : "";
    }

    public String getFormattedText(int id, Object... args) {
        return isAdded() ? getString(id, args) : "";
    }

    public int dp2px(float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 16 dp at density 2.75 is 44.0
        // + 0.5, which gives 44.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the fragment over this fragment's window; its finish closes it.
     */
    public void showDialog(BaseFragment fragment) {
        showDialogWithDismiss(fragment, null);
    }

    public void showDialogWithDismiss(BaseFragment fragment, DialogInterface.OnDismissListener listener) {
        // Does nothing when this fragment has no activity; the given fragment is then never shown.
        if (getActivity() == null) return;
        fragment.shownAsDialog = true;
        fragment.dismissListener = listener;
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, fragment.getClass().getName()).commitAllowingStateLoss();
    }

    /**
     * Closes a fragment shown as a dialog, else the activity that hosts it; either way the
     * fragment's onClose runs.
     */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (shownAsDialog) {
            // Order matters: onClose runs while the fragment is still attached, then the removal
            // is queued, then the listener is told, with a null dialog because no DialogInterface
            // exists.
            onClose(null);
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (dismissListener != null) dismissListener.onDismiss(null);
        } else {
            // A fragment not shown as a dialog closes its whole host activity.
            activity.finish();
        }
    }

    public boolean onBackPressed() {
        // Returns true only for a dialog fragment, which consumes the back press by closing
        // itself.
        if (shownAsDialog) {
            finish();
            return true;
        }
        return false;
    }

    public void onClose(Bundle extra) {
    }

    // ---- start, events, permissions, api ----

    public void startFragment(Class<? extends Fragment> fragment) {
        if (getBaseActivity() != null) getBaseActivity().startFragment(fragment);
    }

    public void startFragment(Class<? extends Fragment> fragment, Bundle args) {
        if (getBaseActivity() != null) getBaseActivity().startFragment(fragment, args);
    }

    public void startFragment(Class<? extends Fragment> fragment, Class<? extends BaseActivity> host) {
        if (getBaseActivity() != null) getBaseActivity().startFragment(fragment, host);
    }

    public void startFragment(Class<? extends Fragment> fragment, Class<? extends BaseActivity> host, Bundle args) {
        if (getBaseActivity() != null) getBaseActivity().startFragment(fragment, host, args);
    }

    public void sendEvent(String action, @Nullable Bundle extra) {
        // Goes through the application's main-thread post, so even the sender's own activity
        // receives it later, not during this call.
        BaseApplication.getInstance().postEvent(action, extra);
    }

    public void onReceiveLocalBroadcastReceiver(String action, Bundle extra) {
    }

    public void onPermissionResult(String permission, boolean granted) {
    }

    public void trackEvent(String event) {
        BuildInfo.logDebug("Analysis", event);
    }

    public boolean isNetworkConnected() {
        return getBaseActivity() != null && getBaseActivity().hasConnectedNetwork();
    }

    /**
     * Answers that arrive after this fragment has left its screen are dropped.
     */
    public <X> void callApi(Class<?> api, String method, Map<String, ?> params, final ApiCallback<X> callback) {
        // With no BaseActivity host the request is never made and the callback is never called.
        if (getBaseActivity() == null) return;
        getBaseActivity().request(api, method, params, new ApiCallback<X>() {
            @Override
            public void onRequest(ApiRequest<X> request) {
                // Every wrapped callback checks isAdded at arrival time, not at request time.
                if (isAdded()) callback.onRequest(request);
            }

            @Override
            public void onWaiting(ApiRequest<X> request) {
                if (isAdded()) callback.onWaiting(request);
            }

            @Override
            public void onResponse(ApiRequest<X> request, @Nullable X result) {
                if (isAdded()) callback.onResponse(request, result);
            }

            @Override
            public void onFailure(ApiRequest<X> request, Throwable t) {
                if (isAdded()) callback.onFailure(request, t);
            }

            @Override
            public void onNoNetwork(ApiRequest<X> request) {
                if (isAdded()) callback.onNoNetwork(request);
            }
        });
    }
}
