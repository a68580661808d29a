/*
 * Gives an app one entry point for its upgrade flow: checkVersion asks UpgradeController for the
 * online version, caches a newer version's JSON in SharedPreferences, and posts the result to the
 * main thread, where MyUpgradeListener falls back to the cached version when the server reports
 * none. The same preferences hold notify counters, the disabled flag and the downloaded APK path,
 * and getLocalVersionInfo merges these back into an UpgradeInfo. Downloads go through
 * DownloadController and installs through PackageUtils, trying a silent install first. init must
 * run before the other methods, since it sets the context, preferences and controller they read.
 */
package tech.cylavik.component.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.cylavik.component.upgrade.utils.PackageUtils;
import tech.cylavik.component.upgrade.utils.SharePreferenceManager;

/**
 * Description: 升级sdk功能接口类
 */
public final class UpgradeManager {
    public static final String TAG = "upgrade_debug";
    public static final boolean DEBUG = false;

    public static final String UPGRADE_APK_PATH = "/CylaVik/upgrade/";
    public static final String UPGRADE_APK_FILE_SUFFIX = ".apk";
    public static final int UPGRADE_NOTIFICATION_ID = 1001;

    private Context mContext;
    private DownloadController mDownloadController;
    private SharedPreferences mPreferences;

    private static UpgradeManager mInstance;

    private UpgradeManager() {
    }

    /**
     * Creates the instance on first call; the second null check inside the class lock keeps two
     * threads that both saw null from each building an instance.
     */
    public static UpgradeManager getInstance() {
        if (null == mInstance) {
            synchronized (UpgradeManager.class) {
                if (null == mInstance) {
                    mInstance = new UpgradeManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * @param context Context
     * @param appId   分配的appId，用于区分不同app，必须大于0
     */
    public void init(Context context, int appId) {
        // The context kept here is the one every later call hands to the controllers and to
        // PackageUtils; the preferences come from SharePreferenceManager, given the installed
        // version name.
        mContext = context;
        UpgradeController.getInstance(context).setAppId(appId);

        String curVersionName = PackageUtils.getAppVersionName(context);
        mPreferences = SharePreferenceManager.getInstance(context, curVersionName).getSharedPreferences();
        mDownloadController = new DownloadController();
    }

    /**
     * 检查新版本
     *
     * @param isAuto          自动检查or手动检查
     * @param upgradeListener 升级结果回调接口
     */
    public void checkVersion(boolean isAuto, UpgradeListener upgradeListener) {
        // An appId of zero or below, for example when init was given 0, ends the check here with
        // only a log line, so the listener is never called.
        if (UpgradeController.getInstance(mContext).getAppId() <= 0) {
            Log.e(TAG, "[ERROR] {checkVersion} <appId is invalid.>");
            return;
        }
        // The caller's listener is wrapped so that a "no new version" answer can still be turned
        // into a cached newer version.
        checkOnlineVersionInfo(isAuto, new MyUpgradeListener(upgradeListener));
    }

    /**
     * 保存新版本信息
     *
     * @param isAuto      自动检查or手动检查
     * @param upgradeInfo 新版本信息
     */
    public void storeVersionNotifyData(boolean isAuto, UpgradeInfo upgradeInfo) {
        // All writes go into one editor and are saved together by commit; any exception, including
        // the one a null mPreferences gives before init, is only printed.
        try {
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putString(UpgradeConfig.NEW_VERSION_INFO, upgradeInfo.getJSONStr());

            preferencesEditor.putLong(UpgradeConfig.NEW_VERSION_LAST_NOTIFY_TIME, System.currentTimeMillis());

            // The count is read from the saved value, not from the editor, so a stored 2 is
            // written back as 3.
            int times = mPreferences.getInt(UpgradeConfig.NEW_VERSION_NOTIFY_TIMES, 0);
            times++;
            preferencesEditor.putInt(UpgradeConfig.NEW_VERSION_NOTIFY_TIMES, times);
            // After resetVersionNotifyData writes false to this flag, the next call records a
            // fresh first-notify time.
            boolean isFirstNotify = mPreferences.getBoolean(UpgradeConfig.NEW_VERSION_IS_FIRST_NOTIFY, false);
            // 仅在第一次通知时记录首次通知时间
            if (!isFirstNotify) {
                preferencesEditor.putBoolean(UpgradeConfig.NEW_VERSION_IS_FIRST_NOTIFY, true);
                preferencesEditor.putLong(UpgradeConfig.NEW_VERSION_FIRST_NOTIFY_TIME, System.currentTimeMillis());
            }
            // 0 marks an automatic check and 1 a manual one; -1 is both the reset value and the
            // default when reading.
            preferencesEditor.putInt(UpgradeConfig.NEW_VERSION_CHECK_TYPE, isAuto ? 0 : 1);
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 当前版本更新通知是否被禁用
     *
     * @param disable 是否禁用
     */
    public void storeVersionNotifyDisableData(boolean disable) {
        try {
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putBoolean(UpgradeConfig.NEW_VERSION_NOTIFY_DISABLED, disable);
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 保存本地新版本apk路径
     *
     * @param localUrl 本地新版本apk路径
     */
    public void storeVersionLocalUrl(String localUrl) {
        try {
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            preferencesEditor.putString(UpgradeConfig.NEW_VERSION_LOCAL_URL, localUrl);
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重置版本升级数据
     */
    public void resetVersionNotifyData() {
        try {
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            // These values match the defaults getLocalVersionInfo reads with, so after a reset the
            // cached info has an empty JSON string and no local APK path, and checkLocalVersionApk
            // returns false.
            preferencesEditor.putLong(UpgradeConfig.NEW_VERSION_LAST_NOTIFY_TIME, -1);
            preferencesEditor.putBoolean(UpgradeConfig.NEW_VERSION_IS_FIRST_NOTIFY, false);
            preferencesEditor.putLong(UpgradeConfig.NEW_VERSION_FIRST_NOTIFY_TIME, -1L);
            preferencesEditor.putInt(UpgradeConfig.NEW_VERSION_NOTIFY_TIMES, 0);
            preferencesEditor.putBoolean(UpgradeConfig.NEW_VERSION_NOTIFY_DISABLED, false);
            preferencesEditor.putInt(UpgradeConfig.NEW_VERSION_CHECK_TYPE, -1);
            preferencesEditor.putString(UpgradeConfig.NEW_VERSION_INFO, "");
            preferencesEditor.putString(UpgradeConfig.NEW_VERSION_LOCAL_URL, "");
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 当前版本的自动检查通知被禁用
     *
     * @return 是否禁用
     */
    public boolean isVersionNotifyDisabled() {
        // Unlike the store methods, this read has no try block, so it needs init to have run.
        return mPreferences.getBoolean(UpgradeConfig.NEW_VERSION_NOTIFY_DISABLED, false);
    }

    /**
     * 设置SDK使用的服务器环境
     *
     * @param environment SDK的环境
     */
    public void setEnvironment(HostEnvironment environment) {
        HostManager.getInstance(mContext).setEnvironment(environment);
    }

    /**
     * 开始下载
     *
     * @param downloadUrl   下载升级版本的url地址
     * @param fileName      下载的apk文件名称
     * @param stateListener 下载状态回调接口
     */
    public void download(String downloadUrl, String fileName, DownloadStateListener stateListener) {
        mDownloadController.download(mContext, downloadUrl, fileName, stateListener);
    }

    /**
     * 取消下载
     *
     * @param listener 下载过程中进度的回调接口
     */
    public void cancelDownload(DownloadStateListener listener) {
        mDownloadController.cancelDownload(listener);
    }

    /**
     * 静默安装应用，
     * 如果不能静默安装，则启动系统installer安装
     *
     * @param apkPath Apk路径
     */
    public void installVersion(String apkPath) {
        // Any result other than INSTALL_SUCCEEDED hands the same path to the normal system
        // installer, so a failed silent install still ends in an install attempt.
        int result = PackageUtils.installSilent(mContext, apkPath);
        if (result != PackageUtils.INSTALL_SUCCEEDED) {
            PackageUtils.installNormal(mContext, apkPath);
        }
    }

    /**
     * 如果本地有新版本 apk ，执行安装
     *
     * @return 是否进行了安装
     */
    public boolean checkLocalVersionAndInstall() {
        boolean install = false;
        // Installs only when the cached info flags a new version with a stored local path and that
        // path names a readable regular file; otherwise it returns false and changes nothing.
        if (checkLocalVersionApk()) {
            UpgradeInfo info = getLocalVersionInfo();
            File file = new File(info.getLocalUrl());
            if (file.isFile() && file.exists() && file.canRead()) {
                installVersion(info.getLocalUrl());
                install = true;
            }
        }
        return install;
    }

    /**
     * Runs on the main thread, because checkOnlineVersionInfo posts to it there, and forwards to
     * the app's listener, which may be null, in which case nothing is reported.
     */
    private class MyUpgradeListener implements UpgradeListener {

        private UpgradeListener mUpgradeListener;

        public MyUpgradeListener(UpgradeListener upgradeListener) {
            mUpgradeListener = upgradeListener;
        }

        @Override
        public void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo) {
            // When the server reports nothing new, a cached version newer than the installed one,
            // as decided by checkLocalVersionInfo, is still reported as available, with info
            // rebuilt from preferences.
            if (!hasNewVersion) {
                if (checkLocalVersionInfo()) {
                    if (mUpgradeListener != null) {
                        mUpgradeListener.onUpgrade(mContext, true, getLocalVersionInfo());
                    }
                } else if (mUpgradeListener != null) {
                    mUpgradeListener.onUpgrade(context, false, null);
                }
            } else {
                if (mUpgradeListener != null) {
                    mUpgradeListener.onUpgrade(context, hasNewVersion, upgradeInfo);
                }
            }
        }
    }

    /**
     * 检查最新的版本信息
     *
     * @param isAuto          检查方式，自动检查or手动检查
     * @param upgradeListener 检查结果的回调接口，有新版本或者没有版本都会回调
     */
    private void checkOnlineVersionInfo(final boolean isAuto, final UpgradeListener upgradeListener) {
        // The inner callback stores a reported new version before posting, and commit is
        // synchronous, so when the wrapped listener runs, getLocalVersionInfo already sees that
        // version.
        UpgradeController.getInstance(mContext).requestVersionInfo(isAuto, new UpgradeListener() {
            @Override
            public void onUpgrade(Context context, final boolean hasNewVersion, final UpgradeInfo upgradeInfo) {
                if (upgradeInfo != null) {
                    // 请求常规的版本更新接口，不管是手动还是自动，都要写入缓存表
                    if (hasNewVersion) {
                        storeVersionInfo(isAuto, upgradeInfo);
                    }
                }
                if (upgradeListener != null) {
                    // Posting to a Handler on the main Looper moves the callback off the thread
                    // requestVersionInfo answers on, so MyUpgradeListener and the app's listener
                    // run on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            upgradeListener.onUpgrade(mContext, hasNewVersion, upgradeInfo);
                        }
                    });
                }
            }
        });
    }

    /**
     * 检查本地新版本信息
     *
     * @return 是否有新版本
     */
    private boolean checkLocalVersionInfo() {
        boolean newLocalVersion = false;
        UpgradeInfo info = getLocalVersionInfo();
        // Needs the cached info to flag a new version and to carry both a version URL and a
        // version name; if any is missing, the result is false.
        if (info.isNewVersion()
                && !TextUtils.isEmpty(info.getVersionUrl())
                && !TextUtils.isEmpty(info.getVersionName())) {
            // Both names are cut to their first four-part numeric run, so a name without one
            // becomes empty and the comparison below is skipped.
            String versionName = formatVersionName(info.getVersionName());
            String curVersionName = formatVersionName(PackageUtils.getAppVersionName(mContext));
            if (!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(curVersionName)) {
                String[] versionNameArr = versionName.split("\\.");
                String[] curVersionNameArr = curVersionName.split("\\.");
                if (versionNameArr.length >= 3 && curVersionNameArr.length >= 3) {
                    try {
                        int minLen = Math.min(versionNameArr.length, curVersionNameArr.length);
                        boolean isUpgrade = false;
                        // 从高位到低位逐段比较，第一段不相等的决定结果，全部相等不算新版本
                        for (int i = 0; i < minLen; i++) {
                            int newPart = Integer.parseInt(versionNameArr[i]);
                            int curPart = Integer.parseInt(curVersionNameArr[i]);
                            if (newPart > curPart) {
                                isUpgrade = true;
                                break;
                            }
                            if (newPart < curPart) {
                                isUpgrade = false;
                                break;
                            }
                        }
                        if (isUpgrade) {
                            newLocalVersion = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "[checkLocalUpgradeVersionInfo()] <versionName="
                                + versionName + ", curVersionName=" + curVersionName + ">");
                    }
                }
            }
        }
        return newLocalVersion;
    }

    /**
     * 格式化新版本版本号
     *
     * @param versionName 新版本版本号
     * @return 格式化之后的版本号
     */
    private String formatVersionName(String versionName) {
        Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        Matcher matcher = pattern.matcher(versionName);
        if (matcher.find()) {
            return matcher.group();
        } else {
            Log.d(TAG, "[ERROR_VERION_NAME] <versionName=" + versionName + ">");
            return "";
        }
    }

    /**
     * 检查本地新版本安装包
     *
     * @return 版本信息是否有效
     */
    private boolean checkLocalVersionApk() {
        // True only when the cached info flags a new version and a local APK path was stored; the
        // caller checks the file itself.
        boolean newLocalVersion = true;
        UpgradeInfo info = getLocalVersionInfo();
        if (!info.isNewVersion() || TextUtils.isEmpty(info.getLocalUrl())) {
            newLocalVersion = false;
        } else {
            PackageUtils.getAppVersionCode(mContext);
            PackageUtils.getAppVersionCode(mContext, info.getLocalUrl());
        }
        return newLocalVersion;
    }

    /**
     * 获取本地版本信息
     *
     * @return 本地版本信息
     */
    private UpgradeInfo getLocalVersionInfo() {
        // Starts from the cached server JSON, or from an empty map when none is stored, then
        // overlays each preference field using the same defaults resetVersionNotifyData writes, so
        // an object is returned even when nothing is cached.
        String jsonStr = mPreferences.getString(UpgradeConfig.NEW_VERSION_INFO, "");
        UpgradeInfo info;
        UpgradeProtocol protocol = new UpgradeProtocol();
        if (TextUtils.isEmpty(jsonStr)) {
            info = new UpgradeInfo(new HashMap<String, String>(), "");
        } else {
            protocol.parseFromJSONProtocol(jsonStr);
            info = protocol.getUpgradeInfo();
        }
        // Setting the stored string here replaces the empty JSON string that a failed parse leaves
        // in the info.
        info.setJSONStr(jsonStr);
        info.setLocalUrl(mPreferences.getString(UpgradeConfig.NEW_VERSION_LOCAL_URL, ""));
        info.setCheckType(mPreferences.getInt(UpgradeConfig.NEW_VERSION_CHECK_TYPE, -1));
        info.setFirstNotify(mPreferences.getLong(UpgradeConfig.NEW_VERSION_FIRST_NOTIFY_TIME, -1L));
        info.setLastNotify(mPreferences.getLong(UpgradeConfig.NEW_VERSION_LAST_NOTIFY_TIME, -1L));
        info.setNotifyTimes(mPreferences.getInt(UpgradeConfig.NEW_VERSION_NOTIFY_TIMES, 0));
        info.setIsFirstNofify(mPreferences.getBoolean(UpgradeConfig.NEW_VERSION_IS_FIRST_NOTIFY, false));
        info.setIsNotifyDisabled(mPreferences.getBoolean(UpgradeConfig.NEW_VERSION_NOTIFY_DISABLED, false));
        return info;
    }

    /**
     * 保存新版本信息
     *
     * @param isAuto      自动检查or手动检查
     * @param upgradeInfo 新版本信息
     */
    private void storeVersionInfo(boolean isAuto, UpgradeInfo upgradeInfo) {
        try {
            SharedPreferences.Editor preferencesEditor = mPreferences.edit();
            // Writes only the check type and the JSON, and leaves the notify counters and the
            // disabled flag to storeVersionNotifyData and storeVersionNotifyDisableData.
            preferencesEditor.putInt(UpgradeConfig.NEW_VERSION_CHECK_TYPE, isAuto ? 0 : 1);
            preferencesEditor.putString(UpgradeConfig.NEW_VERSION_INFO, upgradeInfo.getJSONStr());
            preferencesEditor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
