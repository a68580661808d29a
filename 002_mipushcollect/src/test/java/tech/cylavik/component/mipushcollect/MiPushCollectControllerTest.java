/*
 * Tests MiPushCollectController against a StubServer, which records each request as a "host path"
 * string and keeps, for each token, the values it received as [appId, userId]. setUp clears the
 * static instance, calls init with app id 7 and selects the TEST environment. The tests check
 * three things: the user id sent with a token, the re-registration done by unBindUser, and which
 * host a push-launch request goes to when an environment is set and when none is.
 */
package tech.cylavik.component.mipushcollect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import tech.cylavik.component.mipushcollect.MiPushCollectController.EEnvironment;
import tech.cylavik.component.testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MiPushCollectControllerTest {

    private StubServer server;
    private MiPushCollectController controller;

    @Before
    public void setUp() throws Exception {
        server = new StubServer("1.0.0.0", "", false, new File("none")).start();
        // instance is assigned directly so that getInstance builds a new controller for each test.
        MiPushCollectController.instance = null;
        controller = MiPushCollectController.getInstance();
        controller.init(RuntimeEnvironment.getApplication(), 7);
        controller.setEnv(EEnvironment.TEST);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The request completes after requestCollectPushRegId returns, so the helper waits until the
     * server holds a registration for the token before any assertion reads it.
     */
    private void register(String token, String userId) throws Exception {
        controller.requestCollectPushRegId(token, userId);
        TestSupport.idleUntil(() -> server.registration(token) != null);
    }

    @Test
    public void registerPostsTheTokenWithItsUserOrMinusOne() throws Exception {
        register("tokA", "42");
        // "7" is the app id given to init and "42" is the user id passed in.
        assertArrayEquals(new String[]{"7", "42"}, server.registration("tokA"));
        assertEquals("test1.api.corp.example /app/device/register", server.requests().get(0));

        // An empty user id is sent as "-1".
        register("tokB", "");
        assertArrayEquals(new String[]{"7", "-1"}, server.registration("tokB"));
    }

    @Test
    public void unBindUserReRegistersTheLastTokenWithUserMinusOne() throws Exception {
        register("tokA", "42");
        controller.unBindUser();
        // unBindUser sends the last registered token again with user "-1"; the second entry in the
        // request log is that re-registration.
        TestSupport.idleUntil(() -> "-1".equals(server.registration("tokA")[1]));
        assertEquals(2, server.requests().size());
    }

    @Test
    public void pushLaunchIsRecordedOnTheChosenHost() throws Exception {
        controller.requestCollectPushLaunch("m1");
        TestSupport.idleUntil(() -> server.launches().contains("m1"));

        // Switching to RELEASE moves later requests to the release host; the first request stays
        // on the TEST host.
        controller.setEnv(EEnvironment.RELEASE);
        controller.requestCollectPushLaunch("m2");
        TestSupport.idleUntil(() -> server.launches().contains("m2"));
        assertEquals("test1.api.corp.example /app/device/pushlaunch", server.requests().get(0));
        assertTrue(server.requests().contains("api.example /app/device/pushlaunch"));

        // A fresh controller that never gets setEnv sends to the same host as RELEASE. Its request
        // is the third one logged, after m1 and m2.
        MiPushCollectController.instance = null;
        MiPushCollectController withoutSetEnv = MiPushCollectController.getInstance();
        withoutSetEnv.init(RuntimeEnvironment.getApplication(), 7);
        withoutSetEnv.requestCollectPushLaunch("m3");
        TestSupport.idleUntil(() -> server.launches().contains("m3"));
        assertEquals("api.example /app/device/pushlaunch", server.requests().get(2));
    }
}
