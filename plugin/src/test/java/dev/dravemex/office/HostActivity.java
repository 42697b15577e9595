package dev.dravemex.office;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.GodotRenderView;
import org.godotengine.godot.plugin.GodotPluginRegistry;

/**
 * Godot 호스트 대역(테스트와 예제 전용): Godot 앱의 액티비티처럼 Godot 을 만들고, Godot 의
 * GodotPluginRegistry 가 매니페스트에서 플러그인을 만든다. 네이티브 엔진은 올리지 않는다.
 */
public class HostActivity extends Activity implements GodotHost {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        // 렌더 스레드 대신 넘겨받은 일을 바로 실행한다(시그널이 ShadowGodotPlugin 에 닿도록).
        godot.setRenderView((GodotRenderView) Proxy.newProxyInstance(
                GodotRenderView.class.getClassLoader(), new Class<?>[] {GodotRenderView.class}, (p, m, a) -> {
                    if (m.getName().equals("queueOnRenderThread")) ((Runnable) a[0]).run();
                    return m.getReturnType() == boolean.class ? false : null;
                }));
        godot.onCreate(this);
        plugin().onRegisterPluginWithGodotNative();
    }

    @Override
    protected void onDestroy() {
        godot.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Godot getGodot() {
        return godot;
    }

    public DravemexLinkPlugin plugin() {
        return (DravemexLinkPlugin) GodotPluginRegistry.getPluginRegistry().getPlugin("DravemexLink");
    }

    /** 정적 레지스트리와 FileProvider 캐시를 비운다(호스트를 새로 만들기 전에). */
    public static void clearStatics() throws ReflectiveOperationException {
        Field registry = GodotPluginRegistry.class.getDeclaredField("instance");
        registry.setAccessible(true);
        registry.set(null, null);
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
