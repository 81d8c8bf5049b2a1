/*
 * An OkHttp interceptor that keeps an in-memory copy of responses, keyed by RequestUtils.getKey,
 * and answers a repeat request from that copy until the copy is older than maxAge milliseconds. On
 * a miss it lets the request proceed, reads the whole body into a string, stores the entry and
 * returns the network response. Replayed responses are rebuilt from the cached media type and text
 * and carry a MEMCACHE header. getCachedResponse offers the same lookup outside the chain.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * 网络请求缓存拦截器
 */
public class CacheInterceptor implements Interceptor {
    /**
     * Static, so each new instance's constructor replaces the age limit for every entry, including
     * entries already stored.
     */
    private static long maxAge;
    /**
     * Shared by all instances and keyed by RequestUtils.getKey. Entries are only replaced here,
     * never removed. Synchronized, as requests pass through on several network threads at once.
     */
    private static Map<String, CacheEntry> cacheMap = Collections.synchronizedMap(new HashMap<String, CacheEntry>());

    CacheInterceptor(long maxAge) {
        CacheInterceptor.maxAge = maxAge;
    }

    static void clear() {
        cacheMap.clear();
    }

    static Response getCachedResponse(Request request) {
        CacheEntry cacheEntry = cacheMap == null ? null : cacheMap.get(RequestUtils.getKey(request));
        // Unlike intercept, this returns an unexpired entry even when its cached text is empty.
        return (cacheEntry == null || cacheEntry.isExpired()) ? null : cacheEntry.toResponse(request);
    }

    private static CacheEntry cacheResponse(Request request, Response response) {
        CacheEntry cacheEntry = new CacheEntry();
        cacheEntry.timestamp = System.currentTimeMillis();
        cacheEntry.response = response;
        ResponseBody body = cacheEntry.response.body();
        cacheEntry.mediaType = body == null ? null : body.contentType();
        try {
            if (body == null) {
                cacheEntry.content = "";
            } else {
                BufferedSource source = body.source();
                if (source.isOpen()) {
                    // Buffers the entire body; reading from a clone of the buffer leaves the
                    // original source unread, so whoever receives the returned response can still
                    // consume the body.
                    source.request(Long.MAX_VALUE);
                    cacheEntry.content = source.buffer().clone().readString(RequestUtils.CHARSET);
                } else {
                    cacheEntry.content = "";
                }
            }
            // The put sits inside the try, so if reading the body fails the map is left unchanged
            // while the returned entry still carries the live response.
            cacheMap.put(RequestUtils.getKey(request), cacheEntry);
        } catch (Exception ignored) {
        }
        return cacheEntry;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request newRequest = chain.request();
        CacheEntry cacheEntry = cacheMap.get(RequestUtils.getKey(newRequest));
        // Entries with empty content, from a null or closed body, are never served, so those
        // requests go to the network again.
        if (cacheEntry != null && !cacheEntry.isExpired() && !TextUtils.isEmpty(cacheEntry.content)) {
            // cached
            return cacheEntry.toResponse(newRequest);
        } else {
            CacheEntry entry = cacheResponse(newRequest, chain.proceed(chain.request()));
            return entry.response;
        }
    }

    /**
     * 缓存对象Entry
     */
    static class CacheEntry {
        public long timestamp;
        public Response response;
        public MediaType mediaType;
        public String content;

        private CacheEntry() {
        }

        public boolean isExpired() {
            // The difference is in milliseconds; with maxAge 60000, an entry stored 61 seconds ago
            // gives 61000 > 60000 and is expired.
            return System.currentTimeMillis() - timestamp > maxAge;
        }

        Response toResponse(Request request) {
            ResponseBody body = ResponseBody.create(mediaType, content);
            return response.newBuilder()
                    .addHeader("MEMCACHE", "MEMCACHE")
                    .request(request)
                    .body(body)
                    .build();
        }
    }
}
