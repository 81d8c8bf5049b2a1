/*
 * Runs three separate paths. display and load hand a URL to the Fresco view. loadBitmap reuses the
 * FileApi download and decodes the body into a Bitmap. startDownload returns a DownloadManager id,
 * which the caller passes to installApk to open that file.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalritec.core.base.BaseApplication;
import com.dalritec.core.base.api.FileApi;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Images into SimpleDraweeViews, bitmaps through the request layer, and app packages through the
 * system DownloadManager.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void display(SimpleDraweeView view, String url) {
        // display only calls load.
        load(view, url);
    }

    public void load(SimpleDraweeView view, String url) {
        // A null view, or a null or empty URL, is ignored and the view keeps its current image.
        if (view != null && !TextUtils.isEmpty(url)) view.setImageURI(Uri.parse(url));
    }

    /**
     * Fetches the image at url and decodes it; the callback gets null for what does not decode.
     */
    public void loadBitmap(String url, final ApiCallback<Bitmap> callback) {
        final ApiRequest<ResponseBody> request = ApiRequest.create(BaseApplication.getInstance(), FileApi.class).downloadFile(url);
        // The cast changes only the static type, so the Bitmap callback gets a request of its own
        // type. It is the same request object.
        @SuppressWarnings("unchecked") final ApiRequest<Bitmap> bitmapRequest = (ApiRequest<Bitmap>) (ApiRequest<?>) request;
        request.enqueue(new ApiCallback<ResponseBody>() {
            @Override
            public void onRequest(ApiRequest<ResponseBody> r) {
                callback.onRequest(bitmapRequest);
            }

            @Override
            public void onWaiting(ApiRequest<ResponseBody> r) {
                callback.onWaiting(bitmapRequest);
            }

            @Override
            public void onResponse(ApiRequest<ResponseBody> r, @Nullable ResponseBody body) {
                // bitmap stays null when the body is null, when reading fails, or when
                // decodeByteArray cannot decode the bytes. All three reach onResponse, not
                // onFailure.
                Bitmap bitmap = null;
                if (body != null) {
                    try {
                        byte[] bytes = body.bytes();
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (IOException ignored) {
                    }
                }
                callback.onResponse(bitmapRequest, bitmap);
            }

            @Override
            public void onFailure(ApiRequest<ResponseBody> r, Throwable t) {
                callback.onFailure(bitmapRequest, t);
            }

            @Override
            public void onNoNetwork(ApiRequest<ResponseBody> r) {
                callback.onNoNetwork(bitmapRequest);
            }
        });
    }

    /**
     * Enqueues url into the public Download folder as fileName; the listener hears the id once the
     * system reports the download complete.
     */
    public long startDownload(String fileName, String url, final DownloadProgressListener listener) {
        final Context context = BaseApplication.getInstance();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // Marks the file as an Android package archive, the type installApk later opens it as.
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The id the system assigns is returned to the caller and also matched inside the receiver
        // below.
        final long id = dm.enqueue(request);
        // Registered on the application context, the receiver hears every completed download, and
        // it skips those with other ids.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                // It unregisters on its own id, so each call's receiver reports at most once.
                c.unregisterReceiver(this);
                if (listener != null) listener.onDownloadStarted(id);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return id;
    }

    /**
     * Opens the package installer on the downloaded file.
     */
    public void installApk(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // This is null when the id has no successfully downloaded file, and then nothing opens.
        Uri uri = dm.getUriForDownloadedFile(downloadId);
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer, and the read grant lets it
        // open the download's content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
