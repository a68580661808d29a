/*
 * Reads the version name or code of the running app or of a package file, and installs a package
 * file. install picks the path: a system app, or a device where su works, installs silently
 * through ShellUtils running "pm install". Otherwise it launches the system installer with a view
 * intent. Results use the INSTALL_* codes, except installNormal, which returns a boolean.
 */
package tech.cylavik.component.upgrade.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * 应用包信息与安装工具类
 */
public final class PackageUtils {

    /**
     * 安装成功
     */
    public static final int INSTALL_SUCCEEDED = 1;
    /**
     * 安装包路径无效
     */
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    /**
     * 安装失败
     */
    public static final int INSTALL_FAILED = -1;

    private PackageUtils() {
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Falls back to "" for the name and -1 for the code when the app's own package cannot be
        // found.
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * @return 安装包的版本号，无法解析时为-1
     */
    public static int getAppVersionCode(Context context, String apkPath) {
        // getPackageArchiveInfo parses the file at apkPath; an unreadable or missing file gives
        // null and so -1.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? -1 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 系统应用或有root权限时静默安装，否则启动系统安装界面
     */
    public static int install(Context context, String filePath) {
        // checkRootPermission starts a su process on every call, so this test can spawn a shell
        // even for a normal install.
        if (isSystemApplication(context) || ShellUtils.checkRootPermission()) {
            return installSilent(context, filePath);
        }
        // true only means the file existed and the installer screen was launched, not that the
        // package was installed. false means no file.
        return installNormal(context, filePath) ? INSTALL_SUCCEEDED : INSTALL_FAILED_INVALID_URI;
    }

    /**
     * 通过pm install静默安装，非系统应用时以root身份执行
     *
     * @return 成功时为1
     */
    public static int installSilent(Context context, String filePath) {
        if (!isFile(filePath)) {
            return INSTALL_FAILED_INVALID_URI;
        }
        // Spaces are escaped so the shell reads the path as one argument; for example, "/sdcard/a
        // b.apk" becomes "/sdcard/a\ b.apk".
        String command = "pm install -r " + filePath.replace(" ", "\\ ");
        // A system app runs pm under sh, any other app under su. Output is kept so that stdout can
        // be searched.
        ShellUtils.CommandResult result = ShellUtils.execCommand(command, !isSystemApplication(context), true);
        // Success is judged only by "Success" appearing in stdout, not by the exit code.
        if (result.successMsg != null && result.successMsg.contains("Success")) {
            return INSTALL_SUCCEEDED;
        }
        return INSTALL_FAILED;
    }

    /**
     * 启动系统安装界面
     *
     * @return 安装包存在并已启动安装界面
     */
    public static boolean installNormal(Context context, String filePath) {
        if (!isFile(filePath)) {
            return false;
        }
        context.startActivity(getInstallIntent(context, filePath));
        return true;
    }

    public static Intent getInstallIntent(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // NEW_TASK is needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static boolean isSystemApplication(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Only the FLAG_SYSTEM bit of the application flags is tested.
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static boolean isFile(String filePath) {
        // false for null, for a missing path and for a directory.
        return filePath != null && new File(filePath).isFile();
    }
}
