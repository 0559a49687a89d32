/*
 * Drives each public reporting job of PokerAnalytics end to end against the local AnalyticsServer
 * started by SdkTestBase, and checks both the decoded packet and what the SDK kept in
 * SharedPreferences. Most tests first initialise, drain the activation packet and log a user in,
 * because the other reports are refused until then. Each test then reads the next packet with
 * nextEvent, which also asserts the event type and a zero answer code. The last three tests call
 * the network, storage and hex helpers directly, without the server.
 */
package com.melsaro.gameanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.melsaro.gameanalytics.config.GameInfo;
import com.melsaro.gameanalytics.main.PokerAnalytics;
import com.melsaro.gameanalytics.util.HexCodec;
import com.melsaro.gameanalytics.util.LocalStore;
import com.melsaro.gameanalytics.util.NetworkUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Map;

/** One test for each job in JOBS.md, called as a game calls the SDK. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends SdkTestBase {

    @Test
    public void initActivatesAndSavesTheAccount() throws Exception {
        // The helper prefixes the callback name, so "code: 0" is the text the SDK handed to
        // onSuccess after the server answered 0.
        assertEquals("onSuccess code: 0", init(APP_ID, APP_SECRET));

        Map<String, Object> packet = nextPacket();
        assertEquals("activation", packet.get("packet"));
        assertEquals(APP_ID, packet.get("appId"));
        // The expected MAC is whatever NetworkUtil reads, so this holds even when that reading is
        // empty.
        assertEquals(NetworkUtil.getWifiMacAddress(context), packet.get("mac"));
        assertEquals("agent9", packet.get("agentId"));
        assertEquals("platform7", packet.get("platformId"));
        assertEquals("1.2.3", packet.get("appVersion"));
        assertEquals(APP_SECRET, packet.get("appSecret"));
        // The account record is stored as JSON, and the platform id passed to init comes back
        // under bigAgentId, the same name the event layout uses.
        JSONObject account = storedAccount();
        assertEquals(APP_ID, account.getInt("appId"));
        assertEquals("agent9", account.getString("agentId"));
        assertEquals("platform7", account.getString("bigAgentId"));
        assertEquals("1.2.3", account.getString("appVersion"));
    }

    @Test
    public void debugModeShowsDebugLinesOnlyWhenOn() {
        // With debug off, init with a null context logs only the error line, and the version line
        // at DEBUG is suppressed.
        PokerAnalytics.setDebugMode(false);
        PokerAnalytics.init(null, APP_ID, APP_SECRET, "platform7", "agent9", "1.2.3", null);
        assertFalse(logged(Log.DEBUG, "Version: 1.0.0"));
        assertTrue(logged(Log.ERROR, "context is null!"));

        PokerAnalytics.setDebugMode(true);
        // The same call after enabling debug mode also emits the version line at DEBUG.
        PokerAnalytics.init(null, APP_ID, APP_SECRET, "platform7", "agent9", "1.2.3", null);
        assertTrue(logged(Log.DEBUG, "Version: 1.0.0"));
    }

    @Test
    public void registerSendsEvent3AndBindsTheUser() throws Exception {
        init(APP_ID, APP_SECRET);
        // Drains the activation packet so that nextEvent sees the register event.
        nextPacket();

        PokerAnalytics.reportEventRegister("user1", "s1", "{\"from\":\"ad\"}");

        Map<String, Object> packet = nextEvent(3);
        assertEquals("user1", packet.get("userId"));
        assertEquals("s1", packet.get("serverId"));
        assertEquals("{\"from\":\"ad\"}", packet.get("msg"));
        // The stored account may update after the packet is seen, so the test polls instead of
        // reading it once.
        await(() -> "user1".equals(storedAccount().optString("userId")));
        assertTrue(GameInfo.ACCOUNT_BOUND);
    }

    @Test
    public void loginSendsEvent4AndBindsTheUser() throws Exception {
        init(APP_ID, APP_SECRET);
        nextPacket();

        PokerAnalytics.reportEventLogin("user2", "s2");

        Map<String, Object> packet = nextEvent(4);
        assertEquals("user2", packet.get("userId"));
        assertEquals("s2", packet.get("serverId"));
        // Waiting on serverId and then reading userId checks that both fields come from the same
        // login.
        await(() -> "s2".equals(storedAccount().optString("serverId")));
        assertEquals("user2", storedAccount().getString("userId"));
        assertTrue(GameInfo.ACCOUNT_BOUND);
    }

    @Test
    public void logoutSendsEvent5ForTheBoundUserAndUnbinds() throws Exception {
        initAndLogin("user2");

        // Only register and login may name another user; logout reports the bound one.
        PokerAnalytics.reportEventLogout("someoneElse");

        assertEquals("user2", nextEvent(5).get("userId"));
        await(() -> storedAccount().optString("userId").isEmpty());
        assertFalse(GameInfo.ACCOUNT_BOUND);
        // After unbinding, this pay report must be refused and send nothing; otherwise the next
        // packet would be event 6 and nextEvent(4) would fail.
        PokerAnalytics.reportEventPay(5, "gem");
        PokerAnalytics.reportEventLogin("user3");
        assertEquals("user3", nextEvent(4).get("userId"));
    }

    @Test
    public void orderSendsEvent7WithTheOrderNumber() throws Exception {
        initAndLogin("user2");

        PokerAnalytics.reportEventOrder("NO-42");

        Map<String, Object> packet = nextEvent(7);
        // The order number is wrapped in a JSON msg, and the token field is sent empty.
        assertEquals("{\"orderNo\":\"NO-42\"}", packet.get("msg"));
        assertEquals("user2", packet.get("userId"));
        assertEquals("", packet.get("token"));
    }

    @Test
    public void paySendsEvent6WithMoneyAndProduct() throws Exception {
        initAndLogin("user2");

        PokerAnalytics.reportEventPay(600, "gem");

        Map<String, Object> packet = nextEvent(6);
        // Money and product id are sent as a JSON msg with exactly these keys, in this order.
        assertEquals("{\"infullMoney\":600,\"produceId\":\"gem\"}", packet.get("msg"));
        assertEquals("user2", packet.get("userId"));
    }

    @Test
    public void intoGameSendsEvent9WithServerAndExtendInfo() throws Exception {
        initAndLogin("user2");

        // The server id fills the serverId field, and the extend info passes through unchanged as
        // msg.
        PokerAnalytics.reportIntoGame("s9", "{\"table\":3}");

        Map<String, Object> packet = nextEvent(9);
        assertEquals("s9", packet.get("serverId"));
        assertEquals("{\"table\":3}", packet.get("msg"));
    }

    @Test
    public void intoActivitySendsEvent10WithExtendInfo() throws Exception {
        initAndLogin("user2");

        PokerAnalytics.reportIntoActivity("{\"activity\":7}");

        assertEquals("{\"activity\":7}", nextEvent(10).get("msg"));
    }

    @Test
    public void shareSendsEvent8WithExtendInfo() throws Exception {
        initAndLogin("user2");

        PokerAnalytics.reportShare("{\"to\":\"friend\"}");

        assertEquals("{\"to\":\"friend\"}", nextEvent(8).get("msg"));
    }

    @Test
    public void consumerSendsEvent11WithItemAndNumber() throws Exception {
        initAndLogin("user2");

        PokerAnalytics.reportConsumer(3, 4);

        assertEquals("{\"itemId\":3,\"itemNum\":4}", nextEvent(11).get("msg"));
    }

    @Test
    public void customEventSendsKeyAsTokenAndValueAsMsg() throws Exception {
        initAndLogin("user2");

        PokerAnalytics.reportCustomEvent("level_up", "{\"level\":5}");

        // Custom events use event type 255, with the key carried in the token field and not in
        // msg.
        Map<String, Object> packet = nextEvent(255);
        assertEquals("level_up", packet.get("token"));
        assertEquals("{\"level\":5}", packet.get("msg"));
    }

    @Test
    public void networkChecksReadTheConnectivityManager() {
        // Robolectric's default network is a connected mobile one.
        assertTrue(NetworkUtil.isNetworkAvailable(context));
        assertTrue(NetworkUtil.isMobile(context));
        assertFalse(NetworkUtil.isWifi(context));
        String mac = NetworkUtil.getWifiMacAddress(context);
        // The check accepts either an empty string or six colon-separated hex pairs, because the
        // reading may yield either.
        assertTrue(mac, mac.isEmpty() || mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"));
    }

    @Test
    public void localStoreKeepsValuesByType() {
        LocalStore.init(context);
        LocalStore.put("s", "text");
        LocalStore.put("i", 7);
        LocalStore.put("b", true);
        LocalStore.put("f", 1.5f);
        LocalStore.put("l", 9L);

        assertEquals("text", LocalStore.get("s", ""));
        assertEquals("text", LocalStore.getString("s"));
        assertEquals(7, LocalStore.get("i", 0));
        assertEquals(true, LocalStore.get("b", false));
        assertEquals(1.5f, LocalStore.get("f", 0f));
        assertEquals(9L, LocalStore.get("l", 0L));
        // The raw preference file named PokerGameInfo holds the value as an int, so put writes
        // through to SharedPreferences with its own type.
        assertEquals(7, context.getSharedPreferences("PokerGameInfo", Context.MODE_PRIVATE).getInt("i", 0));
        assertTrue(LocalStore.contains("i"));
        // remove2 deletes the one key, and clear2 also drops keys it was not given, such as s
        // here.
        LocalStore.remove2("i");
        assertFalse(LocalStore.contains("i"));
        LocalStore.clear2("any");
        assertFalse(LocalStore.contains("s"));
    }

    @Test
    public void hexAndGb2312TextRoundTrip() {
        String text = "德州扑克 poker";
        // The expected hex is built from GB2312 bytes, so decoding has to use that charset to get
        // the Chinese text back.
        String hex = HexCodec.toHexString(text.getBytes(Charset.forName("GB2312")));

        assertEquals(text, HexCodec.hexToGb2312String(hex));
        assertEquals(text, HexCodec.fromHexGb2312(hex));
        // A negative byte gives two uppercase hex digits and no sign-extended value.
        assertEquals("FF", HexCodec.toHexString(new byte[]{-1}));
        assertEquals("706F6B6572", HexCodec.stringToHex("poker"));
        // stringToHex output of the mixed text decodes through the GB2312 reader, so it must
        // encode in GB2312 as well.
        assertEquals(text, HexCodec.hexToGb2312String(HexCodec.stringToHex(text)));
    }
}
