/*
 * Handles the first login step by phone number. A text watcher keeps the trimmed number in
 * `phone`; tapping "get code" validates the input and calls AppCBSApi getSMSCode with act "login".
 * On success it shows a toast and then opens LoginCommitActivity with the number. The screen
 * finishes when a "LoginSuccess" local broadcast arrives, and a bottom image is hidden while the
 * keyboard is open.
 */
package cn.fenvatec.yixuan.main;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvatec.common.ResizeActivity;
import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.YXWebFragment;
import cn.fenvatec.yixuan.result.SMSCodeResult;

import com.dalritec.core.base.NUtils;

import java.util.HashMap;
import java.util.Map;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.AppUrls;
import unnamed.BuildInfo;

public class LoginActivity extends ResizeActivity {
    /**
     * Holds the trimmed input text, updated on every edit. This value is sent in the request and
     * passed on as the "Phone" extra.
     */
    private String phone = "";
    /**
     * Set when a code request starts and cleared in the response, failure and no-network
     * callbacks; while it is set, further requests are dropped.
     */
    private boolean requesting = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.WHITE);
        setToolbarBackground(new ColorDrawable(Color.WHITE));
        setToolbarBottomLineVisibility(false);
        setContentView(R.layout.activity_login);
        View xyAction = findViewById(R.id.login_xy_action);
        if (xyAction != null) {
            xyAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Opens the login agreement in a web fragment and records an analytics event
                    // under the name as written.
                    bundle.putString("BaseWebFragment.LoadUrl", AppUrls.loginAgreementUrl);
                    startFragment(YXWebFragment.class, bundle);
                    analysisEvent("logion_agreement");
                }
            });
        }
        setupPhoneInput();
        setupGetCodeButton();
        setupDevEntry();
    }

    /**
     * Replaces the translucent bars with solid ones. On M and later it switches to dark status bar
     * icons suitable for the white background, on Lollipop and later it applies the status and
     * navigation bar colours, and it hides the action bar.
     */
    @Override
    protected void fullWindow() {
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(giveStatusBarColor());
            window.setNavigationBarColor(giveNavigationBarColor());
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle data) {
        // Any other action is ignored.
        if ("LoginSuccess".equals(action)) {
            finish();
        }
    }

    @Override
    protected void onKeyboardOpened() {
        View imgView = findViewById(R.id.login_bottom_img);
        if (imgView != null) {
            imgView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onKeyboardClosed() {
        View imgView = findViewById(R.id.login_bottom_img);
        if (imgView != null) {
            imgView.setVisibility(View.VISIBLE);
        }
    }

    private void setupPhoneInput() {
        EditText phoneInput = findViewById(R.id.phone_input);
        if (phoneInput != null) {
            // The limit of 11 matches the length rule checked when requesting a code.
            NUtils.setMaxLength(phoneInput, 11);
            phoneInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    phone = s.toString().trim();
                    onPhoneChanged();
                }
            });
        }
    }

    private void onPhoneChanged() {

    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setupGetCodeButton() {
        TextView getCode = findViewById(R.id.get_code);
        if (getCode != null)
            getCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    analysisEvent("logion_getVerification_code");
                    final EditText phoneInput = findViewById(R.id.phone_input);
                    if (phoneInput == null) {
                        return;
                    }
                    // This local variable shadows the field and is used only for validation;
                    // requestSmsCode reads the field, which the watcher fills from the same
                    // trimmed text.
                    final String phone = phoneInput.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)) {
                        // The runnable passed to toast reopens the keyboard so the user can
                        // correct the number.
                        toast(getString(R.string.login_text_12), new Runnable() {
                            @Override
                            public void run() {
                                showKeyboard();
                            }
                        });
                        return;
                    }
                    // Checks run in order: an empty number shows login_text_12, fewer than 11
                    // characters shows login_text_13, and a first character other than '1' shows
                    // login_text_13 too. For example, "1381234567" (10 characters) fails the
                    // length check and "23812345678" fails the first-character check.
                    final int MAX = 11;
                    if (phone.length() < MAX) {
                        toast(getString(R.string.login_text_13), new Runnable() {
                            @Override
                            public void run() {
                                showKeyboard();
                            }
                        });
                        return;
                    }
                    if (phone.charAt(0) != '1') {
                        toast(getString(R.string.login_text_13), new Runnable() {
                            @Override
                            public void run() {
                                showKeyboard();
                            }
                        });
                        return;
                    }
                    requestSmsCode();
                }
            });
    }

    private void setupDevEntry() {
        View devContainer = findViewById(R.id.dev_container);
        if (devContainer != null) {
            if (BuildInfo.isReleaseBuild()) {
                devContainer.setVisibility(View.GONE);
            } else {
                devContainer.setVisibility(View.VISIBLE);
            }
        }
        View devAction = findViewById(R.id.dev_action);
        if (devAction != null) {
            devAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFragment(DevToolFragment.class);
                }
            });
        }
    }

    private void requestSmsCode() {
        // Guards against duplicate requests from repeated taps while one is in flight.
        if (requesting) return;
        requesting = true;
        Map<String, String> param = new HashMap<>();
        param.put("mobile", phone);
        param.put("act", "login");
        request(AppCBSApi.class, "getSMSCode", param, new ApiCallback() {
            @Override
            public void onWaiting(ApiRequest request) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                showSimpleLoadDialog();
            }

            @Override
            public void onRequest(ApiRequest request) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                showSimpleLoadDialog();
            }

            @Override
            public void onResponse(ApiRequest request, @Nullable Object response) {
                // The untyped response is cast to SMSCodeResult before handling.
                handleResponse(request, (SMSCodeResult) response);
            }

            public void handleResponse(ApiRequest<SMSCodeResult> request, @Nullable SMSCodeResult response) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                closeSimpleLoadDialog();
                // A null response shows the network error tip. A successful result shows
                // login_text_14 and then opens LoginCommitActivity. Any other result shows the
                // server's message.
                if (response != null) {
                    if (response.isSuccess()) {
                        toast(getString(R.string.login_text_14), new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(LoginActivity.this, LoginCommitActivity.class);
                                intent.putExtra("Phone", phone);
                                startActivity(intent);
                            }
                        });
                    } else {
                        toast(response.getMsg());
                    }
                } else {
                    toast(getString(R.string.error_network_error_tip));
                }
                // Clearing the flag here re-enables the get-code button for another attempt.
                requesting = false;
            }

            @Override
            public void onFailure(ApiRequest request, Throwable t) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                closeSimpleLoadDialog();
                toast(getString(R.string.error_network_error_tip));
                requesting = false;
            }

            @Override
            public void onNoNetwork(ApiRequest request) {
                closeSimpleLoadDialog();
                toast(getString(R.string.dialog_text_m2));
                requesting = false;
            }
        });
    }
}
