/*
 * A thread that keeps its DownloadRunnable, so the controller can reach it later to cancel.
 */
package tech.cylavik.component.upgrade;

/**
 * 封装一个下载子线程
 */
public class DownloadThread extends Thread {
    private DownloadRunnable mRunnable;

    public DownloadThread(DownloadRunnable r, String name) {
        super(r, name);
        mRunnable = r;
    }

    public DownloadRunnable getRunnable() {
        return mRunnable;
    }
}
