/*
 * Reports a device's push token, and app launches from push messages, to a backend whose host
 * depends on a chosen environment. A single lazily created instance holds the app id set by init,
 * the last token sent, and the base URL that setEnv switches. mAppId stays 0 until init runs. Each
 * request builds a POST through the base controller and pairs a callback that only logs with a
 * CommonProtocol parser. It then posts the request asynchronously. unBindUser resends the
 * remembered token with user id -1.
 */
package tech.cylavik.component.mipushcollect;

import android.content.Context;
import android.util.Log;

import com.mobile.base.http.BaseController;
import com.mobile.base.http.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class MiPushCollectController extends BaseController
{
    public enum EEnvironment
    {
        TEST, WEB6, RELEASE
    }

    /**
     * Only recorded here; request URLs are built from baseUrl, which setEnv updates together with
     * this field.
     */
    private EEnvironment eEnvironment = EEnvironment.RELEASE;

    private static final String LTAG = MiPushCollectController.class.getSimpleName();
    private static final String TEST_BASE_URL = "https://test1.api.corp.example";
    private static final String WEB6_BASE_URL = "https://web6.api.corp.example";
    private static final String RELEASE_BASE_URL = "https://api.example";

    public static MiPushCollectController instance;
    private int mAppId;
    /**
     * Last token passed to requestCollectPushRegId; it is null until then, so unBindUser before
     * any registration sends a null device_token.
     */
    private String mToken;
    /**
     * Requests use this host until setEnv is called; it matches the initial value of eEnvironment.
     */
    private String baseUrl = RELEASE_BASE_URL;

    private MiPushCollectController()
    {
    }

    @Override
    protected Map<String, String> getDefaultHeader()
    {
        return new HashMap<String, String>();
    }

    public static MiPushCollectController getInstance()
    {
        if (instance == null)
        {
            instance = new MiPushCollectController();
        }

        return instance;
    }

    public void init(Context appContext, int appId)
    {
        Log.e(LTAG, "mi push collect: init, appId: " + appId);
        super.init(appContext);
        // Sent as app_id with each registration request; launch reports do not include it.
        mAppId = appId;
    }

    public void setEnv(EEnvironment environment)
    {
        Log.e(LTAG, "mi push collect: set env: " + environment);
        eEnvironment = environment;
        switch (eEnvironment)
        {
            case TEST:
                baseUrl = TEST_BASE_URL;
                break;

            case WEB6:
                baseUrl = WEB6_BASE_URL;
                break;

            case RELEASE:
                baseUrl = RELEASE_BASE_URL;
                break;

            // Not reached with the three current constants; it keeps the release host as the
            // fallback.
            default:
                baseUrl = RELEASE_BASE_URL;
                break;
        }
    }

    public void unBindUser()
    {
        // Re-registers the remembered token with user id -1, the same value used when no user id
        // is given.
        requestCollectPushRegId(mToken, "-1");
    }

    public void requestCollectPushRegId(String token, String userId)
    {
        // A null or empty user id becomes -1; for example, requestCollectPushRegId(t, "") posts
        // user_id=-1.
        if (userId == null || userId.equals("")) {
            userId = "-1";
        }
        // The token is stored before the request is sent, so unBindUser can reuse it even if this
        // request fails.
        mToken = token;
        String url =  baseUrl + "/app/device/register";
        BaseRequest baseRequest = getDefaultBaseRequest(url);
        baseRequest.putPostParams("app_id", mAppId);
        baseRequest.putPostParams("device_token", token);
        baseRequest.putPostParams("user_id", userId);

        BaseController.BaseCallBack<CommonProtocol> baseCallBack = new BaseController.BaseCallBack<CommonProtocol>()
        {
            @Override
            public void onSuccess(CommonProtocol commonProtocol)
            {
                Log.e(LTAG, "mi push collect reg success");
            }
            @Override
            public void onFail(CommonProtocol commonProtocol, int errorCode)
            {
                Log.e(LTAG, "mi push collect reg failed, " + commonProtocol.getErrorMessage());
            }
        };
        CommonProtocol baseProtocol = new CommonProtocol();

        // A fresh parser is created for each request; its parseFromJSONProtocol always returns
        // true, so the parser itself never rejects a body.
        BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper = new BaseController.AsyncHttpResponseHandlerWrapper(
                this, baseCallBack, baseProtocol);
        getBaseClientWithHeader().post(baseRequest, asyncHttpResponseHandlerWrapper);
    }

    public void requestCollectPushLaunch(String msgId)
    {
        // Launch reports carry only message_id, with no app id, token or user id.
        String url =  baseUrl + "/app/device/pushlaunch";
        BaseRequest baseRequest = getDefaultBaseRequest(url);
        baseRequest.putPostParams("message_id", msgId);

        BaseController.BaseCallBack<CommonProtocol> baseCallBack = new BaseController.BaseCallBack<CommonProtocol>()
        {
            @Override
            public void onSuccess(CommonProtocol commonProtocol)
            {
                Log.e(LTAG, "mi push collect launch success");
            }

            @Override
            public void onFail(CommonProtocol commonProtocol, int errorCode)
            {
                Log.e(LTAG, "mi push collect launch failed, " + commonProtocol.getErrorMessage());
            }
        };
        CommonProtocol baseProtocol = new CommonProtocol();

        BaseController.AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper = new BaseController.AsyncHttpResponseHandlerWrapper(
                this, baseCallBack, baseProtocol);
        getBaseClientWithHeader().post(baseRequest, asyncHttpResponseHandlerWrapper);
    }
}
