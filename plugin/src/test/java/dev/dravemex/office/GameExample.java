package dev.dravemex.office;

import org.junit.Test;

/**
 * 예제: 게임 스크립트가 부르듯 플러그인을 호출하고 결과를 출력한다. Godot 의 자리는 HostActivity 와
 * ShadowGodotPlugin 이 맡는다. 실행: mvn test -Dtest=GameExample (기본 테스트에선 빠진다).
 */
public class GameExample extends PluginTestBase {
    @Test
    public void run() throws Exception {
        System.out.println("plugin: " + plugin.getPluginName());
        plugin.start(7000);
        System.out.println("status: " + plugin.status());
        String url = plugin.authUrl();
        System.out.println("authUrl: " + url);
        System.out.println("(브라우저 승인) GET → " + get(url));
        System.out.println("status: " + plugin.status());
        System.out.println("peers: " + plugin.peers());
        plugin.setTarget("self", 7000);
        System.out.println("openFloor: " + plugin.openFloor("lobby", 0));
        System.out.println("log:\n" + plugin.log());
    }
}
