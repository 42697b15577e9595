package dev.dravemex.office;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** 테스트마다 HostActivity 로 Godot 을 띄우고, Godot 의 레지스트리가 만든 플러그인을 쓴다. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGodotPlugin.class)
public abstract class PluginTestBase {
    protected ActivityController<HostActivity> host;
    protected HostActivity activity;
    protected DravemexLinkPlugin plugin;

    @Before
    public void createHost() throws Exception {
        HostActivity.clearStatics();
        ShadowGodotPlugin.reset();
        host = Robolectric.buildActivity(HostActivity.class).setup();
        activity = host.get();
        plugin = activity.plugin();
    }

    @After
    public void destroyHost() {
        if (!activity.isDestroyed()) host.destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** UI 스레드에 올린 일을 돌린 뒤 다음으로 시작된 액티비티. */
    protected Intent nextStarted() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** 조건이 참이 될 때까지 UI 스레드를 돌리며 기다린다(최대 5초). */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            assertTrue("시간 초과", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
    }

    /** 브라우저처럼 GET 하고 응답 코드를 돌려준다. */
    protected static int get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** 포트가 연결을 거절하는지. 자기 연결로 드물게 붙을 수 있어 await 로 다시 본다. */
    protected static boolean refuses(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** 노드를 시작하고 authUrl 을 열어 로그인을 승인한다. */
    protected void login() throws IOException {
        plugin.start(7000);
        get(plugin.authUrl());
    }
}
