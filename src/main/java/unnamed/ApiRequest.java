/*
 * Turns api interface methods into HTTP calls on OkHttp. A request is made either by name with a
 * parameter map, or through the proxy from create(context, api) with the call's arguments; either
 * way it keeps the Method and reads its annotations when sent. enqueue runs execute on a shared
 * thread pool and posts the result or the exception to the main thread. execute builds the
 * request, picks a client and turns the body into the type from getResultType.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * One call of an api interface method: the path comes from its @POST/@GET, the result type from
 * its ApiRequest&lt;X&gt; return type. Form calls send their params with the signed-in uid and
 * token; multipart and @Url calls send their arguments.
 */
public class ApiRequest<T> {
    /**
     * The plain client, shared by all requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final OkHttpClient cacheClient = new OkHttpClient.Builder()
            .addInterceptor(new CacheInterceptor(60 * 1000)).build();
    /**
     * Creates threads as needed, so a new thread starts when an enqueue finds none free.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final Method method;
    private final Map<String, ?> params;
    private final Object[] args;

    private ApiRequest(Context context, Method method, Map<String, ?> params, Object[] args) {
        // Keeps the application context, so a request does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.method = method;
        this.params = params;
        this.args = args;
    }

    /**
     * The request for the api method of that name, not yet sent.
     */
    public static <T> ApiRequest<T> create(Context context, Class<?> api, String name, Map<String, ?> params) {
        // The first public method with that name wins, so overloads are not told apart. The
        // request has no arguments, so only params feed a form body.
        for (Method m : api.getMethods()) {
            if (m.getName().equals(name)) return new ApiRequest<>(context, m, params, null);
        }
        throw new IllegalArgumentException(api.getSimpleName() + " has no method " + name);
    }

    /**
     * An implementation of the api interface whose methods return their requests, built from the
     * arguments.
     */
    @SuppressWarnings("unchecked")
    public static <A> A create(final Context context, Class<A> api) {
        // Every method called on the proxy returns a new request holding that method and its
        // arguments; nothing is sent until enqueue or execute.
        return (A) Proxy.newProxyInstance(api.getClassLoader(), new Class[]{api}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return new ApiRequest<>(context, method, null, args);
            }
        });
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when the service is missing or when no network is active and connected.
        return info != null && info.isConnected();
    }

    /**
     * Sends the request on a worker thread; every answer reaches the callback on the main thread.
     */
    public void enqueue(final ApiCallback<T> callback) {
        // When offline, onNoNetwork runs on the caller's thread and nothing is sent. Otherwise
        // onRequest also runs on the caller's thread, before the work is handed off.
        if (!isNetworkConnected(context)) {
            callback.onNoNetwork(this);
            return;
        }
        callback.onRequest(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A parsed result, and the null from a body that does not parse, both reach
                    // onResponse; any exception goes to onFailure.
                    final T result = execute();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(ApiRequest.this, result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ApiRequest.this, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the request on this thread. A body that does not parse gives null.
     */
    @SuppressWarnings("unchecked")
    public T execute() throws IOException {
        // The client depends only on annotations: GET without @Streaming goes through the caching
        // client.
        boolean cached = method.getAnnotation(GET.class) != null && method.getAnnotation(Streaming.class) == null;
        Response response = (cached ? cacheClient : client).newCall(buildRequest()).execute();
        ResponseBody body = response.body();
        // A non-2xx status or a missing body is an error; the response is closed before the
        // exception so its connection is freed.
        if (!response.isSuccessful() || body == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + url());
        }
        Type type = getResultType();
        // A ResponseBody result is handed over open and unread, and the caller must close it.
        if (type == ResponseBody.class) return (T) body;
        try {
            if (type == Bitmap.class) return (T) BitmapFactory.decodeStream(body.byteStream());
            // Gson parse errors are RuntimeExceptions and become null below; an IOException while
            // reading the body still propagates.
            return new Gson().fromJson(body.string(), type);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The body is closed after parsing or decoding, whether that succeeded or failed,
            // except when it was handed over.
            if (type != ResponseBody.class) body.close();
        }
    }

    public Type getResultType() {
        Type type = method.getGenericReturnType();
        // For ApiRequest<IMInfoResult> the type is IMInfoResult; a raw return type gives Object.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
    }

    public String url() {
        Annotation[][] annotations = method.getParameterAnnotations();
        // An argument marked @Url replaces the whole address. Requests made by name have no
        // arguments and skip this search. Otherwise the base URL is joined with the @POST path, or
        // else the @GET path.
        for (int i = 0; args != null && i < args.length; i++) {
            for (Annotation a : annotations[i]) if (a instanceof Url) return String.valueOf(args[i]);
        }
        POST post = method.getAnnotation(POST.class);
        GET get = method.getAnnotation(GET.class);
        return UrlConfig.getBaseUrl() + (post != null ? post.value() : get != null ? get.value() : "");
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(url());
        // GET sends no body, and its params and other arguments are not added to the address.
        if (method.getAnnotation(GET.class) != null) return builder.get().build();
        RequestBody body;
        if (method.getAnnotation(Multipart.class) != null) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < args.length; i++) {
                for (Annotation a : annotations[i]) {
                    // Null arguments are skipped. A @Part with an empty name must be a
                    // MultipartBody.Part, and one with a name must be a RequestBody.
                    if (!(a instanceof Part) || args[i] == null) continue;
                    String name = ((Part) a).value();
                    if (TextUtils.isEmpty(name)) multipart.addPart((MultipartBody.Part) args[i]);
                    else multipart.addFormDataPart(name, null, (RequestBody) args[i]);
                }
            }
            body = multipart.build();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            AppConfig config = AppConfig.getInstance();
            // uid and token are sent only when an app id is set, and a missing token is sent as an
            // empty string. They come before the params, which follow in the map's iteration
            // order.
            if (config != null && !TextUtils.isEmpty(config.getAppId())) {
                form.add("uid", config.getAppId());
                form.add("token", TextUtils.isEmpty(config.getToken()) ? "" : config.getToken());
            }
            if (params != null) {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    // A null param value is sent as an empty string.
                    form.add(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            body = form.build();
        }
        return builder.post(body).build();
    }

    @Override
    public String toString() {
        // Includes params only when the request was made by name with a map.
        return "ApiRequest{" + method.getName() + " " + url() + (params == null ? "" : " " + params) + "}";
    }
}
