package tech.cylavik.component.upgrade;

/**
 * 下载状态通知接口
 */
public interface DownloadStateListener {

    void onStart();

    /**
     * @param progress 当前百分比
     */
    void onProgress(int progress);

    /**
     * @param uri 本地地址
     */
    void onFinish(String uri);

    /**
     * 下载任务取消时调用
     */
    void onCancel();

    void onFailure(int reason, Object data);

    void setTotalSize(long totalSize);
    long getTotalSize();

}
