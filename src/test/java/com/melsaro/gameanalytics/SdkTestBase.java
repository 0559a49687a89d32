/*
 * Shared JUnit setup for the Robolectric SDK tests. Before each test it starts an AnalyticsServer
 * on the loopback address, points the SDK at it through a system property and resets the static
 * state the SDK keeps between tests. Helpers wrap the asynchronous SDK: init waits for its
 * callback, nextPacket and nextEvent wait for packets the server decoded, and await polls a
 * condition. storedAccount and logged read SharedPreferences and the shadow log.
 */
package com.melsaro.gameanalytics;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melsaro.gameanalytics.config.GameInfo;
import com.melsaro.gameanalytics.main.PokerAnalytics;
import com.melsaro.gameanalytics.util.LocalStore;
import com.melsaro.gameanalytics.util.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import stubs.AnalyticsServer;

/** Starts the stand-in server for each test and puts the SDK's static state back to a fresh start. */
public abstract class SdkTestBase {
    protected static final int APP_ID = 1001;
    protected static final String APP_SECRET = "secret";

    protected AnalyticsServer server;
    protected Context context;

    @Before
    public void startServerAndResetSdk() throws Exception {
        // Port 0 lets the system choose a free port, and only APP_ID with APP_SECRET counts as a
        // known app.
        server = new AnalyticsServer(0, Map.of(APP_ID, APP_SECRET));
        System.setProperty("gameanalytics.baseUrl", "http://127.0.0.1:" + server.port() + "/data/");
        context = RuntimeEnvironment.getApplication();
        // Static flags and the debug switch outlive a test within one JVM, so they are reset here.
        GameInfo.SDK_INITIALIZED = false;
        GameInfo.ACCOUNT_BOUND = false;
        Logger.setDebugMode(false);
        // LocalStore's private static prefs is set to null by reflection, so each test starts with
        // LocalStore uninitialised, as localStoreBeforeInitAndForOtherTypes needs.
        Field prefs = LocalStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Calls init as a game does and returns what its callback got. */
    protected String init(int appId, String appSecret) throws InterruptedException {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        PokerAnalytics.init(context, appId, appSecret, "platform7", "agent9", "1.2.3", new PokerAnalytics.ResultCallback() {
            @Override
            public void onSuccess(String successInfo) {
                result.add("onSuccess " + successInfo);
            }

            @Override
            public void onFailed(String errorInfo) {
                result.add("onFailed " + errorInfo);
            }
        });
        // Waits up to 10 seconds; a null result means no callback arrived, and the test fails.
        String got = result.poll(10, SECONDS);
        assertNotNull("init called back", got);
        return got;
    }

    protected void initAndLogin(String userId) throws Exception {
        assertEquals("onSuccess code: 0", init(APP_ID, APP_SECRET));
        nextPacket();
        // The login packet is drained and the stored userId awaited, so callers start with a bound
        // user and the login event already consumed.
        PokerAnalytics.reportEventLogin(userId);
        nextPacket();
        await(() -> userId.equals(storedAccount().optString("userId")));
    }

    protected Map<String, Object> nextPacket() throws InterruptedException {
        Map<String, Object> packet = server.packets.poll(10, SECONDS);
        assertNotNull("a packet reached the server", packet);
        return packet;
    }

    /** The next packet must be this event, answered 0, so its digest head matched the rest. */
    protected Map<String, Object> nextEvent(int eventType) throws InterruptedException {
        Map<String, Object> packet = nextPacket();
        assertEquals("event", packet.get("packet"));
        assertEquals(eventType, packet.get("eventType"));
        // Code 0 also rules out an unreadable packet, which the server answers with its own
        // nonzero code.
        assertEquals(0, packet.get("code"));
        assertEquals(APP_ID, packet.get("appId"));
        return packet;
    }

    protected JSONObject storedAccount() {
        String json = context.getSharedPreferences("PokerGameInfo", Context.MODE_PRIVATE).getString("PokerGameInfo", "");
        try {
            // Before any account is saved the key is missing, and that is read as an empty object.
            return new JSONObject(json.isEmpty() ? "{}" : json);
        } catch (Exception e) {
            // Stored text that does not parse fails the test, with that text as the message.
            throw new AssertionError(json, e);
        }
    }

    /** Whether the SDK's tag got this line at this level. */
    protected static boolean logged(int type, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PokerAnalytics")) {
            if (item.type == type && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            // Fails once 10 seconds have passed, checking again every 20 ms.
            assertTrue("condition met in time", System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }
}
