/*
 * Robolectric tests for HostChangedManager and the SelectHostActivity it starts. Each test resets
 * the manager's singleton, calls init with the application and then uses open() to start the host
 * screen from the intent the manager fired. The tests click radio buttons, edit fields and buttons
 * on that screen. They then read the outcome three ways: through getHost and getEnvironment,
 * through the host stored in the "environment_host" preferences, and through the env and host the
 * listener reported. init has to run on the fresh instance before open(), because the screen is
 * built from what the manager has already loaded.
 */
package tech.cylavik.component.internetenvsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tech.cylavik.component.internetenvsetting.HostChangedManager.Environment;
import tech.cylavik.component.testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HostChangedManagerTest {

    /**
     * Used to start the host screen and to read its preferences; SharedPreferences opened from
     * this application are the ones the manager writes.
     */
    private Application app;
    private HostChangedManager manager;
    /**
     * Last environment and host passed to the listener registered in open(); they stay null when
     * no save reports a change.
     */
    private Environment heardEnv;
    private String heardHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static "mInstance" field through reflection drops any choice an earlier
        // test left in memory, so only what was persisted can carry over.
        TestSupport.resetSingleton(HostChangedManager.class, "mInstance");
        manager = HostChangedManager.getInstance();
        manager.init(app);
    }

    /**
     * Registers a listener that copies each reported change into heardEnv and heardHost. It then
     * takes the intent the manager started from the shadow application and builds the activity
     * from that intent with setup(), so the screen runs through its full lifecycle with the
     * manager's extras.
     */
    private SelectHostActivity open() {
        manager.startSelectHostActivity(new OnHostChangedListener() {
            @Override
            public void onHostChanged(Environment env, String host) {
                heardEnv = env;
                heardHost = host;
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(SelectHostActivity.class, intent).setup().get();
    }

    private String storedHost() {
        // Mode 0 is private mode; a null result means the manager has no host stored under
        // HOST_KEY.
        return app.getSharedPreferences("environment_host", 0).getString(HostChangedManager.HOST_KEY, null);
    }

    @Test
    public void initSeedsTheDefaultsAndANewInitRestoresTheChoice() throws Exception {
        // After init, ONLINE is the current environment, so the no-argument getHost returns the
        // ONLINE default.
        assertEquals("http://api.example", manager.getHost());
        assertEquals("http://test1.api.example", manager.getHost(Environment.TEST));
        assertEquals("http://web6api.example:82", manager.getHost(Environment.WEB6));
        assertEquals("http://api.example", manager.getHost(Environment.ONLINE));
        assertEquals(Environment.ONLINE, manager.getEnvironment());

        SelectHostActivity activity = open();
        activity.findViewById(R.id.rbtn_web_6).performClick();
        activity.findViewById(R.id.btn_save).performClick();

        // A second reset and init stand for a process restart. WEB6 coming back proves that save
        // persisted the choice and that init reads it again.
        TestSupport.resetSingleton(HostChangedManager.class, "mInstance");
        HostChangedManager restarted = HostChangedManager.getInstance();
        restarted.init(app);
        assertEquals(Environment.WEB6, restarted.getEnvironment());
        assertEquals("http://web6api.example:82", restarted.getHost());
    }

    @Test
    public void saveStoresTheEditedHostOfTheCheckedEnvironment() {
        SelectHostActivity activity = open();
        EditText web6 = activity.findViewById(R.id.et_web_6);
        assertEquals("http://web6api.example:82", web6.getText().toString());
        // Save takes the text of the checked environment's field and not its default, so the
        // edited value becomes the host for WEB6.
        web6.setText("http://web6.edited.example");
        activity.findViewById(R.id.rbtn_web_6).performClick();
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals("http://web6.edited.example", manager.getHost());
        assertEquals("http://web6.edited.example", manager.getHost(Environment.WEB6));
        // The listener is called with the same env and host that the manager now reports, and the
        // screen finishes after a successful save.
        assertEquals(Environment.WEB6, heardEnv);
        assertEquals("http://web6.edited.example", heardHost);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithNothingCheckedOnlyShowsAToast() {
        SelectHostActivity activity = open();
        ((RadioGroup) activity.findViewById(R.id.rg_radio_group)).clearCheck();
        // clearCheck left no radio button checked, so save has nothing to store.
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals("请选择一个HOST进行保存!", ShadowToast.getTextOfLatestToast());
        // Nothing is written, the listener is never called and the screen stays open for another
        // choice.
        assertNull(storedHost());
        assertNull(heardEnv);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearForgetsTheChoiceAndBackCloses() {
        SelectHostActivity activity = open();
        activity.findViewById(R.id.rbtn_test).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("http://test1.api.example", manager.getHost());

        // Reopening the screen checks the stored TEST choice. Clear then removes the stored host,
        // so getHost falls back to the ONLINE default.
        activity = open();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.rbtn_test)).isChecked());
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("http://api.example", manager.getHost());
        assertNull(storedHost());
        assertTrue(activity.isFinishing());

        activity = open();
        // Back only closes the screen; the host stays at the default.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("http://api.example", manager.getHost());
    }
}
