/*
 * Robolectric tests for LoginActivity and LoginCommitActivity, backed by the StubServer from
 * TestServer. The first test covers the local phone checks, read from toast text, then the
 * server's rejection, the code-sent toast, and the delayed start of the code screen with the phone
 * passed as an extra. It also covers the agreement link and the offline message. The second test
 * requests a code and opens the commit screen directly. It enters a wrong code and then the code
 * the server really sent, and checks that the login is stored and both screens close.
 */
package cn.fenvatec.yixuan.main;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalritec.core.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import cn.fenvatec.yixuan.R;
import cn.fenvatec.yixuan.TestServer;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.base.YXWebFragment;
import stubserver.StubServer;
import unnamed.AppUrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3, J4, J5: asking for an SMS code (the keyboard hiding the bottom image), logging in with it,
 * the agreement page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final StubServer server = TestServer.get();

    /**
     * Returns only the latest toast's text, so a check made after several taps sees just the last
     * message.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Replaces the phone field's text and presses get_code, so each call starts a fresh validation
     * or request.
     */
    private static void tap(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.phone_input)).setText(phone);
        login.findViewById(R.id.get_code).performClick();
    }

    @Test
    public void codeRequestChecksThePhoneThenOpensTheCodeScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The keyboard shrinks the window: the bottom image hides until it grows back.
        View content = login.findViewById(android.R.id.content), image = login.findViewById(R.id.login_bottom_img);
        int height = content.getHeight();
        // Laying out the content at half its height is what the screen treats as the keyboard
        // being open; laying it out at full height again brings the image back.
        content.layout(0, 0, content.getWidth(), height / 2);
        assertEquals(View.GONE, image.getVisibility());
        content.layout(0, 0, content.getWidth(), height);
        assertEquals(View.VISIBLE, image.getVisibility());

        // An empty phone gives login_text_12 and a ten-digit number starting with 2 gives
        // login_text_13; both are read at once, without waiting, because they come from local
        // checks.
        tap(login, "");
        assertEquals(login.getString(R.string.login_text_12), toast());
        tap(login, "2380013800");
        assertEquals(login.getString(R.string.login_text_13), toast());
        // Eleven characters ending in a letter get past the local check, so the server's own error
        // comes back and has to be awaited.
        tap(login, "1380013800x");
        TestServer.await(() -> "Invalid phone number".equals(toast()));
        tap(login, "13800138000");
        TestServer.await(() -> login.getString(R.string.login_text_14).equals(toast()));
        // The code screen starts only after a delay, and two seconds of looper time lets it fire.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginCommitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800138000", next.getStringExtra("Phone"));

        login.findViewById(R.id.login_xy_action).performClick();
        Intent agreement = shadowOf(login).getNextStartedActivity();
        assertEquals(YXWebFragment.class.getName(), agreement.getStringExtra(BaseActivity.EXTRA_FRAGMENT));
        assertEquals(AppUrls.loginAgreementUrl, agreement.getStringExtra("BaseWebFragment.LoadUrl"));

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) login.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the request stops at the dialog_text_m2 message.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(login, "13800138001");
        TestServer.await(() -> login.getString(R.string.dialog_text_m2).equals(toast()));
    }

    @Test
    public void theServersCodeLogsInStoresTheUserOpensMainAndClosesBothLoginScreens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login, "13900139000");
        TestServer.await(() -> login.getString(R.string.login_text_14).equals(toast()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginCommitActivity.class).putExtra("Phone", "13900139000");
        LoginCommitActivity commit = Robolectric.buildActivity(LoginCommitActivity.class, intent).setup().get();
        // The commit screen shows the phone number grouped 3-4-4.
        assertTrue(((TextView) commit.findViewById(R.id.phone_label)).getText().toString().contains("139 0013 9000"));
        TextView recode = commit.findViewById(R.id.recode);
        // login_text_11 is formatted with 0, and each 0 is turned into [1-6]?\d, so any countdown
        // value from 0 to 69 matches.
        TestServer.await(() -> recode.getText().toString().matches(commit.getString(R.string.login_text_11, 0).replace("0", "[1-6]?\\d")));

        EditText code = commit.findViewById(R.id.code_input);
        code.setText("123456");
        // The field keeps only four characters, so 123456 is cut to 1234.
        assertEquals("1234", code.getText().toString());
        // Picks a four-digit code that differs from the one the server last sent, so this login
        // attempt is sure to be wrong.
        code.setText("0000".equals(server.lastCode("13900139000")) ? "1111" : "0000");
        commit.findViewById(R.id.login).performClick();
        TestServer.await(() -> "Wrong verification code".equals(toast()));

        code.setText(server.lastCode("13900139000"));
        commit.findViewById(R.id.login).performClick();
        TestServer.await(() -> commit.getString(R.string.login_text_15).equals(toast()));
        // The main screen opens after a delay, and idling two seconds lets it start and both login
        // screens finish.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(SP.getInstance().isLogin());
        assertEquals(MainActivity.class.getName(), shadowOf(commit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(commit.isFinishing());
        assertTrue(login.isFinishing());
    }
}
