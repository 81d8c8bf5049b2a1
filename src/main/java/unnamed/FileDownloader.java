/*
 * Wraps a FileApi download in a callback that writes the body to path before passing the result
 * on. The listener hears start, progress, finish or failure for the path. The caller's callback
 * sees the usual request steps. Listener and callback are both called with no null checks.
 */
package unnamed;

import android.support.annotation.Nullable;

import com.dalritec.core.base.BaseApplication;
import com.dalritec.core.base.BaseFragment;
import com.dalritec.core.base.api.FileApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Downloads a URL into a file through the request layer. The listener hears of the download
 * under the saved path; the callback gets the response once the file is written.
 */
public class FileDownloader {
    private static final FileDownloader instance = new FileDownloader();

    public static FileDownloader getInstance() {
        return instance;
    }

    public void download(BaseFragment fragment, String url, final String path, final ApiCallback<ResponseBody> callback,
                         final DownloadListener listener) {
        ApiRequest.create(BaseApplication.getInstance(), FileApi.class).downloadFile(url).enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onRequest(ApiRequest<ResponseBody> request) {
                // The listener hears of the start before the caller's callback does.
                listener.onStart(path);
                callback.onRequest(request);
            }

            @Override
            public void onWaiting(ApiRequest<ResponseBody> request) {
                callback.onWaiting(request);
            }

            @Override
            public void onResponse(ApiRequest<ResponseBody> request, @Nullable ResponseBody body) {
                // A null body reaches only the callback, as a null response. The listener hears
                // neither finish nor failure for the path.
                if (body == null) {
                    callback.onResponse(request, null);
                    return;
                }
                try {
                    write(body, new File(path), listener);
                } catch (IOException e) {
                    // A write error goes to both sides as a failure, in place of a response.
                    listener.onFailure(path, e);
                    callback.onFailure(request, e);
                    return;
                }
                listener.onFinish(path);
                callback.onResponse(request, body);
            }

            @Override
            public void onFailure(ApiRequest<ResponseBody> request, Throwable t) {
                // The listener only takes Exception, so a Throwable that is not one, such as an
                // Error, is wrapped in IOException.
                listener.onFailure(path, t instanceof Exception ? (Exception) t : new IOException(t));
                callback.onFailure(request, t);
            }

            @Override
            public void onNoNetwork(ApiRequest<ResponseBody> request) {
                callback.onNoNetwork(request);
            }
        });
    }

    private void write(ResponseBody body, File file, DownloadListener listener) throws IOException {
        File dir = file.getParentFile();
        // Missing parent folders are made first. If that fails, the IOException goes to the
        // failure branch above.
        if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // OkHttp gives -1 as contentLength when the length is unknown, so the progress total can
        // be -1.
        long total = body.contentLength(), done = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            // Progress comes after each chunk of up to 8192 bytes. With full reads, a 20000-byte
            // body reports 8192, 16384, then 20000.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                listener.onProgress(file.getPath(), done, total);
            }
        }
    }
}
