/*
 * Base class for a download task that can be stopped: cancel sets a volatile flag that the running
 * body can read through isCanceled from another thread.
 */
package tech.cylavik.component.upgrade;

/**
 * 可取消的下载任务，由DownloadThread执行
 */
public abstract class DownloadRunnable implements Runnable {

    private volatile boolean mCanceled = false;

    /**
     * 取消下载，任务在读取下一段数据后停止
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
