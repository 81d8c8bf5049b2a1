/*
 * Lets the user save an image, given by URL in the "ImageUrl" argument, to the device gallery, or
 * cancel. Tapping album checks the storage permission and downloads at once if the check passes.
 * Otherwise the save resumes from onPermissionResult when WRITE_EXTERNAL_STORAGE is granted while
 * the fragment is visible. The file is downloaded to a cache path derived from the URL, and a
 * media scanner broadcast is then sent for it. A message is shown, and its Runnable finishes the
 * fragment.
 */
package cn.fenvatec.common;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalritec.core.base.BaseActivity;
import com.dalritec.core.base.BaseFragment;
import com.dalritec.core.base.NUtils;

import java.io.File;

import okhttp3.ResponseBody;

import unnamed.ApiRequest;
import unnamed.ApiCallback;
import unnamed.CommonApi;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.FileDownloader;
import unnamed.DownloadListener;
import unnamed.PermissionRequester;
import unnamed.PermissionUtils;

public class SaveImageFragment extends BaseFragment<CommonApi> {

    /**
     * Stays null without arguments and is empty if the key is missing; downloadImage then returns
     * without doing anything.
     */
    private String imageUrl;

    @Override
    protected View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_image, container, false);
    }

    @Override
    protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewReady(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            imageUrl = args.getString("ImageUrl", "");
        }

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        view.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
    }

    @Override
    public void onPermissionResult(String permission, boolean granted) {
        super.onPermissionResult(permission, granted);

        // The isVisible check stops a grant that arrives after the fragment is hidden from
        // starting a download.
        if (granted && isVisible()) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                saveImage();
            }
        }

        // Any denied permission shows the toast, not only the storage one.
        if (!granted) showToast(getResString(R.string.no_permission));
    }

    private void saveImage() {
        // When the check returns false, nothing is downloaded here; the save continues only
        // through onPermissionResult.
        if (PermissionUtils.checkStoragePermission(new PermissionRequester(this))) {
            downloadImage(imageUrl);
        }
    }

    private void downloadImage(final String url) {
        if (TextUtils.isEmpty(url)) return;
        // Naming the file by the URL's hash maps the same URL to the same file; with cache dir
        // "/c", the path is "/c/<hash>.jpg".
        final String filePath = AppConfig.getInstance().getCacheDir()
                + File.separator
                + NUtils.hash(url)
                + ".jpg";

        // download image
        FileDownloader.getInstance().download(this, url, filePath, new ApiCallback<ResponseBody>() {
            @Override
            public void onResponse(ApiRequest<ResponseBody> request, @Nullable ResponseBody response) {
                handleResponse(request, response);
            }

            @Override
            public void onWaiting(ApiRequest<ResponseBody> request) {
                // Waiting and request-start both show the loading indicator, so it is visible from
                // queueing onward.
                showLoading();
            }

            @Override
            public void onRequest(ApiRequest<ResponseBody> request) {
                showLoading();
            }

            public void handleResponse(ApiRequest<ResponseBody> request, @Nullable ResponseBody response) {
                BaseActivity activity = (BaseActivity) getActivity();
                // A null body or a detached fragment hides loading and closes the fragment without
                // scanning the file.
                if (response == null || activity == null) {
                    hideLoading();
                    finish();
                    return;
                }

                // The scan-file broadcast asks the media scanner to index the downloaded file so
                // it appears in the gallery.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(filePath)));
                activity.sendBroadcast(intent);
                hideLoading();
                // Closing is deferred to the Runnable passed with the success message, not done
                // here.
                showMessage(getResString(R.string.dialog_text_2), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(ApiRequest<ResponseBody> request, Throwable throwable) {
                // Unlike a null response, failure and no-network keep the fragment open, so the
                // user can tap album again.
                hideLoading();
                showToast(getResString(R.string.dialog_text_3));
            }

            @Override
            public void onNoNetwork(ApiRequest<ResponseBody> request) {
                hideLoading();
                showToast(getResString(R.string.dialog_text_3));
            }
        }, new DownloadListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onProgress(String url, long fileSize, long downloadedSize) {

            }

            @Override
            public void onFailure(String url, Exception exception) {

            }

            @Override
            public void onFinish(String url) {

            }
        });
    }

}
