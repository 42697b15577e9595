/*
 * Covers three web features: openWeb, which must ignore an ftp link and open https in a Custom
 * Tab; openOAuth's loopback listener, which passes the callback path and query on as
 * oauth_callback and then stops; and the embedded WebView over the host content. The embedded view
 * must refuse an external https address and load a loopback one, hand outside links to a started
 * activity, follow rect and visibility changes, and emit embedded_closed once even when closed
 * twice.
 */
package dev.dravemex.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** 잡 8, 9, 17. */
public class WebTest extends PluginTestBase {
    /**
     * Asks the OS for an ephemeral port and closes the socket at once, so openOAuth can bind the
     * same number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void openWebUsesCustomTabForHttpOnly() {
        plugin.openWeb("ftp://example.org/file");
        assertNull(nextStarted());
        plugin.openWeb("https://example.org/page");
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/page", i.getDataString());
        // The session extra is what marks the intent as a Custom Tabs launch rather than a plain
        // VIEW intent.
        assertTrue(i.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void oauthListenerPassesCallbackAndStops() throws Exception {
        int port = freePort();
        plugin.openOAuth("https://auth.example.org/authorize", port);
        assertEquals("https://auth.example.org/authorize", nextStarted().getDataString());
        // A request to another path gets 404 and leaves the listener running; only the callback
        // request gets 200 and is passed on with its query.
        assertEquals(404, get("http://127.0.0.1:" + port + "/favicon.ico"));
        assertEquals(200, get("http://127.0.0.1:" + port + "/cb?code=abc&state=1"));
        await(() -> ShadowGodotPlugin.emitted.contains("oauth_callback=/cb?code=abc&state=1"));

        // A second listener stopped before any request must emit nothing. The sleep gives a stray
        // signal time to arrive before the count is checked against the one earlier callback.
        plugin.openOAuth("https://auth.example.org/authorize", port);
        plugin.stopOAuth();
        Thread.sleep(100);
        assertEquals(1, ShadowGodotPlugin.emitted.size());
        await(() -> refuses(port));
    }

    @Test
    public void oauthOnTakenPortSignalsError() throws Exception {
        // The port is still held when openOAuth tries to bind it, so the failure must come back
        // through the signal with an "ERROR:" prefix.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            plugin.openOAuth("https://auth.example.org/authorize", taken.getLocalPort());
        }
        assertTrue(ShadowGodotPlugin.emitted.get(0).startsWith("oauth_callback=ERROR:"));
    }

    private WebView embedded() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    @Test
    public void embeddedScreenOpensMovesHidesAndCloses() {
        // A non-loopback https address is refused, and no WebView is added.
        plugin.openEmbedded("https://example.org/apps/x", 0, 0, 100, 100);
        idle();
        assertNull(embedded());

        String url = "http://127.0.0.1:8080/o/apps/chat";
        plugin.openEmbedded(url, 10, 20, 300, 200);
        idle();
        WebView wv = embedded();
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        // The rect is read back through getX and getY for position and through the layout params
        // for size.
        assertEquals(10f, wv.getX(), 0);
        assertEquals(300, wv.getLayoutParams().width);

        // A dynamic proxy answers getUrl with an external address; every other method on it
        // returns null.
        WebResourceRequest external = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse("https://example.org/help") : null);
        // true means the WebView does not load the link itself; the URL is opened as a started
        // activity instead.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, external));
        assertEquals("https://example.org/help", nextStarted().getDataString());

        plugin.setEmbeddedRect(5, 6, 50, 60);
        plugin.setEmbeddedVisible(false);
        idle();
        assertEquals(6f, wv.getY(), 0);
        assertEquals(60, wv.getLayoutParams().height);
        // Hiding uses GONE, so the view stays attached but takes no layout space.
        assertEquals(View.GONE, wv.getVisibility());

        // The second close must be a no-op: the view is gone and embedded_closed is emitted once,
        // with an empty argument.
        plugin.closeEmbedded();
        plugin.closeEmbedded();
        idle();
        assertNull(embedded());
        assertEquals(1, ShadowGodotPlugin.emitted.size());
        assertEquals("embedded_closed=", ShadowGodotPlugin.emitted.get(0));
    }
}
