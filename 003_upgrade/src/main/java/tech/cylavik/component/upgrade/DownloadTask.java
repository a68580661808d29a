/*
 * Downloads a URI with HTTP GET into memory and writes the bytes to a local path, reporting each
 * stage to a DownloadStateListener. getDownloadTask always returns an HttpDownloadTask. Its run
 * connects, reads the whole body through readByteFromStream while publishing percentages, then
 * stores it through saveFile. Each failure path calls onFailure once and returns, so onFinish is
 * reached only after a successful save, and a cancel seen after reading ends the run with no
 * further callback.
 */
package tech.cylavik.component.upgrade;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import tech.cylavik.component.upgrade.utils.NetworkUtils;

/**
 * 通过URI下载文件并保存
 */
final class DownloadTask {

    /**
     * 连接的网络超时时间
     */
    private static final int CONNECT_TIMEOUT = 30000;

    /**
     * Callers receive it as a DownloadRunnable, so the same cancel and isCanceled calls work on
     * it.
     */
    public static DownloadRunnable getDownloadTask(Context context, String uri, String outUri, DownloadStateListener listener) {
        return new HttpDownloadTask(context, uri, outUri, listener);
    }

    /**
     * 基础下载任务，包含读取数据流和保存文件的功能
     */
    private abstract static class BaseDownloadTask extends DownloadRunnable {
        protected Context mContext = null;
        protected DownloadStateListener mListener;
        protected String mOutUri = null;
        protected String mUri = null;

        public BaseDownloadTask(Context context, String uri, String outUri, DownloadStateListener listener) {
            mContext = context;
            this.mUri = uri;
            this.mOutUri = outUri;
            this.mListener = listener;
        }

        /**
         * 保存文件
         *
         * @param buffer  文件的二进制数据
         * @param fileUri 文件本地路径
         * @return false表示已通过onFailure报告失败
         */
        protected boolean saveFile(byte[] buffer, final String fileUri) {

            // An empty or null path is reported as LOCAL_FILE_EMPTY, with the path itself as data.
            if (TextUtils.isEmpty(fileUri)) {
                if (mListener != null) {
                    mListener.onFailure(DownloadState.LOCAL_FILE_EMPTY, fileUri);
                }
                return false;
            }

            File saveFile = new File(fileUri);

            boolean result = true;
            // Missing parent folders are created. A path with no parent, such as a bare file name,
            // skips this step and result stays true.
            if (saveFile.getParentFile() != null && !saveFile.getParentFile().exists()) {
                result = saveFile.getParentFile().mkdirs();
            }

            if (!result) {// 创建文件夹失败
                if (mListener != null) {
                    mListener.onFailure(DownloadState.LOCAL_FILE_ERROR, fileUri);
                }
                return false;
            }

            FileOutputStream fos = null;
            try {
                // The stream is not opened in append mode, so any file already at the path is
                // replaced.
                fos = new FileOutputStream(saveFile);
                fos.write(buffer);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onFailure(DownloadState.LOCAL_FILE_ERROR, fileUri);
                }
                // The finally block still closes the stream before this false reaches the caller.
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        /**
         * 读取流中的数据，并转换为二进制byte
         *
         * @throws java.io.IOException
         */
        protected byte[] readByteFromStream(InputStream inStream) throws IOException {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // The body is read in 1024-byte chunks and kept whole in memory until the end of the
            // stream.
            byte[] buffer = new byte[1024];
            int len = -1;
            long total = 0;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
                total = total + len;
                try {
                    if (mListener != null) {
                        int percent = 0;
                        // A negative total size shows 100 at once. Otherwise, for 512 of 2048
                        // bytes, 512/2048.0 is 0.25, which gives 25. A total of 0 divides to
                        // Infinity, which casts to Integer.MAX_VALUE and is clamped to 100.
                        if (mListener.getTotalSize() < 0) {
                            percent = 100;
                        } else {
                            percent = (int) ((total / (mListener.getTotalSize() * 1.0f)) * 100);
                        }
                        if (percent < 0) {
                            percent = 0;
                        } else if (percent > 100) {
                            percent = 100;
                        }
                        mListener.onProgress(percent);
                        // Breaking here returns the bytes read so far; run then sees isCanceled
                        // and drops them.
                        if (isCanceled()) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            outStream.close();
            inStream.close();
            return outStream.toByteArray();
        }
    }

    private static class HttpDownloadTask extends BaseDownloadTask {

        public HttpDownloadTask(Context context, String uri, String outUri, DownloadStateListener listener) {
            super(context, uri, outUri, listener);
        }

        @Override
        public void run() {
            // onStart is sent before connecting, so a listener sees it even when the connection
            // fails.
            if (mListener != null) {
                mListener.onStart();
            }
            HttpURLConnection connection = null;
            try {
                connection = createHttpConnection(mContext, mUri);
                int responseCode = connection.getResponseCode();
                // Only HTTP 200 counts as success; any other code, such as 404, goes to onFailure
                // with that code and null data.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    byte[] content = readByteFromStream(connection.getInputStream());
                    if (isCanceled()) return;// 已取消，onCancel已由DownloadController通知
                    if (content != null && content.length > 0) {
                        if (!saveFile(content, mOutUri)) return;
                    } else {
                        if (mListener != null) {
                            // An empty body is reported with the 200 code as reason and the method
                            // name as data.
                            mListener.onFailure(responseCode, "readByteFromStream");
                        }
                        return;
                    }
                } else {
                    if (mListener != null) {
                        mListener.onFailure(responseCode, null);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mListener != null) {
                    try {
                        // The reason is the response code when a connection exists, and -1 when
                        // none does. Reading the code can itself throw, and the inner catch turns
                        // that case into -1 as well.
                        mListener.onFailure(connection == null ? -1 : connection.getResponseCode(), e);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        mListener.onFailure(-1, e);// 无法获取响应码时使用-1
                    }
                }
                return;
            } finally {
                if (connection != null) {
                    // The connection is released on every path, including the early returns above.
                    connection.disconnect();
                }
            }
            // Reached only when no branch has returned, which means the file was saved.
            if (mListener != null) {
                mListener.onFinish(mOutUri);
            }
        }

        /**
         * 拿到URLConnection对象
         */
        private static HttpURLConnection createHttpConnection(final Context context,
                                                              final String urlHref) throws IOException {
            // The connection built by NetworkUtils only gains a 30-second connect timeout and the
            // GET method here.
            HttpURLConnection connection = NetworkUtils.setupNetwork(context, urlHref);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod("GET");
            return connection;
        }
    }

}
