/*
 * Checks the guard rules and failure paths the jobs rest on: bad init arguments, an unknown app,
 * no server, reports sent before init or login, and refused values. It also unit-checks the packet
 * writer, the digest, the response parser, the local store and the network helpers. A refusal is
 * shown in two ways: an ERROR line under the SDK tag, found with logged, and the absence of any
 * packet, proved when the next packet the server sees is a later valid one.
 */
package com.melsaro.gameanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melsaro.gameanalytics.config.ApiConstants;
import com.melsaro.gameanalytics.config.GameInfo;
import com.melsaro.gameanalytics.main.PokerAnalytics;
import com.melsaro.gameanalytics.network.Base64Util;
import com.melsaro.gameanalytics.network.PacketBuilder;
import com.melsaro.gameanalytics.network.ResponseParser;
import com.melsaro.gameanalytics.util.LocalStore;
import com.melsaro.gameanalytics.util.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.AnalyticsServer;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends SdkTestBase {

    @Test
    public void initWithBadArgumentsSendsNothingAndCallsNoBack() throws Exception {
        AtomicInteger callbacks = new AtomicInteger();
        PokerAnalytics.ResultCallback counting = new PokerAnalytics.ResultCallback() {
            @Override
            public void onSuccess(String successInfo) {
                callbacks.incrementAndGet();
            }

            @Override
            public void onFailed(String errorInfo) {
                callbacks.incrementAndGet();
            }
        };
        // Each call breaks one rule (zero appId, blank secret, empty agent id, blank version) and
        // must return without calling back or sending.
        PokerAnalytics.init(context, 0, APP_SECRET, "platform7", "agent9", "1.2.3", counting);
        PokerAnalytics.init(context, APP_ID, " ", "platform7", "agent9", "1.2.3", counting);
        PokerAnalytics.init(context, APP_ID, APP_SECRET, "platform7", "", "1.2.3", counting);
        PokerAnalytics.init(context, APP_ID, APP_SECRET, "platform7", "agent9", " ", counting);
        assertTrue(logged(Log.ERROR, "appSecret is empty!"));

        assertEquals("onSuccess code: 0", init(APP_ID, APP_SECRET));
        assertEquals("activation", nextPacket().get("packet"));
        // None of the four rejected calls invoked its callback, not even onFailed.
        assertEquals(0, callbacks.get());
        // The queue is empty once the activation is drained, so the four rejected calls sent no
        // packet.
        assertTrue(server.packets.isEmpty());
    }

    @Test
    public void initFailsOnAnUnknownAppAndReportsStayRefused() throws Exception {
        // The server answers the wrong secret with its own code, which init passes on to onFailed.
        assertEquals("onFailed code: " + AnalyticsServer.CODE_UNKNOWN_APP, init(APP_ID, "wrong"));
        assertEquals(AnalyticsServer.CODE_UNKNOWN_APP, nextPacket().get("code"));

        PokerAnalytics.reportEventLogin("user1");
        // A failed init leaves the SDK uninitialised, so the login is refused and no agentId is
        // saved in the account.
        assertTrue(logged(Log.ERROR, "SDK need init!"));
        assertEquals("", storedAccount().optString("agentId"));
        // A later init with the right secret still succeeds, so one failure does not block a
        // retry.
        assertEquals("onSuccess code: 0", init(APP_ID, APP_SECRET));
        assertEquals("activation", nextPacket().get("packet"));
    }

    @Test
    public void initWithoutAServerFailsWithCode3() throws Exception {
        // With the server stopped, the request itself fails, and init reports this as code 3 with
        // the request-exception message.
        server.stop();

        assertEquals("onFailed code: 3, message: " + ApiConstants.MSG_REQUEST_EXCEPTION, init(APP_ID, APP_SECRET));
        assertFalse(GameInfo.SDK_INITIALIZED);
    }

    @Test
    public void reportsNeedInitThenALogin() throws Exception {
        PokerAnalytics.reportEventRegister("user1");
        assertTrue(logged(Log.ERROR, "SDK need init!"));
        init(APP_ID, APP_SECRET);
        nextPacket();

        // After init but before any login, reports that need a bound user are refused.
        PokerAnalytics.reportEventPay(5, "gem");
        PokerAnalytics.reportIntoGame("s1");
        assertTrue(logged(Log.ERROR, "userId is empty! please login or register to continue."));
        // A blank serverId is refused even though a userId is given.
        PokerAnalytics.reportEventRegister("user1", " ");
        assertTrue(logged(Log.ERROR, "userId or serverId is empty!"));

        // The activation was already drained, so nextEvent(3) being next proves that none of the
        // refused calls above sent a packet.
        PokerAnalytics.reportEventRegister("user1");
        nextEvent(3);
    }

    @Test
    public void reportsRefuseBadValues() throws Exception {
        initAndLogin("user2");

        // Every call up to the blank order number must be refused: zero or negative money or item
        // values, extra info that is not a JSON object, and a blank order number.
        PokerAnalytics.reportEventPay(0, "gem");
        PokerAnalytics.reportEventPay(-1);
        assertTrue(logged(Log.ERROR, "money is less than zero!"));
        PokerAnalytics.reportConsumer(0, 1);
        PokerAnalytics.reportConsumer(1, -1);
        PokerAnalytics.reportIntoActivity("not json");
        PokerAnalytics.reportEventLogin("user2", "s1", "[1]");
        assertTrue(logged(Log.ERROR, "extraInfo is not a JSONObject!"));
        PokerAnalytics.reportCustomEvent("key", "[1]");
        assertTrue(logged(Log.ERROR, "eventValue is not a JSONObject!"));
        PokerAnalytics.reportEventOrder(" ");

        // This valid consumer report must be the next packet, which proves each refused call above
        // sent nothing.
        PokerAnalytics.reportConsumer(1, 1);
        assertEquals("{\"itemId\":1,\"itemNum\":1}", nextEvent(11).get("msg"));
    }

    @Test
    public void packetBuilderWritesLittleEndianIntsAndZeroPaddedCutStrings() {
        PacketBuilder builder = new PacketBuilder();
        // 0x01020304 comes out as 4,3,2,1, so ints are written little-endian.
        builder.writeInt(0x01020304);
        // A string is cut or zero-padded to the given size: abc into 5 gives 97,98,99,0,0, abcdef
        // into 2 gives 97,98, and two spaces give 0,0.
        builder.writeString("abc", 5);
        builder.writeString("abcdef", 2);
        builder.writeString("  ", 2);
        assertEquals("[4, 3, 2, 1, 97, 98, 99, 0, 0, 97, 98, 0, 0]", Arrays.toString(builder.toByteArray()));

        // computeStringSize gives 8 for three or four ASCII characters and for one Chinese
        // character, and 0 for an empty string.
        assertEquals(8, builder.computeStringSize("abc"));
        assertEquals(8, builder.computeStringSize("abcd"));
        assertEquals(8, builder.computeStringSize("德"));
        assertEquals(0, builder.computeStringSize(""));

        PacketBuilder encoded = new PacketBuilder();
        encoded.writeInt(512);
        // 512 written little-endian is the bytes 0,2,0,0, whose Base64 form is AAIAAA==.
        assertEquals("AAIAAA==", encoded.toEncodedString());
    }

    @Test
    public void digestHeadIsTheSaltedMd5OfTheRest() throws Exception {
        byte[] rest = {1, 0, 0, 0, 42};
        // The expected head is the lowercase hex MD5 of the bytes followed by the salt, computed
        // here without Base64Util.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(rest);
        md5.update("REPLACE_WITH_SALT!".getBytes(StandardCharsets.US_ASCII));
        StringBuilder expected = new StringBuilder();
        for (byte b : md5.digest()) {
            expected.append(String.format("%02x", b));
        }

        assertEquals(expected.toString(), Base64Util.md5WithSalt(rest));
    }

    @Test
    public void responseParserReadsTheCodeOrFails() {
        ResponseParser parser = new ResponseParser();
        parser.parse("{\"code\":7}");
        assertEquals(7, parser.getCode());
        // An HTML body is not JSON, so the code falls back to the failure constant.
        parser.parse("<html>busy</html>");
        assertEquals(ApiConstants.CODE_RESPONSE_FAILED, parser.getCode());
        parser.parse("{\"message\":\"no code\"}");
        assertEquals(ApiConstants.CODE_RESPONSE_FAILED, parser.getCode());
    }

    @Test
    public void localStoreBeforeInitAndForOtherTypes() {
        // Before init, put is dropped, getString gives an empty string, and get returns null
        // instead of its default.
        LocalStore.put("early", "dropped");
        assertEquals("", LocalStore.getString("early"));
        assertEquals(null, LocalStore.get("early", ""));

        LocalStore.init(context);
        // The early put never reached storage, so the key is absent even after init.
        assertFalse(LocalStore.contains("early"));
        // A list is kept as its toString text, which getString reads back, while get with a Double
        // default returns null for it.
        LocalStore.put("list", Arrays.asList(1, 2));
        assertEquals("[1, 2]", LocalStore.getString("list"));
        assertEquals(null, LocalStore.get("list", 1.0));
    }

    @Test
    public void networkChecksFollowTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making Wi-Fi the active network turns isWifi on and isMobile off.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isWifi(context));
        assertFalse(NetworkUtil.isMobile(context));

        // With no active network and none registered, all three checks report false.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        assertFalse(NetworkUtil.isWifi(context));
        assertFalse(NetworkUtil.isMobile(context));
        assertFalse(NetworkUtil.isNetworkAvailable(context));
    }
}
