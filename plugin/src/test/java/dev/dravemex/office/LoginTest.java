/*
 * Covers openLogin, bringToFront, the debug tab and LinkService itself. The first openLogin asks
 * for the notification permission and starts nothing until the answer arrives. Even after a denial
 * it starts LinkService and opens the auth URL. Once the browser approves, the host activity is
 * reordered to the front and the service is stopped. A later openLogin starts the service at once,
 * without asking again.
 */
package dev.dravemex.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** 잡 3, 15, 16 과 LinkService. */
public class LoginTest extends PluginTestBase {
    private ShadowApplication app() {
        return shadowOf((Application) activity.getApplicationContext());
    }

    /**
     * True only when the next started intent reorders the existing host activity to the front
     * rather than launching another one.
     */
    private boolean broughtToFront() {
        Intent i = nextStarted();
        return i != null && i.getComponent() != null
                && i.getComponent().getClassName().equals(HostActivity.class.getName())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
    }

    private static boolean isLinkService(Intent i) {
        return i != null && i.getComponent().getClassName().equals(LinkService.class.getName());
    }

    @Test
    public void loginAsksNotificationOnceThenWatchesUntilUp() throws Exception {
        plugin.start(7000);
        String url = plugin.authUrl();
        plugin.openLogin(url);
        idle();
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", req.requestedPermissions[0]);
        assertNull(app().getNextStartedService());
        // Robolectric records the permission request as a started activity, and the next check
        // requires that nothing else, including the login page, has started yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A denied notification permission must not block login: the service and the browser view
        // of the auth URL still start.
        plugin.onMainRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(isLinkService(app().getNextStartedService()));
        assertEquals(url, nextStarted().getDataString());

        get(url); // 브라우저에서 승인
        // Approval is seen asynchronously, so both the reorder and the service stop are polled
        // for.
        await(this::broughtToFront);
        await(() -> isLinkService(app().getNextStoppedService()));

        plugin.openLogin(url);
        // The permission was already asked once, so this time the service starts immediately.
        assertTrue(isLinkService(app().getNextStartedService()));
    }

    @Test
    public void bringToFrontReordersHostActivity() {
        plugin.bringToFront();
        assertTrue(broughtToFront());
    }

    @Test
    public void debugTabKeepsServiceUntilBroughtToFront() throws Exception {
        // The service runs while the debug page is open and is stopped only after the host has
        // been brought back to the front.
        plugin.debugTab("https://example.org/diag", 50, true);
        assertTrue(isLinkService(app().getNextStartedService()));
        assertEquals("https://example.org/diag", nextStarted().getDataString());
        await(this::broughtToFront);
        await(() -> isLinkService(app().getNextStoppedService()));
    }

    @Test
    public void serviceGoesForegroundWithNotification() {
        // create and startCommand are driven directly, so the notification checked below comes
        // from onStartCommand itself.
        LinkService service = Robolectric.buildService(LinkService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("로그인하는 동안 연결을 유지하고 있습니다",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
