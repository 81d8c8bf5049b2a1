package unnamed;

import android.net.Uri;

/**
 * 图片URI尺寸解析器回调
 */
public interface UriSizeListener {
    // 尺寸返回
    void onSizeResolved(Uri uri, int width, int height);
}
