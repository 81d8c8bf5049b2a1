/*
 * Drives the app's request layer (BaseActivity.request with the AppCBSApi interface and a method
 * name) against the test server and records which ApiCallback method answers. It covers the
 * sign-in flow of SMS code, login and a call that needs the stored session. It also covers a
 * server refusal that arrives as a normal response carrying the server's message, an answer with
 * no active network, a body that is not JSON, and a server that has stopped. Each test gets a
 * fresh BaseActivity, and the saved session is cleared afterwards.
 */
package cn.fenvatec.yixuan;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import cn.fenvatec.yixuan.api.AppCBSApi;
import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.result.LoginResult;
import cn.fenvatec.yixuan.result.SMSCodeResult;
import cn.fenvatec.yixuan.result.UserInfoResult;

import com.dalritec.core.base.BaseActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import unnamed.ApiCallback;
import unnamed.ApiRequest;
import unnamed.UrlConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private StubServer server;
    private BaseActivity<?> activity;

    /** Records which callback answered, and with what. */
    static class Recorder<T> implements ApiCallback<T> {
        /**
         * Set by whichever answering callback fires; await polls until it is non-null, so
         * onRequest and onWaiting leave it untouched.
         */
        String answer;
        T result;
        Throwable error;

        public void onRequest(ApiRequest<T> r) {
        }

        public void onWaiting(ApiRequest<T> r) {
        }

        public void onResponse(ApiRequest<T> r, T t) {
            answer = "response";
            result = t;
        }

        public void onFailure(ApiRequest<T> r, Throwable t) {
            answer = "failure";
            error = t;
        }

        public void onNoNetwork(ApiRequest<T> r) {
            answer = "no-network";
        }

        /**
         * Polls through TestServer.await, which also advances the main looper, until one of the
         * three answering callbacks has fired.
         */
        Recorder<T> await() {
            TestServer.await(() -> answer != null);
            return this;
        }
    }

    @Before
    public void setUp() {
        // get() also points UrlConfig at the test server through the system property, which undoes
        // the address override left by the non-JSON test.
        server = TestServer.get();
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Drops the session a login saved so the next test starts signed out; the refusal test
        // depends on this for its sign-in-again message.
        SP.getInstance().clearLoginData();
    }

    private <T> Recorder<T> call(String method, Map<String, String> params) {
        Recorder<T> recorder = new Recorder<>();
        // Each call uses a fresh recorder, so an answer from an earlier call can never satisfy
        // this wait.
        activity.request(AppCBSApi.class, method, params, recorder);
        return recorder.await();
    }

    @Test
    public void smsCodeThenLoginThenSignedInCall() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "13800138000");
        params.put("act", "login");
        Recorder<SMSCodeResult> sms = call("getSMSCode", params);
        assertTrue(sms.result.isSuccess());

        // The server keeps the last code it issued per number; the same map is reused, so mobile
        // and act travel with the login too.
        params.put("code", server.lastCode("13800138000"));
        params.put("method", "1");
        Recorder<LoginResult> login = call("login", params);
        assertTrue(login.result.isSuccess());
        assertFalse(login.result.getUid().isEmpty());
        // Saving the auth info is what the following signed-in call depends on; tearDown clears it
        // again.
        YLYixuanApplication.saveUserAuthInfo(login.result.getUserAuthInfo());

        // The layer adds the stored uid and token, which the server requires here.
        Recorder<UserInfoResult> info = call("getUserInfo", new HashMap<>());
        assertTrue(info.result.isSuccess());
        // A newly signed-in number has no brush bound.
        assertFalse(info.result.isBindOClean());
    }

    @Test
    public void refusalCarriesTheServersMessage() {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", "13800138001");
        params.put("code", "0000");
        Recorder<LoginResult> login = call("login", params);
        // A wrong code is not a transport failure: the layer answers through onResponse, and the
        // refusal sits in the result's success flag and message.
        assertEquals("response", login.answer);
        assertFalse(login.result.isSuccess());
        assertEquals("Wrong verification code", login.result.getMsg());

        // No session is stored in this test, so the signed-in call comes back as a response with
        // the server's sign-in message rather than a failure.
        Recorder<UserInfoResult> info = call("getUserInfo", new HashMap<>());
        assertEquals("Please sign in again", info.result.getMsg());
    }

    @Test
    public void offlineAnswersNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the layer answer onNoNetwork; the params can be empty
        // because only the kind of answer is checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        Recorder<SMSCodeResult> sms = call("getSMSCode", new HashMap<>());
        assertEquals("no-network", sms.answer);
    }

    @Test
    public void bodyThatDoesNotParseGivesNullAndIoErrorGivesFailure() throws Exception {
        // A throwaway HTTP server on a free port that answers every path with status 200 and an
        // HTML body.
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", ex -> {
            byte[] body = "<html>not json".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        garbage.start();
        try {
            // Overrides the server address for this call only; the next setUp's TestServer.get
            // restores it.
            System.setProperty(UrlConfig.SERVER_PROPERTY, "http://127.0.0.1:" + garbage.getAddress().getPort());
            Recorder<SMSCodeResult> sms = call("getSMSCode", new HashMap<>());
            assertEquals("response", sms.answer);
            // An unparseable 200 body still arrives through onResponse, with a null result.
            assertNull(sms.result);
        } finally {
            garbage.stop(0);
        }
        // The property still names the stopped server, so the connection fails and onFailure
        // answers.
        Recorder<SMSCodeResult> down = call("getSMSCode", new HashMap<>());
        assertEquals("failure", down.answer);
    }
}
