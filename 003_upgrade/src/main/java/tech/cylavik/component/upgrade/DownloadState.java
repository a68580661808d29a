package tech.cylavik.component.upgrade;

/**
 * 下载状态MAP
 */
public class DownloadState {
    /**
     * 本地无地址
     */
    public static final int LOCAL_FILE_EMPTY = 601;
    /**
     * 本地文件错误
     */
    public static final int LOCAL_FILE_ERROR = 602;
}
