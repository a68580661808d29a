/*
 * Adds a user interface on top of UpgradeManager: it checks for a new version, shows a
 * confirmation dialog, downloads the package, checks it and hands it to the installer. In
 * checkVersionWithLogic, the manager's check result stores the notify data, then opens the dialog
 * through showUpgradeDialogWithLogic. Its OK button tries the local package first, then checks the
 * network and storage, then calls doOnlineUpgrade. A forced version reports progress in a progress
 * dialog and other versions in a notification. Both paths check size and signature before
 * installing on a background thread. The icon and dialog style values are kept in the singleton
 * and read each time a dialog or notification is built, so init and the style setters must run
 * before that.
 */
package tech.cylavik.component.upgrade_with_ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import tech.cylavik.component.upgrade.DownloadState;
import tech.cylavik.component.upgrade.DownloadStateListener;
import tech.cylavik.component.upgrade.HostEnvironment;
import tech.cylavik.component.upgrade.UpgradeInfo;
import tech.cylavik.component.upgrade.UpgradeListener;
import tech.cylavik.component.upgrade.UpgradeManager;
import tech.cylavik.component.upgrade.utils.Md5Utils;
import tech.cylavik.component.upgrade.utils.NetworkUtils;
import tech.cylavik.component.upgrade.utils.PackageUtils;
import tech.cylavik.component.upgrade.utils.ShellUtils;

/**
 * Process-wide singleton holding no download state of its own; each download gets its own listener
 * object created in doOnlineUpgrade.
 */
public final class UpgradeHelper {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static UpgradeHelper mInstance;

    /**
     * Read only when the notification view is built; a value of 0 or below falls back to the
     * bundled upgrade icon.
     */
    private int mAppIconResId;

    /**
     * The style fields stay 0 until setDialogButtonStyle or setDialogTitleStyle is called, and are
     * passed unchanged to every dialog built afterwards.
     */
    private int mDialogButtonBgResId;

    private int mDialogButtonTextColor;

    private int mDialogTitleBgResId;

    private int mDialogTitleTextColor;

    private UpgradeHelper() {
    }

    /**
     * The unlocked first check skips synchronization once the instance exists, and the second
     * check inside the lock stops two racing threads from each creating an instance.
     */
    public static UpgradeHelper getInstance() {
        if (mInstance == null) {
            synchronized (UpgradeHelper.class) {
                if (mInstance == null) {
                    mInstance = new UpgradeHelper();
                }
            }
        }

        return mInstance;
    }

    /**
     * 升级版本初始化入口，使用升级版本别先初始化
     *
     * @param context    context
     * @param appId      应用id
     * @param appIconResId 用于通知栏和标题栏显示的图标资源id
     */
    public void init(Context context, int appId, int appIconResId) {
        // The manager is initialised first, then the icon is stored for later notifications;
        // calling init again only overwrites both.
        UpgradeManager.getInstance().init(context,appId);
        mAppIconResId = appIconResId;
    }

    /**
     * 设置版本升级时的宿主环境信息
     */
    public void setEnvironment(HostEnvironment environment) {
        UpgradeManager.getInstance().setEnvironment(environment);
    }

    /**
     * 设置弹出框按钮style
     */
    public void setDialogButtonStyle(int btnBgResId, int btnTextColor) {
        mDialogButtonBgResId = btnBgResId;
        mDialogButtonTextColor = btnTextColor;
    }

    /**
     * 设置弹出框标题style
     */
    public void setDialogTitleStyle(int titleBgResId, int titleTextColor) {
        mDialogTitleBgResId = titleBgResId;
        mDialogTitleTextColor = titleTextColor;
    }

    /**
     * 检查版本更新
     *
     * @param isAuto 是否为自动升级。表示调用时机。手动升级是指用户点击/进入检查新版本界面的检查动作。
     *               自动升级指悄悄在后台检查升级，如果有新版本提示用户的动作。
     * @param upgradeListener 版本升级接口，用于获取最新版本信息的内容
     *
     */
    public void checkVersion(final boolean isAuto, final UpgradeListener upgradeListener) {
        // Wraps the caller's listener so that a new version's data is stored with the manager
        // before the caller is told, and a caller reading it in onUpgrade sees it.
        UpgradeManager.getInstance().checkVersion(isAuto, new UpgradeListener() {
            @Override
            public void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo) {
                if (hasNewVersion) {
                    // 有新版本时保存版本通知数据
                    UpgradeManager.getInstance().storeVersionNotifyData(isAuto, upgradeInfo);
                }

                // The caller's listener is optional; with null, the check still stores notify
                // data.
                if (upgradeListener != null) {
                    upgradeListener.onUpgrade(context, hasNewVersion, upgradeInfo);
                }
            }
        });
    }

    /**
     * 是否禁止通知升级程序包
     */
    public boolean isNewVersionNotifyDisabled() {
        return UpgradeManager.getInstance().isVersionNotifyDisabled();
    }

    /**
     * 显示升级确认框
     */
    public void showUpgradeDialog(final Activity activity, boolean isAuto, UpgradeInfo info, UpgradeConfirmDialog.OnButtonClickListener buttonClickListener,
                                  DialogInterface.OnDismissListener dismissListener, UpgradeConfirmDialog.OnCheckChangedListener checkChangeListener) {
        String tipStr = "发现新版本";
        String msgStr = info.getVersionText();
        // Forced versions show neither a cancel button nor the checkbox, and the checkbox appears
        // only for automatic checks. Example: a non-forced manual check gets a cancel button only,
        // and a non-forced automatic check gets both.
        boolean showCheckBox = !info.isForceVersion() && isAuto;
        boolean showCancelBtn = !info.isForceVersion();
        UpgradeConfirmDialog dialog = new UpgradeConfirmDialog(activity, tipStr, msgStr, buttonClickListener, showCancelBtn, showCheckBox);
        dialog.setOKButtonText("去更新");
        dialog.setCancelButtonText("取消");
        // Touches outside the dialog and the back key are both disabled, so only its buttons
        // decide what happens next.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setTitleBackground(mDialogTitleBgResId);
        dialog.setTitleTextColor(mDialogTitleTextColor);
        dialog.setButtonTextColor(mDialogButtonTextColor);
        dialog.setButtonBackground(mDialogButtonBgResId);
        dialog.setOnDismissListener(dismissListener);
        dialog.setOnCheckChangeListener(checkChangeListener);
        dialog.show();
    }

    /**
     * 检查是否需要本地升级，如果需要安装本地升级的弹出框
     */
    public boolean doLocalUpgrade() {
        // 检测本地是否已经有下载ok的安装包，避免再次下载。
        return UpgradeManager.getInstance().checkLocalVersionAndInstall();
    }

    /**
     * 在线下载升级，下载过程显示进度条。
     */
    public void doOnlineUpgrade(final Activity activity, final UpgradeInfo upgradeInfo, DownloadStateListener listener) {
        // Returns without any callback, so a caller's listener is never told about a null info or
        // empty URL.
        if (upgradeInfo == null || TextUtils.isEmpty(upgradeInfo.getVersionUrl())) return;

        String inUri = upgradeInfo.getVersionUrl();
        // The file name is the MD5 of the URL plus the upgrade suffix, so the same URL always maps
        // to the same local file and a repeated download writes to the same place.
        String localUri = UpgradeManager.UPGRADE_APK_PATH + Md5Utils.toMd5(inUri.getBytes()) + UpgradeManager.UPGRADE_APK_FILE_SUFFIX;
        // Prefix the device's external storage directory, the storage that isSDMounted checks.
        // Example: "/storage/emulated/0" followed by the upgrade folder and "<md5>.apk".
        localUri = getInternalSDPath(localUri);

        // 根据版本类型选择下载进度的显示方式
        DownloadStateListener realListener = null;
        // The version type alone picks the progress display; the caller's listener is attached to
        // either one and receives the same forwarded callbacks.
        if (upgradeInfo.isForceVersion()) {
            // 强制更新，使用Dialog方式显示进度
            VersionDownloadDialogListener dialogListener = new VersionDownloadDialogListener(activity, upgradeInfo, localUri);
            dialogListener.setDownloadStateListener(listener);
            realListener = dialogListener;
        } else {
            // 静默更新，使用通知栏显示方式实现
            VersionDownloadNotiListener notificationListener = new VersionDownloadNotiListener(activity, upgradeInfo, localUri);
            notificationListener.setDownloadStateListener(listener);
            realListener = notificationListener;
        }
        // The expected size set here is what doCheckApk later compares the downloaded file
        // against.
        realListener.setTotalSize(upgradeInfo.getVersionSize());
        Log.d(UpgradeManager.TAG, "inUri=" + inUri + ", outUri=" + localUri + ", totalSize=" + realListener.getTotalSize());

        // 开始下载
        UpgradeManager.getInstance().download(inUri, localUri, realListener);
    }

    /**
     * 取消下载处理
     */
    public void cancelUpgradeVeresion(DownloadStateListener listener) {
        UpgradeManager.getInstance().cancelDownload(listener);
    }

    /**
     * 取消版本通知禁止功能,回复到初始状态
     */
    public void resetVersionData() {
        UpgradeManager.getInstance().resetVersionNotifyData();
    }

    /**
     * 带业务逻辑的版本检查
     */
    public void checkVersionWithLogic(final Activity activity, final boolean isAuto, UpgradeListener upgradeListener) {
        // Same as the full overload with no button or dismiss listeners.
        checkVersionWithLogic(activity, isAuto, upgradeListener, null, null);
    }

    /**
     * 带业务逻辑的版本检查
     */
    public void checkVersionWithLogic(final Activity activity, final boolean isAuto) {
        // Same as the full overload with no listeners at all.
        checkVersionWithLogic(activity, isAuto, null, null, null);
    }

    /**
     * 带业务逻辑的版本检查
     */
    public void checkVersionWithLogic(final Activity activity, final boolean isAuto, final UpgradeListener upgradeListener,
                                      final UpgradeConfirmDialog.OnButtonClickListener buttonClickListener,final DialogInterface.OnDismissListener dismissListener) {
        // Handles a check result in this order: on a new version it stores the notify data, may
        // open the confirmation dialog, then always calls the caller's listener with the activity
        // as context.
        UpgradeManager.getInstance().checkVersion(isAuto, new UpgradeListener() {
            @Override
            public void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo) {
                Log.d(UpgradeManager.TAG, "[checkVersionWithLogic()] <hasNewVersion=" + hasNewVersion + ", info=" + upgradeInfo + ">");
                if (hasNewVersion) {
                    // 下载版本通知
                    final DownloadStateListener downloadListener = new MyDownloadStateListener(activity, isAuto, upgradeInfo, dismissListener);
                    // Stored before the disabled flag is read, so the flag is checked against the
                    // data just saved.
                    UpgradeManager.getInstance().storeVersionNotifyData(isAuto, upgradeInfo);
                    boolean isNotifyDisabled = UpgradeManager.getInstance().isVersionNotifyDisabled();
                    // Reduces to a manual check or notifications not disabled. Example: an
                    // automatic check with the checkbox previously ticked shows nothing, while a
                    // manual check always shows the dialog.
                    if (!isAuto || (isAuto && !isNotifyDisabled)) {
                        // The dismiss listener is wrapped so that a null one from the caller is
                        // tolerated.
                        showUpgradeDialogWithLogic(activity, upgradeInfo, isAuto, buttonClickListener, new DialogInterface.OnDismissListener() {
                            @Override public void onDismiss(DialogInterface dialog) {
                                if (dismissListener != null) {
                                    dismissListener.onDismiss(dialog);
                                }
                            }
                        }, downloadListener);
                    }
                }

                // 回调接口
                if (upgradeListener != null) {
                    upgradeListener.onUpgrade(activity, hasNewVersion, upgradeInfo);
                }
            }
        });
    }

    /**
     * 带业务逻辑的升級弹框提示
     */
    public void showUpgradeDialogWithLogic(final Activity activity, final UpgradeInfo upgradeInfo, final boolean isAuto,
                                           final UpgradeConfirmDialog.OnButtonClickListener buttonClickListener,
                                           final DialogInterface.OnDismissListener dismissListener, final DownloadStateListener listener) {
        // 下载对话框
        if (upgradeInfo != null && upgradeInfo.isNewVersion()) {
            // Handles OK in this order: a local package, then the network check, then the storage
            // check, then the download. Each early exit returns before the caller's OK listener
            // runs.
            UpgradeConfirmDialog.OnButtonClickListener dialogButtonClickListener = new UpgradeConfirmDialog.OnButtonClickListener() {
                @Override public void onOkButtonClick(View v) {
                    // 本地升级检测，如果没有再进行在线下载升级
                    if (doLocalUpgrade()) return;

                    // 检查网络状态
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        toast(activity, "网络连接异常，请检查后重试");
                        // A forced version has no cancel button, so after a failed check the
                        // dialog is built and shown again instead of leaving the user without a
                        // prompt.
                        if (upgradeInfo.isForceVersion()) {
                            showUpgradeDialogWithLogic(activity, upgradeInfo, isAuto, buttonClickListener,dismissListener, listener);
                        }
                        return;
                    }

                    // 检查SD卡状态
                    if (!isSDMounted()) {
                        toast(activity, "SD卡状态异常，请检查后重试");
                        if (upgradeInfo.isForceVersion()) {
                            // Same re-prompt rule as the network check: only forced versions
                            // reopen the dialog.
                            showUpgradeDialogWithLogic(activity, upgradeInfo, isAuto, buttonClickListener, dismissListener, listener);
                        }
                        return;
                    }

                    // 在线下载升级
                    doOnlineUpgrade(activity, upgradeInfo, listener);
                    // Runs only after the download was requested, so the caller's OK listener
                    // never fires when a check stopped the flow.
                    if (null != buttonClickListener) {
                        buttonClickListener.onOkButtonClick(v);
                    }
                }

                // Passes the download listener given to this method to the manager's cancel, then
                // tells the caller.
                @Override public void onCancleButtonClick(View v) {
                    // 取消下载
                    cancelUpgradeVeresion(listener);
                    if (null != buttonClickListener) {
                        buttonClickListener.onCancleButtonClick(v);
                    }
                }
            };

            // Each checkbox change is saved at once, so an automatic check reads the new value
            // even if the dialog is later dismissed another way.
            UpgradeConfirmDialog.OnCheckChangedListener checkChangeListener = new UpgradeConfirmDialog.OnCheckChangedListener() {
                @Override public void onCheckedChanged(boolean isCheck) {
                    // 禁止版本通知
                    UpgradeManager.getInstance().storeVersionNotifyDisableData(isCheck);
                }
            };

            // 显示提示升级对话框
            showUpgradeDialog(activity, isAuto, upgradeInfo, dialogButtonClickListener, dismissListener, checkChangeListener);
        }
    }

    /**
     * 程序版本通知下载监听回调接口对象
     */
    private class VersionDownloadNotiListener implements DownloadStateListener {

        /**
         * The same action string is used for the button's broadcast and for the receiver's filter;
         * both must stay identical for the cancel button to work.
         */
        private static final String UPGRADE_NOTIFICATION_CANCEL_ACTION = "com_upgrade_notification_cancel_action";

        /**
         * Bound to the main looper so the ticker thread posts notification updates to the UI
         * thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        private NotificationManager mNotificationManager;

        private Activity mContext;

        private Notification.Builder mNotificationBuilder;

        private Notification mNotification;

        /**
         * Set by setTotalSize before the download starts; used both for the byte estimate and for
         * the size check in onFinish.
         */
        private long mTotalSize;

        /**
         * Estimated from the percentage on each tick, not counted from the stream;
         * mPreDownloadSize keeps the value from the tick before.
         */
        private long mDownloadSize;

        /**
         * Last percentage from onProgress; 100 or more counts as finished everywhere in this
         * class.
         */
        private int mPercent;

        /**
         * The target file path, used to build the install intent in initNotification.
         */
        private String mLocalUri;

        private long mPreDownloadSize;

        private DownloadStateListener mDownloadStateListener;

        private UpgradeInfo mUpgradeInfo;

        // 下载速度更新Task所需相关

        private ScheduledExecutorService mExecutorService;

        public VersionDownloadNotiListener(Activity context, UpgradeInfo upgradeInfo, String localUri) {
            mContext = context;
            mUpgradeInfo = upgradeInfo;
            mLocalUri = localUri;
        }

        public void setDownloadStateListener(DownloadStateListener listener) {
            mDownloadStateListener = listener;
        }

        /**
         * The notification is built before the ticker starts, and onProgress(0) resets the
         * percentage and forwards a 0 to the caller's listener before its onStart.
         */
        @Override public void onStart() {
            Log.d(UpgradeManager.TAG, "notification.onStart()");
            initNotification();
            initService();
            //开始下载
            onProgress(0);
            if(mDownloadStateListener != null){
                mDownloadStateListener.onStart();
            }
        }

        @Override public void onProgress(int percent) {
            Log.d(UpgradeManager.TAG, "notification.onProgress(" + percent + ")");
            mPercent = percent;
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onProgress(percent);
            }
        }

        /**
         * The ticker is stopped first so no later tick can overwrite the final view. If the
         * percentage has reached 100, updateNotification rebuilds the notification with a
         * tap-to-install intent.
         */
        @Override public void onFinish(String localUri) {
            Log.d(UpgradeManager.TAG, "notification.onFinish()");
            shutdownService();
            updateNotification();
            // Installing and storing the local path both happen only for a package that passes the
            // size and signature checks; the caller's onFinish runs either way.
            boolean isApkValid = doCheckApk(mContext, mTotalSize, localUri);
            if (isApkValid) {
                doInstallApk(mContext, localUri);
                UpgradeManager.getInstance().storeVersionLocalUrl(localUri);
            }
            Log.d(UpgradeManager.TAG, "notification.onFinish(), doCheckApk()=" + isApkValid);

            if (null != mDownloadStateListener) {
                mDownloadStateListener.onFinish(localUri);
            }
        }

        /**
         * Tears down in this order: removes the notification, stops the ticker, unregisters the
         * cancel receiver, clears the stored path and drops the tap intent, then tells the caller.
         */
        @Override public void onCancel() {
            Log.d(UpgradeManager.TAG, "notification.onCancel()");
            if (mNotificationManager != null) {
                // UPGRADE_NOTIFICATION_ID is the id used by notify, so this removes the download
                // notification.
                mNotificationManager.cancel(UpgradeManager.UPGRADE_NOTIFICATION_ID);
            }
            shutdownService();
            unregisterCancelReceiver();
            UpgradeManager.getInstance().storeVersionLocalUrl("");
            if (mNotificationBuilder != null) {
                mNotificationBuilder.setContentIntent(null);
            }
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onCancel();
            }
        }

        /**
         * Same teardown as onCancel, plus a toast about the network before the caller is told.
         */
        @Override public void onFailure(int reason, Object obj) {
            Log.d(UpgradeManager.TAG, "notification.onFailure(" + reason + ", " + obj + ")");
            if (mNotificationManager != null) {
                mNotificationManager.cancel(UpgradeManager.UPGRADE_NOTIFICATION_ID);
            }
            shutdownService();
            unregisterCancelReceiver();
            UpgradeManager.getInstance().storeVersionLocalUrl("");
            if (mNotificationBuilder != null) {
                mNotificationBuilder.setContentIntent(null);
            }
            toast(mContext, "网络连接异常，请检查后重新下载");
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onFailure(reason, obj);
            }
        }

        @Override public void setTotalSize(long totalSize) {
            Log.d(UpgradeManager.TAG, "notification.setTotalSize(" + totalSize + ")");
            mTotalSize = totalSize;
        }

        @Override public long getTotalSize() {
            return mTotalSize;
        }

        /**
         * Any earlier executor is shut down first, so a restart never leaves two tickers. The
         * first tick runs immediately and later ones run every 500 ms on a single thread.
         */
        private void initService() {
            shutdownService();
            mExecutorService = Executors.newScheduledThreadPool(1);
            mExecutorService.scheduleAtFixedRate(mUpdateRunnable, 0, 500L, TimeUnit.MILLISECONDS);
        }

        /**
         * Guarded so that repeated calls from finish, cancel, failure and the receiver are
         * harmless.
         */
        private void shutdownService() {
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdownNow();
            }
        }

        private Runnable mUpdateRunnable = new Runnable() {
            @Override public void run() {
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        // 下载速度定时更新
                        mPreDownloadSize = mDownloadSize;
                        // Example: 40 percent of 10,485,760 bytes gives 4,194,304 bytes, which
                        // getSpeedStr compares with the previous tick.
                        mDownloadSize = (long) (mPercent / 100.0f * mTotalSize);
                        updateNotification();
                    }
                });
            }
        };

        /**
         * Builds or rebuilds the whole custom notification. The tap intent is attached only once
         * finished, so tapping during the download does nothing and tapping afterwards opens the
         * install intent.
         */
        private void initNotification() {
            try {
                // 初始化安装intent
                Intent intent = PackageUtils.getInstallIntent(mContext, mLocalUri);
                // FLAG_UPDATE_CURRENT makes a rebuilt notification reuse the pending intent with
                // the latest install intent.
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // 初始化builder
                mNotificationBuilder = new Notification.Builder(mContext);
                mNotificationBuilder.setContentIntent(isFinished() ? contentIntent : null)
                    .setSmallIcon(R.drawable.com_upgrade_app_icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
                mNotification = mNotificationBuilder.getNotification();

                mNotification.contentView = new RemoteViews(mContext.getPackageName(),
                    R.layout.com_upgrade_notification_view);
                // Uses the icon from init when one was given, otherwise the bundled one.
                int appIconId = mAppIconResId > 0 ? mAppIconResId : R.drawable.com_upgrade_app_icon;
                mNotification.contentView.setImageViewResource(R.id.icon_view,
                    appIconId);

                // Shows the URL's last path segment. Example: "a/b/app.apk" gives "app.apk"; a URL
                // without '/' gives index -1 + 1 = 0, so the whole string is shown.
                String versionName = mUpgradeInfo.getVersionUrl().substring(
                    mUpgradeInfo.getVersionUrl().lastIndexOf('/') + 1);

                mNotification.contentView.setTextViewText(R.id.name_view, versionName);

                // A finished download hides the bar and otherwise starts it at 0 of 100; the
                // percent text then reads as the install hint.
                if (isFinished()) {
                    mNotification.contentView.setViewVisibility(R.id.progress_view, View.GONE);
                } else {
                    mNotification.contentView.setProgressBar(R.id.progress_view, 100, 0, false);
                }
                mNotification.contentView.setTextViewText(R.id.size_view, getSizeStr());
                mNotification.contentView.setTextViewText(R.id.speed_view, getSpeedStr());

                mNotification.contentView.setTextViewText(R.id.percent_view, getPercentStr());

                mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The cancel button's click intent is attached to the view after this notify, so
                // it reaches the shown notification with the next notify from updateNotification.
                mNotificationManager.notify(
                    UpgradeManager.UPGRADE_NOTIFICATION_ID, mNotification);

                // 取消事件监听，在通知栏中增加一个BroadcastReceiver
                Intent buttonIntent = new Intent(
                    UPGRADE_NOTIFICATION_CANCEL_ACTION);
                PendingIntent cancelIntent = PendingIntent.getBroadcast(mContext,
                    0, buttonIntent, 0);
                mNotification.contentView.setOnClickPendingIntent(R.id.iv_cancel,
                    cancelIntent);
                IntentFilter filter = new IntentFilter();
                filter.addAction(UPGRADE_NOTIFICATION_CANCEL_ACTION);
                unregisterCancelReceiver();// 通知重建时不重复注册
                mContext.registerReceiver(mCancelReceiver, filter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // 取消事件监听，触发事件，取消下载
        private BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
            // The receiver is registered only after the builder exists, so the builder is set
            // here. The manager is asked to cancel with this listener, which is the one passed to
            // its download call.
            @Override public void onReceive(Context context, Intent intent) {
                shutdownService();
                UpgradeManager.getInstance().cancelDownload(VersionDownloadNotiListener.this);
                mNotificationBuilder.setContentIntent(null);
            }
        };

        // 注销取消事件监听：下载取消、失败后通知栏已移除，或通知重建前；未注册时忽略
        private void unregisterCancelReceiver() {
            try {
                mContext.unregisterReceiver(mCancelReceiver);
            } catch (IllegalArgumentException ex) {
                // 尚未注册
            }
        }

        /**
         * A finished download rebuilds through initNotification, which hides the bar and adds the
         * install intent. Otherwise the views are updated in place and posted again under the same
         * id, replacing the shown notification.
         */
        private void updateNotification() {
            try {
                if (isFinished()) {
                    initNotification();
                    return;
                }
                if (mNotificationManager != null) {
                    mNotification.contentView.setTextViewText(R.id.size_view,
                        getSizeStr());
                    mNotification.contentView.setProgressBar(R.id.progress_view,
                        100, mPercent, false);
                    mNotification.contentView.setTextViewText(R.id.speed_view,
                        getSpeedStr());
                    mNotification.contentView.setTextViewText(R.id.percent_view,
                        getPercentStr());
                    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(
                        UpgradeManager.UPGRADE_NOTIFICATION_ID, mNotification);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Uses the version size from the upgrade info rather than mTotalSize, and clamps the
         * downloaded part to the total. Example: 10,485,760 bytes at 45 percent gives
         * "4.5M/10.0M".
         */
        private String getSizeStr() {
            float apkSize = mUpgradeInfo.getVersionSize() / (1024*1024.0f);
            float downloadSize = mPercent / 100.0f * apkSize;
            downloadSize = (downloadSize > apkSize) ? apkSize : downloadSize;
            return String.format("%.1f", downloadSize) + "M/" + String.format("%.1f", apkSize) + "M";
        }

        /**
         * Once finished, the percent field shows the install hint instead of a number.
         */
        private String getPercentStr() {
            if (isFinished()) {
                return "下载完成，点击安装";
            } else {
                return mPercent + "%";
            }
        }

        private String getSpeedStr() {
            if (isFinished()) {
                return "";
            } else {
                // The cast applies to the byte difference before the division, and the difference of
                // one 500 ms tick is doubled for a rate per second. Example: 4,194,304 minus
                // 3,670,016 is 524,288, and 524,288 * 2 / 1024 gives "1024KB/S".
                int speed = (int) (mDownloadSize - mPreDownloadSize) * 2 / 1024;
                return speed + "KB/S";
            }
        }

        /**
         * Percent-based, so a download that never reports 100 is never treated as finished here.
         */
        private boolean isFinished() {
            return mPercent >= 100;
        }
    }

    /**
     * 强制版本下载监听回调接口对象
     */
    private class VersionDownloadDialogListener implements DownloadStateListener {

        private Activity mContext;

        /**
         * Posts the ticker's size updates to the main thread, where onProgress reads them.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        private long mTotalSize;

        private long mDownloadSize;

        // Dialog 显示更新用

        private UpgradeProgressDialog mProgressDialog = null;

        /**
         * The byte estimate from the previous tick, used with mDownloadSize to derive the speed.
         */
        private long mPreDownloadSize;

        private int mPercent;

        private DownloadStateListener mDownloadStateListener;

        private UpgradeInfo mUpgradeInfo;

        // 下载速度更新Task所需相关
        private ScheduledExecutorService mExecutorService;

        public VersionDownloadDialogListener(Activity context, UpgradeInfo upgradeInfo, String localUri) {
            mContext = context;
            mUpgradeInfo = upgradeInfo;
        }

        public void setDownloadStateListener(DownloadStateListener listener) {
            mDownloadStateListener = listener;
        }

        /**
         * The progress dialog cannot be dismissed by the user, so it stays until finish, cancel or
         * failure closes it; then the ticker starts and progress resets to 0.
         */
        @Override public void onStart() {
            Log.d(UpgradeManager.TAG, "dialog.onStart()");
            mProgressDialog = new UpgradeProgressDialog(mContext);
            mProgressDialog.setMessage("更新中");
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            initService();
            onProgress(0);
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onStart();
            }
        }

        /**
         * The dialog's bar, size and speed are refreshed only here; the ticker alone never redraws
         * the dialog.
         */
        @Override public void onProgress(int curPercent) {
            Log.d(UpgradeManager.TAG, "dialog.onProgress(" + curPercent + ")");
            mPercent = curPercent;
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(curPercent);
                mProgressDialog.setSize(getSizeStr());
                mProgressDialog.setSpeed(getSpeedStr());
            }
            if(null != mDownloadStateListener){
                mDownloadStateListener.onProgress(curPercent);
            }
        }

        @Override public void onFinish(String localUri) {
            Log.d(UpgradeManager.TAG, "dialog.onFinish()");
            shutdownService();
            // Compares the file with the size set by setTotalSize, then checks its signature; only
            // a passing package is installed and its path stored.
            boolean isApkValid = doCheckApk(mContext, mTotalSize, localUri);
            if (isApkValid) {
                doInstallApk(mContext, localUri);
                UpgradeManager.getInstance().storeVersionLocalUrl(localUri);
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // The install prompt is shown only for a package that passed the checks; any other is
            // handled as a failed download, so a forced version asks again.
            if (!isApkValid) {
                onFailure(DownloadState.LOCAL_FILE_ERROR, localUri);
                return;
            }
            // Shown after every valid package. The install runs on its own thread and its result
            // is only logged, so this dialog appears whether or not the install succeeded.
            showForceInstallDialog(mContext, mUpgradeInfo);
            Log.d(UpgradeManager.TAG, "dialog.onFinish(), doCheckApk()=" + isApkValid);
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onFinish(localUri);
            }
        }

        /**
         * Stops the ticker, clears the stored path and closes the dialog before the caller hears
         * of the cancel.
         */
        @Override public void onCancel() {
            Log.d(UpgradeManager.TAG, "dialog.onCancel()");
            shutdownService();
            UpgradeManager.getInstance().storeVersionLocalUrl("");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onCancel();
            }
        }

        /**
         * Unlike the notification listener this shows no toast. It is also reached from onFinish
         * for an invalid package, so the caller then gets onFailure instead of onFinish.
         */
        @Override public void onFailure(int reason, Object obj) {
            Log.d(UpgradeManager.TAG, "dialog.onFailure(" + reason + ", " + obj + ")");
            shutdownService();
            UpgradeManager.getInstance().storeVersionLocalUrl("");
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (null != mDownloadStateListener) {
                mDownloadStateListener.onFailure(reason, obj);
            }
        }

        @Override public void setTotalSize(long totalSize) {
            Log.d(UpgradeManager.TAG, "dialog.setTotalSize(" + totalSize + ")");
            mTotalSize = totalSize;
        }

        @Override public long getTotalSize() {
            return mTotalSize;
        }

        private String getSizeStr() {
            float apkSize = mUpgradeInfo.getVersionSize() / (1024*1024.0f);
            float downloadSize = mPercent / 100.0f * apkSize;
            downloadSize = (downloadSize > apkSize) ? apkSize : downloadSize;
            return String.format("%.1f", downloadSize) + "M/" + String.format("%.1f", apkSize) + "M";
        }

        /**
         * Reads sizes updated by the ticker, so the value shown reflects the last tick before this
         * progress event.
         */
        private String getSpeedStr() {
            if (isFinished()) {
                return "";
            }
            int speed = (int) (mDownloadSize - mPreDownloadSize) * 2 / 1024;// 每500ms更新一次
            return speed + "KB/S";
        }

        private boolean isFinished() {
            return mPercent >= 100;
        }

        /**
         * Restarting first shuts down any running ticker, so only one schedule is ever active per
         * listener.
         */
        private void initService() {
            shutdownService();
            mExecutorService = Executors.newScheduledThreadPool(1);
            mExecutorService.scheduleAtFixedRate(mUpdateRunnable, 0, 500L, TimeUnit.MILLISECONDS);
        }

        private void shutdownService() {
            if (mExecutorService != null && !mExecutorService.isShutdown()) {
                mExecutorService.shutdownNow();
            }
        }

        /**
         * Only the size estimates change on each tick; the dialog shows them at the next
         * onProgress call.
         */
        private Runnable mUpdateRunnable = new Runnable() {
            @Override public void run() {
                // 下载速度定时更新
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        mPreDownloadSize = mDownloadSize;
                        mDownloadSize = (long) (mPercent / 100.0f * mTotalSize);
                    }
                });
            }
        };
    }

    /**
     * Listener handed to the download by checkVersionWithLogic. Only cancel and failure do
     * anything, and only for forced versions.
     */
    private class MyDownloadStateListener implements DownloadStateListener {

        private DialogInterface.OnDismissListener mOnDismissListener;

        private UpgradeInfo mUpgradeInfo;

        private Activity mActivity;

        private boolean mIsAuto;

        public MyDownloadStateListener(Activity activity, boolean isAuto, UpgradeInfo upgradeInfo, DialogInterface.OnDismissListener dismissListener) {
            mActivity = activity;
            mIsAuto = isAuto;
            mUpgradeInfo = upgradeInfo;
            mOnDismissListener = dismissListener;
        }

        @Override public void onStart() {

        }

        @Override public void onProgress(int percent) {

        }

        @Override public void onFinish(String localUri) {

        }

        /**
         * Reopens the confirmation dialog with itself as the listener, so a forced version is
         * offered again after every cancel. The caller's button listener is not passed on this
         * time.
         */
        @Override public void onCancel() {
            if (mUpgradeInfo != null && mUpgradeInfo.isForceVersion()) {
                showUpgradeDialogWithLogic(mActivity, mUpgradeInfo, mIsAuto, null, mOnDismissListener, this);
            }
        }

        /**
         * Same re-prompt as onCancel, for a failed or invalid download.
         */
        @Override public void onFailure(int reason, Object obj) {
            if (mUpgradeInfo != null && mUpgradeInfo.isForceVersion()) {
                showUpgradeDialogWithLogic(mActivity, mUpgradeInfo, mIsAuto, null, mOnDismissListener, this);
            }
        }

        @Override public void setTotalSize(long totalSize) {

        }

        @Override public long getTotalSize() {
            // Always reports 0, since this listener tracks no size.
            return 0;
        }
    }

    /**
     * Short toast built from the given context; every message in this class goes through it.
     */
    private void toast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or removed card returns false and stops the online
     * download.
     */
    private boolean isSDMounted() {
        boolean isMounted = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isMounted = true;
        }
        return isMounted;
    }

    // 获取内置SD卡路径
    private String getInternalSDPath(String localPath) {
        String sdPathStr = Environment.getExternalStorageDirectory().getPath();

        // Add a separating slash only when the path lacks one. Example: "a.apk" and "/a.apk" both
        // become "/storage/emulated/0/a.apk".
        sdPathStr += localPath.startsWith("/") ? localPath : ("/" + localPath);
        return sdPathStr;
    }

    /**
     * Returns false for an empty path, a missing or unreadable file, any exception, or a failed
     * signature check. Otherwise the size test passes if the file is at least as large as expected
     * or smaller by under 5 percent.
     */
    private boolean doCheckApk(Context context, long fileSize, final String apkPath) {
        if (TextUtils.isEmpty(apkPath)) return false;

        boolean ret = false;
        File apkFile = null;
        FileInputStream fis = null;
        try {
            apkFile = new File(apkPath);
            if (apkFile.exists() && apkFile.canRead()) {
                fis = new FileInputStream(apkFile);
                // Reads the byte count from a freshly opened stream before anything has been
                // consumed.
                long apkFileSize = fis.available();
                // Example: with 10,000,000 expected, a 9,600,000-byte file passes because the gap
                // of 400,000 is under 500,000, and 9,400,000 fails. With 0 or less expected, any
                // file passes the size test.
                if ((apkFileSize >= fileSize || Math.abs(apkFileSize - fileSize) < (fileSize * 0.05f))
                    && isSignedAsInstalledApp(context, apkPath)) {
                    ret = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // 关闭文件流
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    // 校验安装包签名与当前应用签名一致
    private boolean isSignedAsInstalledApp(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || installedInfo == null || installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the install on a new thread so the caller never blocks. The silent flag and the result
     * are only logged and never reported back.
     */
    private void doInstallApk(final Context context, final String apkPath) {
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean silent = PackageUtils.isSystemApplication(context) || ShellUtils.checkRootPermission();
                final int res = PackageUtils.install(context, apkPath);
                String resStr = "INSTALL_FAILURE";
                // Only INSTALL_SUCCEEDED is logged as success; the result is logged and nothing else.
                if (PackageUtils.INSTALL_SUCCEEDED == res) {
                    resStr = "INSTALL_SUCCEEDED";
                }

                Log.d(UpgradeManager.TAG, "[doInstallApk()] <" + resStr + ", silent=" + silent + ", apkPath=" + apkPath + ">");
            }
        }).start();
    }

    /**
     * Asks the user to install a forced version that finished downloading. There is no cancel
     * button and the dialog cannot be dismissed, so OK is the only way out.
     */
    public void showForceInstallDialog(final Activity activity, final UpgradeInfo info) {
        // 安装对话框
        UpgradeConfirmDialog.OnButtonClickListener buttonClickListener = new UpgradeConfirmDialog.OnButtonClickListener() {
            // Reopens this dialog only when the local-upgrade call returns true; when it returns
            // false, no prompt follows.
            @Override public void onOkButtonClick(View v) {
                // 本地安装包存在时重新显示安装对话框
                if (doLocalUpgrade()) {
                    showForceInstallDialog(activity, info);
                }
            }

            @Override public void onCancleButtonClick(View v) {
            }
        };

        String tipStr = "更新完成";
        String msgStr = "尚未安装应用";
        boolean showCancelBtn = false;
        boolean showCheckBox = false;
        boolean isClickDismiss = true;

        UpgradeConfirmDialog dialog = new UpgradeConfirmDialog(activity, tipStr,
            msgStr, buttonClickListener, showCancelBtn, showCheckBox);
        dialog.setOKButtonText("去安装");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Clears both listeners, so closing this dialog tells no caller.
        dialog.setOnDismissListener(null);
        dialog.setOnCheckChangeListener(null);
        // The dialog closes on a button click, so the one that OK re-opens does not stack on it.
        dialog.setIsDismissAfterClick(isClickDismiss);
        dialog.setTitleBackground(mDialogTitleBgResId);
        dialog.setTitleTextColor(mDialogTitleTextColor);
        dialog.setButtonTextColor(mDialogButtonTextColor);
        dialog.setButtonBackground(mDialogButtonBgResId);

        // 显示安装提示升级对话框
        dialog.show();
    }
}
