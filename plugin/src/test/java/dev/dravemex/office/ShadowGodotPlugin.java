/*
 * Robolectric shadow for GodotPlugin's native registration and signal methods, which lets plugin
 * code run without the Godot engine. Registered and emitted signals are kept in static lists that
 * tests read, and reset clears both before each test.
 */
package dev.dravemex.office;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Godot 엔진의 JNI 쪽 대역: 받은 시그널을 기록하고 출력한다(테스트와 예제 전용). */
@Implements(value = GodotPlugin.class, isInAndroidSdk = false)
public class ShadowGodotPlugin {
    /** 받은 시그널 "이름=첫 인자". */
    public static final List<String> emitted = new CopyOnWriteArrayList<>();
    /**
     * Each entry reads "plugin.signal" followed by the parameter types as Arrays.toString formats
     * them.
     */
    public static final List<String> registeredSignals = new CopyOnWriteArrayList<>();

    @Implementation
    protected static boolean nativeRegisterSingleton(String name, Object object) {
        // Always reports success, so singleton registration carries on.
        return true;
    }

    @Implementation
    protected static void nativeRegisterSignal(String pluginName, String signalName, String[] paramTypes) {
        registeredSignals.add(pluginName + "." + signalName + Arrays.toString(paramTypes));
    }

    @Implementation
    protected static void nativeEmitSignal(String pluginName, String signalName, Object[] args) {
        System.out.println("[signal] " + pluginName + "." + signalName + " " + Arrays.toString(args));
        // Emits may arrive from background threads, which is why both lists are
        // CopyOnWriteArrayList.
        emitted.add(signalName + "=" + args[0]);
    }

    public static void reset() {
        emitted.clear();
        registeredSignals.clear();
    }
}
