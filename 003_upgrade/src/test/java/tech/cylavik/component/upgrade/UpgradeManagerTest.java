package tech.cylavik.component.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import tech.cylavik.component.testsupport.TestSupport;
import tech.cylavik.component.upgrade.utils.SharePreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File apk;
    private StubServer server;
    /**
     * Each entry is {hasNewVersion, upgradeInfo, looper the callback ran on}; check clears the
     * list first, so index 0 is always the current call.
     */
    private final List<Object[]> heard = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        apk = folder.newFile("app-release.apk");
        // 300 KB of bytes from a fixed seed give the same content on every run, so the
        // byte-for-byte comparison of the download is meaningful.
        byte[] bytes = new byte[300 * 1024];
        new Random(1).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        server = new StubServer("1.0.0.2", "修复问题", false, apk).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A new app process at this version name. */
    private UpgradeManager startApp(String versionName, int appId) throws Exception {
        // The manager reads this versionName as the installed version; the tests then find their
        // preferences in the file with that name.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        // All four singletons, SharePreferenceManager included, are reset so that no cached state
        // survives the simulated restart.
        TestSupport.resetSingleton(UpgradeManager.class, "mInstance");
        TestSupport.resetSingleton(UpgradeController.class, "mInstance");
        TestSupport.resetSingleton(HostManager.class, "mInstance");
        TestSupport.resetSingleton(SharePreferenceManager.class, "mSharePreferenceManager");
        UpgradeManager manager = UpgradeManager.getInstance();
        manager.init(app, appId);
        manager.setEnvironment(HostEnvironment.ONLINE);
        return manager;
    }

    private Object[] check(UpgradeManager manager) throws Exception {
        heard.clear();
        manager.checkVersion(false, new UpgradeListener() {
            @Override
            public void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo) {
                heard.add(new Object[]{hasNewVersion, upgradeInfo, Looper.myLooper()});
            }
        });
        TestSupport.idleUntil(() -> !heard.isEmpty());
        // The callback must be delivered on the main thread even though the check runs in the
        // background.
        assertSame(Looper.getMainLooper(), heard.get(0)[2]);
        return heard.get(0);
    }

    @Test
    public void checkVersionReportsAndStoresANewerRelease() throws Exception {
        Object[] result = check(startApp("1.0.0.1", 3));
        assertEquals(true, result[0]);
        UpgradeInfo info = (UpgradeInfo) result[1];
        assertEquals("1.0.0.2", info.getVersionName());
        assertEquals("修复问题", info.getVersionText());
        assertEquals(apk.length(), info.getVersionSize());
        assertEquals("app-update.example /cylavik/version/update", server.requests().get(0));
        // The new version's info is stored under "new_version_info" in the preferences named after
        // the current version.
        assertTrue(app.getSharedPreferences("1.0.0.1", 0).getString("new_version_info", "").contains("1.0.0.2"));

        result = check(startApp("1.0.0.3", 3));
        assertEquals(false, result[0]);
        assertNull(result[1]);

        // With app id 0 and no listener, the request count stays at the two earlier checks, so no
        // request is sent.
        startApp("1.0.0.1", 0).checkVersion(false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, server.requests().size());
    }

    @Test
    public void aStoredNewerVersionIsReportedWhenTheServerHasNone() throws Exception {
        check(startApp("1.0.0.1", 3));
        server.stop();
        server = new StubServer("1.0.0.1", "", false, apk).start();

        // The stored newer version is still reported even though the server no longer offers it.
        Object[] result = check(startApp("1.0.0.1", 3));
        assertEquals(true, result[0]);
        assertEquals("1.0.0.2", ((UpgradeInfo) result[1]).getVersionName());
    }

    @Test
    public void notifyStateIsKeptAndReset() throws Exception {
        UpgradeManager manager = startApp("1.0.0.1", 3);
        UpgradeInfo info = (UpgradeInfo) check(manager)[1];
        SharedPreferences preferences = app.getSharedPreferences("1.0.0.1", 0);
        // Two calls make the notify count 2; the first-notify flag and a check type of 0 are
        // written with it.
        manager.storeVersionNotifyData(true, info);
        manager.storeVersionNotifyData(true, info);
        assertEquals(2, preferences.getInt("new_version_notify_times", 0));
        assertTrue(preferences.getBoolean("new_version_is_first_notify", false));
        assertEquals(0, preferences.getInt("new_version_check_type", -1));

        assertFalse(manager.isVersionNotifyDisabled());
        manager.storeVersionNotifyDisableData(true);
        assertTrue(manager.isVersionNotifyDisabled());

        // Reset clears the disabled flag, sets the count back to 0 and empties the stored info.
        manager.resetVersionNotifyData();
        assertFalse(manager.isVersionNotifyDisabled());
        assertEquals(0, preferences.getInt("new_version_notify_times", -1));
        assertEquals("", preferences.getString("new_version_info", null));
    }

    /**
     * Logs each callback as a string in order; getTotalSize returns the size given to the
     * constructor and setTotalSize ignores its argument.
     */
    private static class RecordingListener implements DownloadStateListener {
        final List<String> events = new ArrayList<String>();
        final long total;

        RecordingListener(long total) {
            this.total = total;
        }

        @Override public void onStart() {
            events.add("start");
        }

        @Override public void onProgress(int progress) {
            events.add("progress " + progress);
        }

        @Override public void onFinish(String uri) {
            events.add("finish " + uri);
        }

        @Override public void onCancel() {
            events.add("cancel");
        }

        @Override public void onFailure(int reson, Object data) {
            events.add("failure " + reson);
        }

        @Override public void setTotalSize(long totalSize) {
        }

        @Override public long getTotalSize() {
            return total;
        }

        String last() {
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }
    }

    /** Lets the download threads end and delivers what they posted. */
    private static void awaitDownloads() throws InterruptedException {
        // Joins every live thread with the download thread name, waiting up to 20 seconds each. It
        // then idles the main looper so the callbacks those threads posted are delivered.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("download_version_thread".equals(thread.getName())) {
                thread.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadSavesThePackageAndReportsProgressOrTheFailure() throws Exception {
        UpgradeManager manager = startApp("1.0.0.1", 3);
        String path = new File(folder.getRoot(), "out/new.apk").getPath();
        RecordingListener listener = new RecordingListener(apk.length());
        // The "out" directory does not exist yet, so a successful download must also create it.
        // The run logs start first, then progress up to 100, and finishes with the target path.
        manager.download("http://app-update.example/download/app-release.apk", path, listener);
        TestSupport.idleUntil(() -> listener.last().startsWith("finish"));
        assertEquals("start", listener.events.get(0));
        assertTrue(listener.events.contains("progress 100"));
        assertEquals("finish " + path, listener.last());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(path).toPath()));

        RecordingListener missing = new RecordingListener(1);
        // The server answers 404 for an unknown file; that code is reported as the failure and no
        // file is left behind.
        manager.download("http://app-update.example/download/other.apk", path + "2", missing);
        awaitDownloads();
        assertEquals("failure 404", missing.last());
        assertFalse(new File(path + "2").exists());

        RecordingListener unsaved = new RecordingListener(apk.length());
        // The target lies under a regular file, so it cannot be created; that failure is reported
        // as 602.
        manager.download("http://app-update.example/download/app-release.apk", new File(apk, "sub/cv.apk").getPath(), unsaved);
        awaitDownloads();
        assertEquals("failure 602", unsaved.last());

        RecordingListener unwritable = new RecordingListener(apk.length());
        // The target path is an existing directory and cannot be written as a file; this also
        // gives 602.
        manager.download("http://app-update.example/download/app-release.apk", folder.newFolder("dir.apk").getPath(), unwritable);
        awaitDownloads();
        assertEquals("failure 602", unwritable.last());

        RecordingListener cancelled = new RecordingListener(apk.length());
        manager.download("http://app-update.example/download/app-release.apk", path + "3", cancelled);
        // Cancelling right after the start gives a cancel event and no finish, and the partial
        // file is removed.
        manager.cancelDownload(cancelled);
        awaitDownloads();
        assertTrue(cancelled.events.contains("cancel"));
        assertFalse(cancelled.events.toString().contains("finish"));
        assertFalse(new File(path + "3").exists());
    }

    @Test
    public void installStartsTheSystemInstallerForTheStoredPackage() throws Exception {
        UpgradeManager manager = startApp("1.0.0.1", 3);
        // The expected intent matches PackageUtils.getInstallIntent: ACTION_VIEW with the file URI
        // and the package archive MIME type.
        manager.installVersion(apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        // false before any check has stored version info. After a check and a stored local path,
        // it returns true and starts the installer for that path.
        assertFalse(manager.checkLocalVersionAndInstall());
        check(manager);
        manager.storeVersionLocalUrl(apk.getPath());
        assertTrue(manager.checkLocalVersionAndInstall());
        assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
    }
}
