package unnamed;

import android.support.annotation.Nullable;

/**
 * Answers of one api request, all on the main thread. onResponse gets null when the body does not
 * parse into the result type.
 */
public interface ApiCallback<T> {
    void onRequest(ApiRequest<T> request);

    void onWaiting(ApiRequest<T> request);

    void onResponse(ApiRequest<T> request, @Nullable T result);

    void onFailure(ApiRequest<T> request, Throwable t);

    void onNoNetwork(ApiRequest<T> request);
}
