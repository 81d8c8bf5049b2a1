package unnamed;

/**
 * 下载监听器
 */
public interface DownloadListener {

    /**
     * 下载开始
     *
     * @param tag 资源
     */
    void onStart(String tag);

    /**
     * 下载进度
     *
     * @param fileSizeDownloaded 已下载大小
     * @param fileSize           文件大小
     * @param tag                资源
     */
    void onProgress(String tag, long fileSizeDownloaded, long fileSize);

    /**
     * 下载完成
     *
     * @param tag 资源
     */
    void onFinish(String tag);

    /**
     * 下载失败
     *
     * @param tag       资源
     * @param exception 异常
     */
    void onFailure(String tag, Exception exception);
}
