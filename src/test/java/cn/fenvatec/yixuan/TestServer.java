/*
 * Shared test helper holding one StubServer for the whole test JVM, started on first use on port 0
 * so the system picks the port. Every get re-points UrlConfig at it through the system property,
 * logIn talks to the sign-in endpoints directly over OkHttp and saves the session in SP, and await
 * polls a condition while advancing the main looper so work queued there can finish.
 */
package cn.fenvatec.yixuan;

import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import cn.fenvatec.yixuan.base.SP;
import cn.fenvatec.yixuan.result.LoginResult;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;
import unnamed.UrlConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stub server on a free local port, with the app pointed at it, and a wait that lets the
 * request layer's worker thread and the main looper run.
 */
public final class TestServer {
    /**
     * Created once and reused; the synchronized get keeps two threads from starting two servers.
     */
    private static StubServer server;

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = new StubServer(0).start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, not only the first, because a test may point the property elsewhere
        // and rely on the next get to restore it.
        System.setProperty(UrlConfig.SERVER_PROPERTY, server.baseUrl());
        return server;
    }

    /** Logs a phone number in at the stub server and stores the session as the login screen does. */
    public static LoginResult logIn(String mobile) {
        StubServer server = get();
        OkHttpClient client = new OkHttpClient();
        try {
            // The reply to the code request is ignored; the call only makes the server issue a
            // code that lastCode then reads.
            post(client, "/api/sms/code", new FormBody.Builder().add("mobile", mobile).build());
            LoginResult result = new Gson().fromJson(post(client, "/api/user/login", new FormBody.Builder()
                    .add("mobile", mobile).add("code", server.lastCode(mobile)).add("method", "1").build()), LoginResult.class);
            // Copies the first bound device from the login result into SP, so screens that read
            // the bound brush find it.
            SP.getInstance().setBindDeviceMid(result.getFirstMacMid());
            SP.getInstance().setBindDeviceName(result.getFirstMacName());
            SP.getInstance().setBindDeviceAddress(result.getFirstMacAddress());
            YLYixuanApplication.saveUserAuthInfo(result.getUserAuthInfo());
            return result;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String post(OkHttpClient client, String path, FormBody body) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(server.baseUrl() + path).post(body).build()).execute()) {
            // try-with-resources closes the response once its body has been read into a string.
            return response.body().string();
        }
    }

    public static void await(BooleanSupplier done) {
        // Thirty seconds of wall-clock time; going past it throws AssertionError so the test fails
        // instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round advances the main looper by 20 ms of simulated time and sleeps 10 ms of
            // real time so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private TestServer() {
    }
}
