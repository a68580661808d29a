/*
 * Asks the update server whether a newer app version exists and reports the answer to an
 * UpgradeListener. One shared instance holds the context and the app id. requestVersionInfo posts
 * the id and the installed version name to the host chosen by HostManager, and its callback turns
 * every outcome into a single onUpgrade call.
 */
package tech.cylavik.component.upgrade;

import android.content.Context;

import com.mobile.base.http.BaseController;
import com.mobile.base.http.BaseRequest;

import java.util.HashMap;
import java.util.Map;

import tech.cylavik.component.upgrade.utils.PackageUtils;

/**
 * 版本控制类,单例模式
 */
final class UpgradeController extends BaseController {

    private static UpgradeController mInstance = null;

    private Context mContext;
    // 请求版本信息时提交的应用ID
    private int mAppId;

    private UpgradeController(Context context) {
        mContext = context;
        init(mContext);
    }

    /**
     * 单例模式,获取唯一实例
     */
    public static UpgradeController getInstance(Context context) {
        // Double-checked: the lock is taken only while no instance exists, and the first caller's
        // context is the one kept.
        if (null == mInstance) {
            synchronized (UpgradeController.class) {
                if (null == mInstance) {
                    mInstance = new UpgradeController(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 默认请求头，为空
     */
    @Override
    protected Map<String, String> getDefaultHeader() {
        return new HashMap<>();
    }

    //获取当前版本信息
    public void requestVersionInfo(boolean isAutoCheckUpdate, final UpgradeListener listener) {
        // The host is read on each request, so a setEnvironment call takes effect at the next
        // check.
        String url = HostManager.getInstance(mContext).getHost() + "/cylavik/version/update";
        BaseRequest request = getDefaultBaseRequest(url);
        // mAppId is 0 until setAppId has run, and the request is sent with whatever value it
        // holds.
        request.putPostParams("app_id", mAppId);
        request.putPostParams("ori_version", PackageUtils.getAppVersionName(mContext));

        BaseController.BaseCallBack<UpgradeProtocol> callback = new BaseController.BaseCallBack<UpgradeProtocol>() {
            @Override
            public void onFail(UpgradeProtocol pro, int errNo) {
                // A failed request is reported as no new version with null info, the same as a
                // reply that carries no upgrade data.
                if (listener != null) {
                    listener.onUpgrade(mContext, false, null);
                }
            }

            @Override
            public void onSuccess(UpgradeProtocol pro) {
                if (listener != null) {
                    final UpgradeInfo upgradeInfo = pro.getUpgradeInfo();
                    if (upgradeInfo != null) {
                        listener.onUpgrade(mContext, upgradeInfo.isNewVersion(), upgradeInfo);
                    } else {
                        listener.onUpgrade(mContext, false, null);
                    }
                }
            }
        };

        UpgradeProtocol protocol = new UpgradeProtocol();
        AsyncHttpResponseHandlerWrapper asyncHttpResponseHandlerWrapper =
                new AsyncHttpResponseHandlerWrapper(this, callback, protocol);
        // requestVersionInfo returns nothing; the answer reaches the listener only through the
        // callback held by the wrapper.
        getBaseClientWithHeader().post(request, asyncHttpResponseHandlerWrapper);
    }



    /**
     * 设置AppID
     */
    protected void setAppId(int appId) {
        mAppId = appId;
    }

    /**
     * 获取AppID;使用这个属性时要先用setAppId方法设置mAppID值
     */
    protected int getAppId() {
        return mAppId;
    }
}
