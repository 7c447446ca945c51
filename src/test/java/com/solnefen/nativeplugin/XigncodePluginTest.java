/*
 * Tests XigncodePlugin through its Unity-facing calls and reads what reached Unity and the client
 * from Robolectric's log buffer. setUp creates the activity and clears the private static
 * _instance by reflection. Each test therefore starts with no plugin, and CreateInstance must
 * build a new one.
 */
package com.solnefen.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The anti-cheat bridge as the game drives it, against the stand-in that refuses the licence. */
@RunWith(RobolectricTestRunner.class)
public class XigncodePluginTest {

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Without this reset, an earlier test's instance would be returned, and its startup
        // message would not be logged again.
        Field instance = XigncodePlugin.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void createInstanceStartsOnceAndTheRefusalReachesTheGame() {
        XigncodePlugin plugin = XigncodePlugin.CreateInstance();
        assertSame(plugin, XigncodePlugin.CreateInstance());

        // Only one message reaches Unity although CreateInstance was called twice, so the second
        // call reuses the existing instance.
        List<String> sent = logs("Unity");
        assertEquals(1, sent.size());
        // The startup code is sent as eight lowercase hex digits and must not be zero.
        assertTrue(sent.get(0).matches("UnitySendMessage\\(Director_Object, OnHackDetected, [0-9a-f]{8}\\)"));
        assertNotEquals("UnitySendMessage(Director_Object, OnHackDetected, 00000000)", sent.get(0));

        plugin.OnHackDetected(-2, "detected");
        // -2 is sent as its 32-bit two's-complement hex, fffffffe.
        assertEquals("UnitySendMessage(Director_Object, OnHackDetected, fffffffe)", logs("Unity").get(1));
    }

    @Test
    public void userCookieFocusAndCleanUpReachTheClient() {
        XigncodePlugin plugin = XigncodePlugin.CreateInstance();
        plugin.XCUserInfo("player42");
        assertNull(plugin.XCGetCookie("1234"));
        plugin.OnApplicationFocus(false);
        plugin.OnApplicationFocus(true);
        plugin.CleanUp();

        // The last three client log entries must be onPause, onResume and cleanup, in the order
        // the calls were made.
        List<String> client = logs("XigncodeStandIn");
        assertEquals(List.of("onPause", "onResume", "cleanup"), client.subList(client.size() - 3, client.size()));
    }
}
