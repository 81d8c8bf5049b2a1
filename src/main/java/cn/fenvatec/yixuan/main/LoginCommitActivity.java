/*
 * Runs the second step of a phone login. It shows the number passed in the intent, takes the SMS
 * code the user types, and posts the number and code to the login API. A Timer counts down from 60
 * one tick per second and keeps the resend button off until it ends; each tick posts label updates
 * to the UI thread, and the countdown fields are shared by both threads. onCreate and onNewIntent
 * run the same steps in order: parse the intent (which resets state), bind the code field and
 * login button, reset the resend button, and start a fresh countdown. After a successful login the
 * code stores device and auth data, opens the main screen and sends "LoginSuccess", which this
 * activity answers by finishing.
 */
package cn.fenvatec.yixuan.main;

import android.content.Context;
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
import cn.fenvatec.yixuan.YLYixuanApplication;
import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.result.LoginResult;
import cn.fenvatec.yixuan.result.SMSCodeResult;

import com.dalritec.core.base.NUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.AppNavigator;
import unnamed.BuildInfo;

public class LoginCommitActivity extends ResizeActivity {
    /**
     * True while a countdown runs; resend clicks are ignored then, and the resend button stays
     * disabled.
     */
    private boolean isCounting = false;

    private final int totalCountdownSeconds = 60;
    /**
     * Seconds left in the current countdown; set back to 60 by parseIntent and startCountdown, and
     * lowered by one each timer tick.
     */
    private int remainingSeconds = totalCountdownSeconds;

    /**
     * Never null once parseIntent has run; an empty value keeps the resend button disabled.
     */
    private String phone = "";
    /**
     * Trimmed text of the code field, updated on every edit; login is enabled only while this is
     * non-empty.
     */
    private String code = "";

    /**
     * runCountdown cancels any earlier timer before replacing it. This field is set to null when
     * the count reaches zero or resetResendButton runs.
     */
    private Timer countdownTimer;
    /**
     * Blocks repeat SMS-code requests until one of that request's final callbacks clears it.
     */
    private boolean isRequesting = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.WHITE);
        setToolbarBackground(new ColorDrawable(Color.WHITE));
        showToolbarNavigationIcon();
        setToolbarBottomLineVisibility(false);
        setContentView(R.layout.activity_login_commit);
        // parseIntent must come first, because the resend button's enabled state depends on phone
        // and isCounting. resetResendButton goes before startCountdown so that its posted restore
        // finds isCounting true and does nothing.
        parseIntent(getIntent());
        bindCodeInput();
        bindLoginButton();
        resetResendButton();
        startCountdown();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticks so they no longer post updates to this destroyed activity's views.
        if (countdownTimer != null) countdownTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the new intent, not the one the activity
        // started with.
        setIntent(intent);
        parseIntent(intent);
        bindCodeInput();
        bindLoginButton();
        resetResendButton();
        startCountdown();
    }

    @Override
    protected void fullWindow() {
        Window window = getWindow();

        // The translucent flags are cleared so the bar colours set below take effect.
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag makes the status bar icons dark, so they can be read on a
            // light bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(giveStatusBarColor());
            window.setNavigationBarColor(giveNavigationBarColor());
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    public void onReceiveLocalBroadcastReceiver(String action, Bundle bundle) {
        // This action is broadcast by submitLogin after a successful login.
        if ("LoginSuccess".equals(action)) {
            finish();
        }
    }

    private void parseIntent(Intent intent) {
        if (intent == null)
            return;
        // Resets all per-screen state, so an activity reused through onNewIntent starts like a new
        // one.
        remainingSeconds = totalCountdownSeconds;
        isCounting = false;
        isRequesting = false;
        code = "";
        phone = intent.getStringExtra("Phone");
        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }
        TextView phone_label = (TextView)findViewById(R.id.phone_label);
        if (phone_label != null) {
            // An 11-character number is split 3-4-4 before display, e.g. "12345678901" becomes
            // "123 4567 8901". A number of any other length is shown as given.
            if (phone.length() == 11) {
                String ph1 = phone.substring(0, 3);
                String ph2 = phone.substring(3, 7);
                String ph3 = phone.substring(7, 11);
                phone_label.setText(getString(R.string.login_text_7, String.format(Locale.CHINESE, "%s %s %s", ph1, ph2, ph3)));
            } else {
                phone_label.setText(getString(R.string.login_text_7, phone));
            }
        }
    }

    private void bindCodeInput() {
        EditText edit = (EditText)findViewById(R.id.code_input);
        if (edit != null) {
            NUtils.setMaxLength(edit, 4);
            // A new intent starts over with an empty field, as the stored code is.
            edit.setText("");
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    // Trimmed, so whitespace alone cannot enable the login button.
                    code = s.toString().trim();
                    updateLoginButton();
                }
            });

            TextView recode = (TextView)findViewById(R.id.recode);
            if (recode != null) {
                // Enabled only when no countdown is running and a phone number is known.
                recode.setEnabled(!isCounting && phone.length() > 0);
                if (isCounting) {
                    runCountdown(recode);
                }
                recode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing while a countdown runs; requestSmsCode then applies its own
                        // in-flight check.
                        if (!isCounting) {
                            requestSmsCode();
                            analysisEvent("logion_getVerification_code_again");
                        }
                    }
                });
            }
        }
    }

    private void updateLoginButton() {
        TextView login = (TextView)findViewById(R.id.login);
        if (login != null) {
            login.setEnabled(!TextUtils.isEmpty(code));
        }
    }

    private void bindLoginButton() {
        TextView login = (TextView)findViewById(R.id.login);
        if (login != null) {
            // Starts disabled; the code field's watcher enables it through updateLoginButton once
            // a code is typed.
            login.setEnabled(false);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitLogin();
                    analysisEvent("logion_getVerification_code_login");
                }
            });
        }
    }

    /**
     * Runs when the screen opens and after each successful SMS request: it sets the counting flag,
     * disables the resend button and restarts the count from 60.
     */
    private void startCountdown() {
        final TextView textView = (TextView)findViewById(R.id.recode);
        if (textView != null) {
            isCounting = true;
            textView.setEnabled(false);
            remainingSeconds = totalCountdownSeconds;
            runCountdown(textView);
        }
    }

    /**
     * Runs a tick at once and then every 1000 ms on the Timer's own thread. Each tick posts a UI
     * update and then lowers remainingSeconds. The posted update reads the count when it runs on
     * the UI thread, not when the tick fires.
     */
    private void runCountdown(final TextView textView) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The countdown is over: the timer stops, and the resend label and colour are
                // restored. The button is enabled again if a phone number is known.
                if (remainingSeconds == 0) {
                    isCounting = false;
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(R.string.login_text_10);
                            textView.setTextColor(getResources().getColor(R.color.base_color));
                            textView.setEnabled(phone.length() > 0);
                        }
                    });
                } else {
                    textView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because the count may reach 0
                            // between the post and this run.
                            if (remainingSeconds == 0) {
                                isCounting = false;
                                if (countdownTimer != null) {
                                    countdownTimer.cancel();
                                    countdownTimer = null;
                                }
                                textView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        textView.setText(R.string.login_text_10);
                                        textView.setTextColor(getResources().getColor(R.color.base_color));
                                        textView.setEnabled(phone.length() > 0);
                                    }
                                });
                            } else {
                                // Grey text while the countdown runs; base_color returns once it
                                // ends.
                                textView.setTextColor(0xff717171);
                                // Puts the remaining seconds into the countdown label.
                                textView.setText(getString(R.string.login_text_11, remainingSeconds));
                            }
                        }
                    });
                }
                --remainingSeconds;
            }
        }, 0, 1000);
    }

    /**
     * Stops any running countdown and, on a later UI message, restores the idle resend label.
     */
    private void resetResendButton() {
        if (countdownTimer != null) {
            isCounting = false;
            countdownTimer.cancel();
            countdownTimer = null;
        }
        final TextView textView = (TextView)findViewById(R.id.recode);
        if (textView != null) {
            // Posted, so this runs after the current UI message. A countdown started right after
            // it keeps the button, so nothing is restored then.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    if (isCounting) return;
                    textView.setText(R.string.login_text_10);
                    textView.setTextColor(getResources().getColor(R.color.base_color));
                    textView.setEnabled(phone.length() > 0);
                }
            });
        }
    }

    /**
     * Toggles the soft keyboard; a rejected login calls it so the user can type the code again.
     */
    private void toggleSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void requestSmsCode() {
        // Only one SMS request runs at a time. onNoNetwork, onResponse and onFailure each clear
        // the flag again.
        if (isRequesting) return;
        isRequesting = true;
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("act", "login");
        request(AppCBSApi.class, "getSMSCode", params, new ApiCallback<SMSCodeResult>() {
            @Override
            public void onNoNetwork(ApiRequest<SMSCodeResult> request) {
                closeSimpleLoadDialog();
                toast(getString(R.string.dialog_text_m2));
                isRequesting = false;
            }

            @Override
            public void onWaiting(ApiRequest<SMSCodeResult> request) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                showSimpleLoadDialog();
            }

            @Override
            public void onRequest(ApiRequest<SMSCodeResult> request) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                showSimpleLoadDialog();
            }

            @Override
            public void onResponse(ApiRequest<SMSCodeResult> request, @Nullable SMSCodeResult result) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                closeSimpleLoadDialog();
                // A null result counts as a network error; no countdown starts.
                if (result != null) {
                    if (result.isSuccess()) {
                        // Only a successful request restarts the countdown. Any failure leaves the
                        // resend button as it was, so the user can try again.
                        startCountdown();
                        toast(getString(R.string.login_text_14));
                    } else {
                        toast(result.getMsg());
                    }
                } else {
                    toast(getString(R.string.error_network_error_tip));
                }
                isRequesting = false;
            }

            @Override
            public void onFailure(ApiRequest<SMSCodeResult> request, Throwable error) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                closeSimpleLoadDialog();
                toast(getString(R.string.error_network_error_tip));
                isRequesting = false;
            }
        });
    }

    private void submitLogin() {
        // Sends the shown phone number and the trimmed code from the input field.
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("code", code);
        params.put("method", "1");
        request(AppCBSApi.class, "login", params, new ApiCallback<LoginResult>() {
            @Override
            public void onNoNetwork(ApiRequest<LoginResult> request) {
                toast(getString(R.string.dialog_text_m2));
            }

            @Override
            public void onWaiting(ApiRequest<LoginResult> request) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                showSimpleLoadDialog();
            }

            @Override
            public void onRequest(ApiRequest<LoginResult> request) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                showSimpleLoadDialog();
            }

            @Override
            public void onResponse(ApiRequest<LoginResult> request, @Nullable final LoginResult result) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                if (result != null) {
                    closeSimpleLoadDialog();
                    if (result.isSuccess()) {
                        // The first device's mid, name and address from the result are saved to SP
                        // before the success toast.
                        SP.getInstance().setBindDeviceMid(result.getFirstMacMid());
                        SP.getInstance().setBindDeviceName(result.getFirstMacName());
                        SP.getInstance().setBindDeviceAddress(result.getFirstMacAddress());
                        // Saving auth, opening the main screen and broadcasting all happen inside
                        // the Runnable given to toast. Auth is saved before main opens, and the
                        // broadcast that finishes this activity is sent last.
                        toast(getString(R.string.login_text_15), new Runnable() {
                            @Override
                            public void run() {
                                YLYixuanApplication.saveUserAuthInfo(result.getUserAuthInfo());
                                AppNavigator.openMain(LoginCommitActivity.this);
                                sendLocalBroadcast("LoginSuccess", null);
                            }
                        });
                    } else {
                        // Shows the server's message, then toggles the keyboard through the
                        // Runnable given to toast.
                        toast(result.getMsg(), new Runnable() {
                            @Override
                            public void run() {
                                toggleSoftInput();
                            }
                        });
                    }
                } else {
                    // A null result counts as a network error.
                    closeSimpleLoadDialog();
                    toast(getString(R.string.error_network_error_tip));
                }
            }

            @Override
            public void onFailure(ApiRequest<LoginResult> request, Throwable error) {
                BuildInfo.logDebug("LoginActivity", request.toString());
                // Closes the loading dialog that onWaiting or onRequest opened.
                closeSimpleLoadDialog();
                toast(getString(R.string.error_network_error_tip));
            }
        });
    }
}
