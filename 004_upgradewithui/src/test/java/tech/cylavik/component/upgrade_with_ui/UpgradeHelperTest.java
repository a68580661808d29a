package tech.cylavik.component.upgrade_with_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import tech.cylavik.component.testsupport.TestSupport;
import tech.cylavik.component.upgrade.HostEnvironment;
import tech.cylavik.component.upgrade.UpgradeInfo;
import tech.cylavik.component.upgrade.UpgradeListener;
import tech.cylavik.component.upgrade.utils.Md5Utils;

@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    private static final String URL = "http://app-update.example/download/app-release.apk";
    /**
     * Signature given to the app's own package; the tests give the downloaded archive either this
     * one or a different one.
     */
    private static final Signature APP_SIGNATURE = new Signature("0a0b0c");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Activity activity;
    private File apk;
    private StubServer server;
    private UpgradeHelper helper;
    private SharedPreferences preferences;
    private File local;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The package info is changed in place, so the package manager reports this version and
        // signature to the helper.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0.0.1";
        info.signatures = new Signature[]{APP_SIGNATURE};
        // Storage must be mounted for a download to start; the no-SD test switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The download path is the 32-character MD5 hex of the URL bytes plus ".apk", under
        // "CylaVik/upgrade" in external storage.
        local = new File(Environment.getExternalStorageDirectory(), "CylaVik/upgrade/" + Md5Utils.toMd5(URL.getBytes()) + ".apk");
        apk = folder.newFile("app-release.apk");
        Files.write(apk.toPath(), new byte[200 * 1024]);
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Resets the upgrade module's singletons and its preferences manager, so no host,
        // controller or cached preferences carry over between tests.
        for (String singleton : new String[]{"UpgradeManager", "UpgradeController", "HostManager"}) {
            TestSupport.resetSingleton(Class.forName("tech.cylavik.component.upgrade." + singleton), "mInstance");
        }
        TestSupport.resetSingleton(Class.forName("tech.cylavik.component.upgrade.utils.SharePreferenceManager"),
                "mSharePreferenceManager");
        helper = UpgradeHelper.getInstance();
        helper.init(activity, 3, 0);
        helper.setEnvironment(HostEnvironment.ONLINE);
        // Notify data lives in the preferences file named after the app version set above.
        preferences = app.getSharedPreferences("1.0.0.1", 0);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Deletes the file, then each parent in turn. A non-empty directory is not deleted, so
        // only the directories this test emptied are removed.
        for (File f = local; f != null; f = f.getParentFile()) {
            f.delete();
        }
    }

    private void serve(boolean forced, File file) throws Exception {
        server = new StubServer("1.0.0.2", "修复了一些问题", forced, file).start();
    }

    /**
     * Counts the dialogs shown so far, runs the check, and waits until at least one more dialog is
     * shown before returning the newest one.
     */
    private Dialog showUpgradeDialog(boolean isAuto, UpgradeConfirmDialog.OnButtonClickListener buttons) throws Exception {
        int shown = ShadowDialog.getShownDialogs().size();
        helper.checkVersionWithLogic(activity, isAuto, null, buttons, null);
        TestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The finished-download notification is the one with id 1001 and a content intent set.
     */
    private boolean downloadFinished() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1001) != null
                && shadowOf(manager).getNotification(1001).contentIntent != null;
    }

    @Test
    public void checkVersionStoresTheNotifyDataBeforeTellingTheCaller() throws Exception {
        serve(false, apk);
        List<Integer> timesHeard = new ArrayList<Integer>();
        helper.checkVersion(true, new UpgradeListener() {
            @Override
            public void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo) {
                assertTrue(hasNewVersion);
                // The listener reads the stored count inside the callback. A value of 1 proves the
                // notify data is stored before the caller is told.
                timesHeard.add(preferences.getInt("new_version_notify_times", 0));
            }
        });
        TestSupport.idleUntil(() -> !timesHeard.isEmpty());
        assertEquals(1, (int) timesHeard.get(0));

        helper.resetVersionData();
        assertEquals(0, preferences.getInt("new_version_notify_times", -1));
    }

    @Test
    public void theUpgradeDialogShowsAndItsCheckboxStopsAutomaticNotices() throws Exception {
        serve(false, apk);
        // Styles are set before the dialog is built; the title and ok text colours below check
        // them.
        helper.setDialogTitleStyle(0, Color.RED);
        helper.setDialogButtonStyle(0, Color.BLUE);
        Dialog dialog = showUpgradeDialog(true, null);
        assertTrue(dialog instanceof UpgradeConfirmDialog);
        assertEquals("发现新版本", text(dialog, R.id.tv_title));
        assertEquals("修复了一些问题", text(dialog, R.id.tv_content));
        assertEquals("去更新", text(dialog, R.id.tv_ok_btn));
        assertEquals("取消", text(dialog, R.id.tv_cancel_btn));
        View root = (View) dialog.findViewById(R.id.tv_title).getParent();
        // The dialog root must be at least 280 dp wide in pixels; at density 1.0 that is 280 px.
        assertTrue(root.getWidth() >= 280 * root.getResources().getDisplayMetrics().density);
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((TextView) dialog.findViewById(R.id.tv_ok_btn)).getCurrentTextColor());
        CheckBox checkBox = dialog.findViewById(R.id.cb_disable_tip);
        // The disable-tip checkbox is shown for an automatic check.
        assertEquals(View.VISIBLE, checkBox.getVisibility());

        assertFalse(helper.isNewVersionNotifyDisabled());
        // Checking the box disables automatic notices at once, with no other action.
        checkBox.performClick();
        assertTrue(helper.isNewVersionNotifyDisabled());

        int shown = ShadowDialog.getShownDialogs().size();
        List<Boolean> heard = new ArrayList<Boolean>();
        // An automatic check with notices disabled still calls the listener but shows no dialog,
        // so the dialog count stays the same.
        helper.checkVersionWithLogic(activity, true, new UpgradeListener() {
            @Override
            public void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo) {
                heard.add(hasNewVersion);
            }
        });
        TestSupport.idleUntil(() -> !heard.isEmpty());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // A manual check (isAuto false) still shows the dialog while notices are disabled.
        assertEquals("发现新版本", text(showUpgradeDialog(false, null), R.id.tv_title));
    }

    /**
     * Registers archive info with the given signature for the download path, so the package
     * manager reports it when the helper reads the downloaded file.
     */
    private void signDownloadedPackage(Signature archiveSignature) {
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[]{archiveSignature};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(local.getPath(), archive);
    }

    private void downloadNormalVersion(Signature archiveSignature) throws Exception {
        serve(false, apk);
        signDownloadedPackage(archiveSignature);
        // For a non-forced version, ok starts a background download that is followed through the
        // notification.
        showUpgradeDialog(false, null).findViewById(R.id.ok_button).performClick();
        TestSupport.idleUntil(this::downloadFinished);
        assertEquals(apk.length(), local.length());
    }

    @Test
    public void okOnANormalVersionDownloadsWithANotificationAndKeepsThePackageSignedLikeTheApp() throws Exception {
        downloadNormalVersion(APP_SIGNATURE);
        // A package signed like the app keeps its path stored as the local install source.
        assertEquals(local.getPath(), preferences.getString("new_version_local_url", ""));

        // Broadcasting the cancel action removes the notification and clears the stored path.
        app.sendBroadcast(new Intent("com_upgrade_notification_cancel_action"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1001));
        assertEquals("", preferences.getString("new_version_local_url", null));
    }

    @Test
    public void aPackageSignedOtherwiseIsNotKept() throws Exception {
        // A differently signed package is downloaded but its path is not stored.
        downloadNormalVersion(new Signature("0d0e0f"));
        assertEquals("", preferences.getString("new_version_local_url", ""));
    }

    @Test
    public void okOnAForcedVersionShowsProgressThenTheInstallDialogForAPackageThatPassesTheChecks() throws Exception {
        serve(true, apk);
        Dialog upgrade = showUpgradeDialog(false, null);
        // A forced version gives no cancel button.
        assertEquals(View.GONE, upgrade.findViewById(R.id.cancel_button).getVisibility());
        upgrade.findViewById(R.id.ok_button).performClick();
        // After the first ok, and while no archive info is registered for the download, a new
        // confirm dialog with the upgrade title appears.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != upgrade
                && ShadowDialog.getLatestDialog() instanceof UpgradeConfirmDialog);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(again, R.id.tv_title));

        // With a matching signature registered, the second ok leads to the install dialog.
        signDownloadedPackage(APP_SIGNATURE);
        again.findViewById(R.id.ok_button).performClick();
        TestSupport.idleUntil(() -> "更新完成".equals(text(ShadowDialog.getLatestDialog(), R.id.tv_title)));

        Dialog install = ShadowDialog.getLatestDialog();
        assertEquals("尚未安装应用", text(install, R.id.tv_content));
        assertEquals("去安装", text(install, R.id.tv_ok_btn));
        boolean progressShown = false;
        // A progress dialog must have been shown at some point during the forced flow.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog instanceof UpgradeProgressDialog;
        }
        assertTrue(progressShown);
    }

    @Test
    public void aFailedForcedDownloadShowsTheUpgradeDialogAgain() throws Exception {
        // The server is given a file that does not exist, so the forced download fails and the
        // upgrade dialog is shown again.
        serve(true, new File(folder.getRoot(), "missing.apk"));
        Dialog upgrade = showUpgradeDialog(false, null);
        upgrade.findViewById(R.id.ok_button).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != upgrade
                && ShadowDialog.getLatestDialog() instanceof UpgradeConfirmDialog);
        assertEquals("发现新版本", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
    }

    @Test
    public void okWithoutNetworkOrSdCardOnlyShowsAToast() throws Exception {
        serve(false, apk);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the helper only shows a toast; the original network is kept so
        // that it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        showUpgradeDialog(false, null).findViewById(R.id.ok_button).performClick();
        assertEquals("网络连接异常，请检查后重试", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With storage removed, ok again shows only a toast, and no file is created at the
        // download path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        showUpgradeDialog(false, null).findViewById(R.id.ok_button).performClick();
        assertEquals("SD卡状态异常，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(local.exists());
    }

    /**
     * Records each button press as "ok" or "cancel", in order.
     */
    private static UpgradeConfirmDialog.OnButtonClickListener recordClicks(final List<String> clicks) {
        return new UpgradeConfirmDialog.OnButtonClickListener() {
            @Override
            public void onOkButtonClick(View view) {
                clicks.add("ok");
            }

            @Override
            public void onCancleButtonClick(View view) {
                clicks.add("cancel");
            }
        };
    }

    @Test
    public void cancelTellsTheCaller() throws Exception {
        serve(false, apk);
        List<String> clicks = new ArrayList<String>();
        Dialog dialog = showUpgradeDialog(false, recordClicks(clicks));
        dialog.findViewById(R.id.cancel_button).performClick();
        // Cancel is passed to the caller's listener and also dismisses the dialog.
        assertEquals("[cancel]", clicks.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theDialogsShowWhatTheirSettersSet() {
        TextView custom = new TextView(activity);
        custom.setText("自定义内容");
        List<String> clicks = new ArrayList<String>();
        // A custom content view becomes the first child of the container. The container is shown
        // and the plain text view is hidden.
        UpgradeConfirmDialog confirm = new UpgradeConfirmDialog(activity, "标题", recordClicks(clicks), custom);
        confirm.setOKButtonText("好的");
        confirm.show();
        assertSame(custom, ((ViewGroup) confirm.findViewById(R.id.layout_dialog_container)).getChildAt(0));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.layout_dialog_container).getVisibility());
        assertEquals(View.GONE, confirm.findViewById(R.id.tv_content).getVisibility());
        assertEquals("好的", text(confirm, R.id.tv_ok_btn));
        confirm.findViewById(R.id.ok_button).performClick();
        assertEquals("[ok]", clicks.toString());
        assertFalse(confirm.isShowing());

        UpgradeProgressDialog progress = new UpgradeProgressDialog(activity);
        progress.setMessage("更新中");
        progress.show();
        // Progress, size and speed set after show still update their views.
        progress.setProgress(40);
        progress.setSize("0.8M/2.0M");
        progress.setSpeed("512KB/S");
        assertEquals("更新中", text(progress, R.id.tv_title));
        assertEquals(40, ((ProgressBar) progress.findViewById(R.id.pb_progress_bar)).getProgress());
        assertEquals("0.8M/2.0M", text(progress, R.id.tv_size));
        assertEquals("512KB/S", text(progress, R.id.tv_speed));
    }
}
