/*
 * Stand-in for com.mobile.base.http, an outside library that can't be had: only the members that
 * the components call. It does real HTTP through HttpURLConnection.
 */
package com.mobile.base.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of a controller that posts forms: requests run off the main thread and their callbacks run
 * on the main looper, as an async HTTP client's do.
 */
public abstract class BaseController {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected Context mContext;

    public void init(Context context) {
        mContext = context;
    }

    protected abstract Map<String, String> getDefaultHeader();

    protected BaseRequest getDefaultBaseRequest(String url) {
        return new BaseRequest(url);
    }

    protected BaseClient getBaseClientWithHeader() {
        return new BaseClient(getDefaultHeader());
    }

    public interface BaseCallBack<T extends BaseProtocol> {
        void onSuccess(T protocol);

        void onFail(T protocol, int errorCode);
    }

    /**
     * Hands a 200 reply's body to the protocol and calls onSuccess when it parses; anything else
     * calls onFail with the status (-1 when there is none) and sets the protocol's error message.
     */
    public static class AsyncHttpResponseHandlerWrapper<T extends BaseProtocol> {

        private final BaseCallBack<T> mCallBack;
        private final T mProtocol;

        /**
         * The controller is the one that makes the request; the stand-in needs nothing of it.
         */
        public AsyncHttpResponseHandlerWrapper(BaseController controller, BaseCallBack<T> callBack, T protocol) {
            mCallBack = callBack;
            mProtocol = protocol;
        }

        void onResponse(int status, String body, String error) {
            if (status == HttpURLConnection.HTTP_OK && mProtocol.parseFromJSONProtocol(body)) {
                mCallBack.onSuccess(mProtocol);
                return;
            }
            mProtocol.setErrorMessage(error != null ? error
                    : status == HttpURLConnection.HTTP_OK ? "unparsable reply: " + body : "HTTP " + status);
            mCallBack.onFail(mProtocol, status);
        }
    }

    /**
     * Posts a request's params as a form, with the controller's default headers.
     */
    public static class BaseClient {

        private final Map<String, String> mHeaders;

        BaseClient(Map<String, String> headers) {
            mHeaders = headers;
        }

        public void post(final BaseRequest request, final AsyncHttpResponseHandlerWrapper<?> handler) {
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    int status = -1;
                    String body = null;
                    String error = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        OutputStream out = connection.getOutputStream();
                        out.write(formBody(request.getPostParams()).getBytes("UTF-8"));
                        out.close();
                        status = connection.getResponseCode();
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        body = in == null ? "" : readAll(in);
                    } catch (IOException e) {
                        error = e.toString();
                    }
                    final int finalStatus = status;
                    final String finalBody = body;
                    final String finalError = error;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onResponse(finalStatus, finalBody, finalError);
                        }
                    });
                }
            });
        }

        private static String formBody(Map<String, String> params) throws IOException {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            return body.toString();
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        }
    }
}
