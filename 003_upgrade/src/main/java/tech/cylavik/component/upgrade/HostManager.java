/*
 * Picks the base URL of the update server. The single instance chooses its environment once, when
 * it is created, from the app's version name. setEnvironment can override that choice later, and
 * getHost maps the current environment to one of the three host constants.
 */
package tech.cylavik.component.upgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * 根据版本名自动切换目标机器
 */
final class HostManager {
    public final String ONLINE_CYLAVIK_HOST = "http://app-update.example";
    public final String WEB6_CYLAVIK_HOST = "http://gray-update.example";
    public final String TEST_CYLAVIK_HOST = "http://dev-update.example";

    private static HostManager mInstance = null;
    private Context mContext = null;
    private HostEnvironment environment = HostEnvironment.ONLINE;

    private HostManager(Context context) {
        mContext = context;
        if (isDebug(mContext)) {
            environment = HostEnvironment.TEST;
        } else {
            environment = HostEnvironment.ONLINE;
        }
    }

    /**
     * Only the context from the first call is kept; contexts passed to later calls are ignored.
     */
    public static synchronized HostManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HostManager(context);
        }
        return mInstance;
    }

    /**
     * 根据版本名是否包含DEBUG判断是否是debug版本
     */
    public boolean isDebug(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packageInfo = null;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The check is case-sensitive: "1.2-DEBUG" counts as debug and "1.2-debug" does not. A
        // package that cannot be found leaves the name empty and counts as a release build.
        if (TextUtils.isEmpty(versionName) || !versionName.contains("DEBUG")) {
            return false;
        }
        return true;
    }

    public void setEnvironment(HostEnvironment env) {
        environment = env;
    }

    public String getHost() {
        if (environment == HostEnvironment.TEST) {
            return TEST_CYLAVIK_HOST;
        } else if (environment == HostEnvironment.WEB6) {
            return WEB6_CYLAVIK_HOST;
        }
        return ONLINE_CYLAVIK_HOST;
    }

}
