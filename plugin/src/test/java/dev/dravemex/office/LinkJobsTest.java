/*
 * Exercises the plugin calls that pass through to Link, using the plugin instance the Godot plugin
 * registry created for the host activity. It checks the registered signal set and the status path
 * through login, up and idle across stop, restart, reset and host destruction. It also checks that
 * tokens and the peer list appear only after the auth URL is fetched, that a floor relays bytes to
 * a loopback target until it is closed, and that the error is localized when no target is set.
 */
package dev.dravemex.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** 잡 1, 2, 4–7: Godot 이 올린 플러그인과 Link 로 넘기는 호출. */
public class LinkJobsTest extends PluginTestBase {
    @Test
    public void godotLoadsPluginWithThreeSignals() {
        assertEquals("DravemexLink", plugin.getPluginName());
        // The shadow records each signal as plugin.name[param types], so exactly these three
        // signals, each taking one String, must be registered.
        assertEquals(3, ShadowGodotPlugin.registeredSignals.size());
        for (String s : new String[] {"oauth_callback", "video_closed", "embedded_closed"}) {
            assertTrue(ShadowGodotPlugin.registeredSignals.contains("DravemexLink." + s + "[java.lang.String]"));
        }
    }

    @Test
    public void lifecycleKeepsLoginUntilReset() throws Exception {
        plugin.start(7000);
        assertEquals("login", plugin.status());
        assertEquals(200, get(plugin.authUrl()));
        assertEquals("up", plugin.status());
        // Approval must leave saved state in the tsnet directory under filesDir.
        assertTrue(new File(activity.getFilesDir(), "tsnet").list().length > 0);
        plugin.stop();
        assertEquals("idle", plugin.status());
        // A restart after stop comes straight up because the saved login survives stop; after
        // reset the same start falls back to "login".
        plugin.start(7000);
        assertEquals("up", plugin.status());
        plugin.reset();
        plugin.start(7000);
        assertEquals("login", plugin.status());
        // Destroying the host activity must bring the node back to idle.
        host.destroy(); // onMainDestroy
        assertEquals("idle", plugin.status());
    }

    @Test
    public void tokensComeWithLogin() throws Exception {
        plugin.start(7000);
        assertEquals("", plugin.accessToken());
        get(plugin.authUrl());
        assertTrue(plugin.accessToken().length() > 16);
        assertNotEquals(plugin.accessToken(), plugin.refreshToken());
    }

    @Test
    public void peersListThisNodeOnceUp() throws Exception {
        plugin.start(7000);
        assertEquals("[]", plugin.peers());
        get(plugin.authUrl());
        // Once up, the list holds a single entry for this device's node, with the floor port
        // passed to start, here 7000.
        assertTrue(plugin.peers(), plugin.peers().matches("\\[\\{\"name\":\"[^\"]+\",\"floor\":7000}]"));
    }

    @Test
    public void floorRelaysToTargetUntilClosed() throws Exception {
        login();
        // Backlog 1 on an ephemeral loopback port is enough because the floor makes one relay
        // connection to it.
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            plugin.setTarget("node", target.getLocalPort());
            // Port 0 asks for any free port; the bound port comes back, or -1 on failure.
            int port = plugin.openFloor("f1", 0);
            assertTrue(port > 0);
            try (Socket c = new Socket(InetAddress.getLoopbackAddress(), port);
                 Socket t = target.accept()) {
                c.getOutputStream().write("hello".getBytes());
                InputStream in = t.getInputStream();
                byte[] b = new byte[5];
                // A read may return fewer bytes than asked, so the loop keeps reading until all
                // five bytes have arrived.
                int n = 0;
                while (n < 5) n += in.read(b, n, 5 - n);
                assertEquals("hello", new String(b));
            }
            plugin.closeFloor("f1");
            await(() -> refuses(port));
        }
    }

    @Test
    public void floorWithoutTargetReportsErrorInSetLanguage() throws Exception {
        login();
        plugin.setLang("en");
        assertEquals(-1, plugin.openFloor("f1", 0));
        // The code stays "no_target" whatever the language, while lastError follows the language
        // set at the time it is read, and the log line carries the code after a Korean label.
        assertEquals("no_target", plugin.lastErrorCode());
        assertEquals("no target set", plugin.lastError());
        plugin.setLang("ko");
        assertEquals("대상이 정해지지 않았습니다", plugin.lastError());
        assertTrue(plugin.log().contains("오류 no_target"));
    }
}
