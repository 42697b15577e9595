/*
 * 대역(stand-in): Go tsnet 라이브러리 dev.dravemex.link.Link 의 Java 바인딩과 그 뒤의 로그인·조정
 * 서버는 여기서 구할 수 없어, 이 기기 하나가 모든 노드를 맡는 작은 구현으로 대신한다. 플러그인이
 * 부르는 멤버만 둔다(Go int 는 Java long). 로그인은 루프백 리스너의 authURL 을 GET 하면 승인되고,
 * 노드 이름과 새 무작위 토큰이 stateDir 에 저장된다. 플로어는 127.0.0.1 의 대상 포트로 중계한다.
 */
package dev.dravemex.link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class Link {
    private static final String LOGIN_FILE = "login.properties";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static volatile String status = "idle";
    private static String stateDir;
    private static long floor;
    private static Properties login;
    private static ServerSocket authServer;
    private static String authUrl = "";
    private static String targetNode = "";
    private static long targetPort;
    private static final Map<String, ServerSocket> floors = new HashMap<>();
    private static String lang = "ko";
    private static String errorCode = "";
    private static final List<String> logLines = new ArrayList<>();

    private Link() {}

    /** 저장된 로그인이 있으면 바로 "up", 없으면 authURL 을 열어 두고 "login" 상태로 기다린다. */
    public static synchronized void start(String dir, long floorPort) {
        stop();
        stateDir = dir;
        floor = floorPort;
        targetNode = "";
        login = readLogin(dir);
        log("시작: floor " + floorPort);
        if (login != null) {
            status = "up";
            log("저장된 로그인으로 연결됨: " + login.getProperty("node"));
            return;
        }
        try {
            ServerSocket s = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            String path = "/login/" + randomHex(8);
            authServer = s;
            authUrl = "http://127.0.0.1:" + s.getLocalPort() + path;
            status = "login";
            log("로그인 대기: " + authUrl);
            Thread t = new Thread(() -> serveLogin(s, path), "link-auth");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            status = "error";
            fail("auth_listen", e);
        }
    }

    /** 브라우저가 authURL 을 GET 하면 승인으로 보고 로그인을 저장한다. 다른 경로는 404. */
    private static void serveLogin(ServerSocket s, String path) {
        try {
            while (!s.isClosed()) {
                try (Socket c = s.accept()) {
                    String req = new BufferedReader(new InputStreamReader(
                            c.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    boolean ok = req != null && req.startsWith("GET " + path + " ") && approve(s);
                    String body = ok ? "로그인되었습니다" : "";
                    byte[] b = body.getBytes(StandardCharsets.UTF_8);
                    c.getOutputStream().write(((ok ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                            + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                    if (ok) break;
                }
            }
        } catch (IOException ignored) {
            // stop/reset 이 리스너를 닫은 경우
        } finally {
            closeQuietly(s);
        }
    }

    private static synchronized boolean approve(ServerSocket s) throws IOException {
        if (authServer != s) return false;
        Properties p = new Properties();
        p.setProperty("node", "node-" + randomHex(3));
        p.setProperty("access", randomHex(24));
        p.setProperty("refresh", randomHex(24));
        try (OutputStream os = new FileOutputStream(new File(stateDir, LOGIN_FILE))) {
            p.store(os, null);
        }
        login = p;
        authServer = null;
        authUrl = "";
        status = "up";
        log("로그인 승인: " + p.getProperty("node"));
        return true;
    }

    /** 리스너와 플로어를 모두 닫는다. 상태 "idle". */
    public static synchronized void stop() {
        if (authServer != null) closeQuietly(authServer);
        authServer = null;
        authUrl = "";
        for (ServerSocket s : floors.values()) closeQuietly(s);
        floors.clear();
        if (!"idle".equals(status)) log("정지");
        status = "idle";
    }

    /** 정지하고 저장된 로그인을 지운다. */
    public static synchronized void reset(String dir) {
        stop();
        new File(dir, LOGIN_FILE).delete();
        login = null;
        log("초기화: 로그인 삭제");
    }

    public static String status() {
        return status;
    }

    public static synchronized String authURL() {
        return authUrl;
    }

    public static synchronized String accessToken() {
        return login != null ? login.getProperty("access") : "";
    }

    public static synchronized String refreshToken() {
        return login != null ? login.getProperty("refresh") : "";
    }

    /** 이 기기가 맡은 노드 목록(JSON). 연결 전엔 []. */
    public static synchronized String peers() {
        if (!"up".equals(status)) return "[]";
        return "[{\"name\":\"" + login.getProperty("node") + "\",\"floor\":" + floor + "}]";
    }

    public static synchronized void setTarget(String node, long port) {
        targetNode = node == null ? "" : node;
        targetPort = port;
        log("대상: " + targetNode + ":" + port);
    }

    /** 127.0.0.1:port(0이면 빈 포트)에서 받아 대상 포트로 중계한다. 묶인 포트, 실패면 -1. */
    public static synchronized long openFloor(String floorID, long port) {
        if (!"up".equals(status)) return fail("not_up", null);
        if (targetNode.isEmpty()) return fail("no_target", null);
        ServerSocket s;
        try {
            s = new ServerSocket((int) port, 16, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return fail("port_taken", e);
        }
        ServerSocket old = floors.put(floorID, s);
        if (old != null) closeQuietly(old);
        final long to = targetPort;
        Thread t = new Thread(() -> {
            try {
                while (true) relay(s.accept(), to);
            } catch (IOException ignored) {
                // closeFloor/stop
            }
        }, "link-floor-" + floorID);
        t.setDaemon(true);
        t.start();
        log("플로어 열림: " + floorID + " → " + s.getLocalPort() + " ⇒ " + targetNode + ":" + to);
        return s.getLocalPort();
    }

    private static void relay(Socket in, long to) {
        try {
            Socket out = new Socket(InetAddress.getLoopbackAddress(), (int) to);
            pipe(in, out);
            pipe(out, in);
        } catch (IOException e) {
            log("중계 연결 실패: " + e.getMessage());
            closeQuietly(in);
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread t = new Thread(() -> {
            try (InputStream is = from.getInputStream()) {
                OutputStream os = to.getOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = is.read(buf)) > 0) { os.write(buf, 0, n); os.flush(); }
            } catch (IOException ignored) {
            } finally {
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "link-relay");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized void closeFloor(String floorID) {
        ServerSocket s = floors.remove(floorID);
        if (s == null) return;
        closeQuietly(s);
        log("플로어 닫힘: " + floorID);
    }

    public static synchronized void setLang(String key) {
        lang = "en".equals(key) ? "en" : "ko";
    }

    public static synchronized String lastError() {
        switch (errorCode) {
            case "not_up": return "en".equals(lang) ? "not connected" : "연결되지 않았습니다";
            case "no_target": return "en".equals(lang) ? "no target set" : "대상이 정해지지 않았습니다";
            case "port_taken": return "en".equals(lang) ? "port is in use" : "포트를 쓸 수 없습니다";
            case "auth_listen": return "en".equals(lang) ? "cannot open login" : "로그인을 열 수 없습니다";
            default: return "";
        }
    }

    public static synchronized String lastErrorCode() {
        return errorCode;
    }

    public static synchronized String log() {
        return String.join("\n", logLines);
    }

    private static long fail(String code, IOException e) {
        errorCode = code;
        log("오류 " + code + (e != null ? ": " + e.getMessage() : ""));
        return -1;
    }

    private static Properties readLogin(String dir) {
        File f = new File(dir, LOGIN_FILE);
        if (!f.isFile()) return null;
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(f)) {
            p.load(is);
        } catch (IOException e) {
            return null;
        }
        return p.getProperty("node") != null ? p : null;
    }

    private static synchronized void log(String line) {
        logLines.add(line);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try { c.close(); } catch (IOException ignored) {}
    }
}
