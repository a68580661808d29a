/*
 * Starts a file download on a background thread and lets the caller cancel it. download gets a
 * task from DownloadTask, gives it a listener wrapper that re-posts state callbacks to the main
 * looper, and runs it on a new DownloadThread. That thread is kept in mThread so cancelDownload
 * can reach its runnable, and a second download replaces the reference to the first.
 */
package tech.cylavik.component.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 供应用层调用的下载控制类
 */
final class DownloadController {

    /**
     * Set by download and read by cancelDownload; null until the first download.
     */
    private DownloadThread mThread = null;

    /**
     * 开始下载
     *
     * @param uri        下载地址
     * @param outUri     本地保存地址
     * @param listener   通知下载状态变化
     */
    public void download(Context context, String uri, String outUri, DownloadStateListener listener) {
        // The listener is wrapped before the task gets it, so the task can call it from the worker
        // thread while the caller's code still runs on the main thread.
        DownloadRunnable runnable = DownloadTask.getDownloadTask(context, uri, outUri, getUIDownloadStateListener(listener));
        mThread = new DownloadThread(runnable, "download_version_thread");
        mThread.start();
    }

    /**
     * 停止下载
     */
    public void cancelDownload(DownloadStateListener listener) {
        try {
            // A thread that has already ended is skipped; otherwise the runnable is asked to
            // cancel, and the read loop in DownloadTask checks isCanceled after each chunk.
            if (mThread != null && mThread.isAlive()) {
                mThread.getRunnable().cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onCancel is called here directly on the caller's thread, whether or not a download was
        // running.
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * 获取在UI线程中运行的监听对象
     */
    private DownloadStateListener getUIDownloadStateListener(final DownloadStateListener listener) {
        // Null is returned unchanged, and the task then skips every callback because it checks
        // mListener for null.
        if (listener == null) {
            return listener;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        return new DownloadStateListener() {
            @Override
            public void onStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }

            @Override
            public void onProgress(final int percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(percent);
                    }
                });
            }

            @Override
            public void onFinish(final String uri) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(uri);
                    }
                });
            }

            @Override
            public void onCancel() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCancel();
                    }
                });
            }

            @Override
            public void onFailure(final int reason, final Object data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(reason, data);
                    }
                });
            }

            // Not posted to the main thread, so a size that is set can be read back at once by
            // readByteFromStream on the worker thread to compute each percentage.
            @Override
            public void setTotalSize(long totalSize) {
                listener.setTotalSize(totalSize);
            }

            @Override
            public long getTotalSize() {
                return listener.getTotalSize();
            }
        };
    }

}
