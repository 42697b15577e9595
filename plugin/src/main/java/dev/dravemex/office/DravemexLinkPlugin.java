/*
 * Bridges a Godot game to the Link class and to Android services. Most Godot-callable methods
 * simply forward to static Link calls. The rest handle login, OAuth callbacks, file and image
 * preparation, APK install, video playback and an embedded WebView. Long waits run on daemon
 * threads, and every view or activity change is posted to the UI thread. Results return to Godot
 * through return values or through the three signals declared in getPluginSignals.
 */
package dev.dravemex.office;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import dev.dravemex.link.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/** Godot → Go tsnet 브리지. */
public class DravemexLinkPlugin extends GodotPlugin {
    private static final String TAG = "DravemexLink";

    // 활성 비디오 플러그인 (VideoActivity → signal 역방향 라우팅용).
    private static DravemexLinkPlugin instance;

    public DravemexLinkPlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "DravemexLink";
    }

    /**
     * Every emitSignal call in this class uses one of these three names, and each passes a single
     * String.
     */
    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> s = new HashSet<>();
        s.add(new SignalInfo("oauth_callback", String.class));
        s.add(new SignalInfo("video_closed", String.class));
        s.add(new SignalInfo("embedded_closed", String.class));
        return s;
    }

    /**
     * Both start and reset receive this same path, so they share one state directory; mkdirs is
     * called on every use and its result is ignored.
     */
    private File stateDir() {
        File d = new File(getActivity().getFilesDir(), "tsnet");
        d.mkdirs();
        return d;
    }

    @UsedByGodot
    public void start(int floor) {
        Link.start(stateDir().getAbsolutePath(), floor);
    }

    @UsedByGodot
    public void setTarget(String node, int port) {
        Link.setTarget(node, port);
    }

    @UsedByGodot
    public String peers() {
        return Link.peers();
    }

    @UsedByGodot
    public void reset() {
        Link.reset(stateDir().getAbsolutePath());
    }

    /**
     * Login either starts at once or waits for the permission dialog;
     * onMainRequestPermissionsResult resumes it, so startLogin runs once per openLogin call in
     * either case.
     */
    @UsedByGodot
    public void openLogin(String url) {
        // Android 13+: 연결 유지 서비스가 알림을 띄우므로 알림 권한을 먼저 받는다(첫 실행엔 안내).
        if (askNotifyFirst()) {
            // The URL is stored before the request is posted so that the permission callback can
            // find it.
            pendingLoginUrl = url;
            getActivity().runOnUiThread(() -> getActivity().requestPermissions(
                    new String[] {NOTIFY_PERMISSION}, REQ_NOTIFY));
            return;
        }
        startLogin(url);
    }

    /**
     * Holds at most one deferred login URL; a second openLogin during the dialog overwrites the
     * first. It is written on the caller's thread and read in the permission callback, hence
     * volatile.
     */
    private volatile String pendingLoginUrl = null;
    /**
     * Request code that onMainRequestPermissionsResult uses to recognise this dialog's result.
     */
    private static final int REQ_NOTIFY = 4712;
    private static final String NOTIFY_PERMISSION = android.Manifest.permission.POST_NOTIFICATIONS;

    /** 로그인 시작: 연결 유지 서비스 → 탭 → 감시. */
    private void startLogin(String url) {
        startKeepAlive();
        openTab(url);
        watchLogin();
    }

    /** Android 13+에서 알림 권한 미허용 → 처음 물었어야 할 때 true(한 번만 묻기 위해 플래그 기록). */
    private boolean askNotifyFirst() {
        // Below API 33 notifications need no runtime permission, so login never waits there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (getActivity().checkSelfPermission(NOTIFY_PERMISSION) == PackageManager.PERMISSION_GRANTED) return false;
        SharedPreferences sp = getActivity().getSharedPreferences("dravemex_link", Activity.MODE_PRIVATE);
        // The flag is saved before the dialog appears, so the prompt is shown at most once per app
        // data lifetime, even if the user dismisses it or denies it.
        if (sp.getBoolean("notify_asked", false)) return false;
        sp.edit().putBoolean("notify_asked", true).apply();
        return true;
    }

    @Override
    public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left to other handlers.
        if (requestCode != REQ_NOTIFY) return;
        // Reading and clearing the URL in one step means a repeated result cannot start a second
        // login.
        String url = pendingLoginUrl;
        pendingLoginUrl = null;
        // 허용/거부와 무관하게 로그인은 진행(거부면 알림만 안 뜸).
        if (url != null) startLogin(url);
    }

    /** 연결 유지 포그라운드 서비스를 띄운다. */
    private void startKeepAlive() {
        // Failures are only logged, so the tab and the watcher still start without the service.
        try {
            getActivity().startForegroundService(new Intent(getActivity(), LinkService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "연결 중 서비스를 켜지 못했습니다", e);
        }
    }

    private void stopKeepAlive() {
        try {
            getActivity().stopService(new Intent(getActivity(), LinkService.class));
        } catch (RuntimeException e) {
            Log.w(TAG, "연결 중 서비스를 끄지 못했습니다", e);
        }
    }

    /** 외부 URL을 Custom Tab으로 연다(실패하면 ACTION_VIEW). http/https만 허용. */
    @UsedByGodot
    public void openWeb(final String url) {
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
        getActivity().runOnUiThread(() -> {
            try {
                // If the Custom Tab launch throws, a plain ACTION_VIEW intent is tried, and a
                // failure there is ignored.
                new CustomTabsIntent.Builder().setShowTitle(true).setShareState(CustomTabsIntent.SHARE_STATE_ON)
                        .build().launchUrl(getActivity(), Uri.parse(url));
            } catch (Exception e) {
                Log.w(TAG, "링크를 열지 못했습니다: " + url, e);
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** 시스템 Custom Tab을 연다. */
    private void openTab(String url) {
        // Unlike openWeb, this performs no scheme check and has no fallback; it is used for login
        // and OAuth URLs.
        getActivity().runOnUiThread(() -> {
            new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(getActivity(), Uri.parse(url));
        });
    }

    // 로그인 감시: 연결되면 자동으로 앱을 앞으로 올린다. 중복 방지.
    private volatile boolean watching = false;

    private void watchLogin() {
        // While a watcher is running, further calls return at once, so repeated logins share one
        // poll loop.
        if (watching) return;
        watching = true;
        Thread t = new Thread(() -> {
            try {
                Log.i(TAG, "로그인 감시 시작");
                // 600_000 ms is ten minutes; with a 400 ms sleep that allows roughly 1500 polls of
                // Link.status.
                long deadline = System.currentTimeMillis() + 600_000; // 최대 10분
                String last = "";
                while (System.currentTimeMillis() < deadline) {
                    String st = Link.status();
                    // A status is logged only when it differs from the last one seen, which keeps
                    // the log short while polling.
                    if (!st.equals(last)) { Log.i(TAG, "로그인 감시: 상태 " + st); last = st; }
                    if ("up".equals(st)) {
                        Log.i(TAG, "로그인 감시: 연결됨 → 앱을 앞으로");
                        bringToFront();
                        return;
                    }
                    // Only "up", "error" and "idle" end the loop early; any other status keeps it
                    // polling until the deadline.
                    if ("error".equals(st) || "idle".equals(st)) return; // 취소/실패
                    Thread.sleep(400);
                }
            } catch (InterruptedException ignored) {
            } catch (Throwable e) {
                Log.w(TAG, "로그인 감시 중 오류", e);
            } finally {
                Log.i(TAG, "로그인 감시 끝");
                // This runs on success, cancel, timeout or exception, so the foreground service
                // never outlives the watcher. Clearing the flag afterwards lets a later login
                // start a new watcher.
                stopKeepAlive(); // 승인/실패 어느 쪽이든 감시가 끝나면 연결 유지 서비스도 내린다
                watching = false;
            }
        }, "dravemex-login-watch");
        // As a daemon thread the watcher never keeps the process alive.
        t.setDaemon(true);
        t.start();
    }

    // OAuth 로컬 콜백: 127.0.0.1:port 소켓서버. 받은 경로+쿼리만 Godot으로 전달한다.
    private volatile ServerSocket oauthServer;

    /** OAuth 콜백을 받을 로컬 포트를 열고 authUrl을 Custom Tab으로 연다. 결과는 oauth_callback 시그널. */
    @UsedByGodot
    public void openOAuth(final String authUrl, final int port) {
        // Any earlier listener is closed first, so at most one callback server exists at a time.
        stopOAuth();
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
            serverSocket.setSoTimeout(600_000);
        } catch (IOException e) {
            Log.w(TAG, "OAuth: 포트를 열지 못했습니다 " + port, e);
            // Errors reach Godot on the same signal as successes, marked by the "ERROR:" prefix.
            emitSignal("oauth_callback", "ERROR:" + e.getMessage());
            return;
        }
        // The socket is published before the thread starts, so stopOAuth can close it at any
        // point.
        oauthServer = serverSocket;
        Thread t = new Thread(() -> {
            try {
                while (!serverSocket.isClosed()) {
                    try (Socket c = serverSocket.accept()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(
                                c.getInputStream(), StandardCharsets.UTF_8));
                        // Only the request line is read. For "GET /cb?code=x HTTP/1.1", target
                        // becomes "/cb?code=x", and the headers are never consumed.
                        String req = r.readLine();
                        String target = "";
                        if (req != null && req.startsWith("GET ")) target = req.split(" ")[1];
                        OutputStream out = c.getOutputStream();
                        // An empty target or a favicon request gets a 404, and the loop keeps
                        // waiting for the real callback.
                        if (!target.isEmpty() && !target.startsWith("/favicon")) {
                            String html = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
                                    + "<body style='font:18px sans-serif;background:#1d2233;color:#f4efe2;display:grid;place-items:center;height:90vh;text-align:center'>"
                                    + "<div><b style='color:#ffd24a;font-size:28px'>dravemex</b><p>로그인을 넘겼습니다. dravemex 로 돌아갑니다.</p></div>";
                            byte[] body = html.getBytes(StandardCharsets.UTF_8);
                            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                            out.write(body);
                            out.flush();
                            Log.i(TAG, "OAuth: 돌아오기 받음 → 앱으로");
                            // Godot receives only the path and query, and the app is brought
                            // forward after the browser page has been answered.
                            emitSignal("oauth_callback", target);
                            bringToFront();
                            // After the first accepted callback the loop ends and the finally
                            // block closes the listener.
                            break; // 첫 정상 콜백만
                        }
                        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // Closing the socket through stopOAuth makes accept throw; isClosed is then true,
                // so a deliberate stop emits no error. An accept timeout leaves the socket open,
                // so it is reported.
                if (!serverSocket.isClosed()) emitSignal("oauth_callback", "ERROR:" + e.getMessage());
            } finally {
                try { serverSocket.close(); } catch (IOException ignored) {}
                // The field is cleared only if it still holds this socket, so a newer listener
                // from a later openOAuth stays registered.
                if (oauthServer == serverSocket) oauthServer = null;
            }
        }, "dravemex-oauth");
        t.setDaemon(true);
        t.start();
        // The tab opens only after the listener thread has started, so the redirect has somewhere
        // to land.
        openTab(authUrl);
    }

    /** SAF/시작 Intent의 content:// URI → 실제 파일명(표시명). GDScript엔 display-name API가 없다. */
    @UsedByGodot
    public String displayName(String uriString) {
        try {
            // The projection asks for DISPLAY_NAME alone, which is why column index 0 is read.
            Cursor c = getActivity().getContentResolver().query(
                    Uri.parse(uriString),
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        String n = c.getString(0);
                        return n != null ? n : "";
                    }
                } finally {
                    c.close();
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "displayName 실패", e);
        }
        // Returns "" for a missing row, a null name, a null cursor or any runtime failure.
        return "";
    }

    /** SAF/시작 Intent의 content:// URI → 앱 캐시 사본 파일 경로. 실패 시 "". */
    @UsedByGodot
    public String copyToCache(String uriString) {
        File dir = new File(getActivity().getCacheDir(), "upload");
        // 단일 재사용 사본: 새 복사 전에 이전 사본 정리(세션마다 누적되지 않게).
        dir.mkdirs();
        // Every earlier copy is deleted first, so a path returned by a previous call stops being
        // valid.
        File[] olds = dir.listFiles();
        if (olds != null) for (File o : olds) o.delete();
        // The name comes from the current time in milliseconds, so each call writes a fresh file
        // after the directory has been cleared.
        File out = new File(dir, "pick-" + System.currentTimeMillis());
        try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.parse(uriString));
             OutputStream os = new FileOutputStream(out)) {
            // A null stream from the resolver yields "" without copying anything.
            if (in == null) return "";
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "copyToCache 실패", e);
            // A partial copy is deleted so that a failed copy returns "" and leaves no file
            // behind.
            out.delete();
            return "";
        }
        return out.getAbsolutePath();
    }

    /** 채팅 사진 첨부: 긴 변을 maxDim 이하로 리사이즈해 JPG(임시파일) 경로 반환. 실패 시 "".
     *  API28+면 ImageDecoder(소프트웨어 비트맵), 그 미만은 BitmapFactory+EXIF. */
    @UsedByGodot
    public String imageToJpeg(String uriString, int maxDim) {
        // The uriString argument is used as a filesystem path here (new File, decodeFile,
        // ExifInterface), not parsed as a URI.
        File cache = new File(getActivity().getCacheDir(), "chatimg");
        cache.mkdirs();
        // Milliseconds plus a random number from 0 to 9999 make name collisions between close
        // calls unlikely.
        File out = new File(cache, "img-" + System.currentTimeMillis() + "-" + (int) (Math.random() * 10000) + ".jpg");
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source src = ImageDecoder.createSource(new File(uriString));
                bitmap = ImageDecoder.decodeBitmap(src, (decoder, info, source) -> {
                    int w = info.getSize().getWidth(), h = info.getSize().getHeight();
                    int longEdge = Math.max(w, h);
                    if (longEdge > maxDim) {
                        // Worked example: 4000x3000 with maxDim 1280 gives longEdge 4000 and a
                        // target of 4000*1280/4000 = 1280 by 3000*1280/4000 = 960. Math.max keeps
                        // very thin images at least 1 pixel wide.
                        decoder.setTargetSize(Math.max(1, w * maxDim / longEdge),
                                              Math.max(1, h * maxDim / longEdge));
                    }
                    // The software allocator keeps the decoded pixels in ordinary memory for the
                    // later compress call.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
            } else {
                // 크기만 읽어 2의 거듭제곱 샘플링으로 디코딩(OOM 방지).
                BitmapFactory.Options b = new BitmapFactory.Options();
                b.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uriString, b);
                int sample = 1;
                while (Math.max(b.outWidth, b.outHeight) / (sample * 2) >= maxDim) sample *= 2;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                bitmap = BitmapFactory.decodeFile(uriString, o);
                if (bitmap == null) return "";
                // EXIF 회전 보정 + 긴 변 maxDim 이하 리사이즈.
                int rotate = 0;
                try {
                    int orient = new ExifInterface(uriString).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orient == ExifInterface.ORIENTATION_ROTATE_90) rotate = 90;
                    else if (orient == ExifInterface.ORIENTATION_ROTATE_180) rotate = 180;
                    else if (orient == ExifInterface.ORIENTATION_ROTATE_270) rotate = 270;
                } catch (IOException ignored) { }
                int longEdge = Math.max(bitmap.getWidth(), bitmap.getHeight());
                Matrix m = new Matrix();
                if (longEdge > maxDim) {
                    float s = maxDim / (float) longEdge;
                    m.postScale(s, s);
                }
                // Scaling is applied before rotation, and createBitmap sizes the output to the
                // transformed bounds, so a 90-degree turn swaps width and height.
                if (rotate != 0) m.postRotate(rotate);
                if (!m.isIdentity()) {
                    Bitmap t = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                    // createBitmap may return its input unchanged; the source is recycled only
                    // when a new bitmap was made.
                    if (t != bitmap) { bitmap.recycle(); bitmap = t; }
                }
            }
            try (OutputStream os = new FileOutputStream(out)) {
                // JPEG quality 85. If compress returns false, the empty file is removed and "" is
                // returned.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os)) {
                    out.delete();
                    return "";
                }
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "imageToJpeg 실패", e);
            out.delete();
            return "";
        } finally {
            // This recycles the bitmap on every path, including success, because the JPEG has
            // already been written.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /** APK 설치: 파일을 FileProvider URI로 설치 화면에 넘긴다.
     *  반환 "ok" | "permission"(출처 허용 설정 열림) | "error:<msg>". */
    @UsedByGodot
    public String installApk(String path) {
        try {
            Activity activity = getActivity();
            // From API 26 installs need this per-app permission. The settings screen is opened and
            // "permission" is returned without touching the file, so the caller has to call again
            // once the permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                // 이 앱에 "알 수 없는 출처" 허용 화면을 띄운다.
                activity.runOnUiThread(() -> activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()))));
                return "permission";
            }
            File apk = new File(path);
            if (!apk.isFile()) return "error:파일이 없습니다";
            // The authority is the package name plus ".fileprovider"; it has to match a
            // FileProvider declared with that authority, or getUriForFile throws and "error:" is
            // returned.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK lets the installer start as its own task, and the read grant lets it
                // open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            });
            // "ok" only means the install intent was posted to the UI thread, not that
            // installation succeeded.
            return "ok";
        } catch (RuntimeException e) {
            Log.w(TAG, "installApk 실패", e);
            return "error:" + e.getMessage();
        }
    }

    /** VideoActivity로 URL과 제목을 넘겨 재생. 닫히면 video_closed 시그널. */
    @UsedByGodot
    public void playVideo(final String url, final String title) {
        // The static reference lets the videoClosed callback find a plugin; the most recent
        // playVideo caller receives it.
        instance = this;
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            getActivity().startActivity(intent);
        });
    }

    // VideoActivity가 닫힐 때 호출 — 받은 값을 video_closed로 Godot에 전달.
    static void videoClosed(String finalUrl) {
        // The field is copied into a local first, so the null check and the emit use the same
        // object.
        DravemexLinkPlugin p = instance;
        if (p != null) p.emitSignal("video_closed", finalUrl);
    }

    /** 로컬 OAuth 콜백 서버를 닫는다. */
    @UsedByGodot
    public void stopOAuth() {
        // The field is swapped to null before the socket is closed. The listener's finally block
        // then sees a different value and leaves the field alone.
        ServerSocket server = oauthServer;
        oauthServer = null;
        if (server != null) {
            try { server.close(); } catch (IOException ignored) {}
        }
    }

    /** 앱을 앞으로 가져온다. */
    @UsedByGodot
    public void bringToFront() {
        // The intent targets the current activity's own class, so the running Godot activity is
        // reused. Launch failures are only logged.
        getActivity().runOnUiThread(() -> {
            try {
                Intent in = new Intent(getActivity(), getActivity().getClass());
                in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getActivity().startActivity(in);
                Log.i(TAG, "bringToFront: startActivity 호출함");
            } catch (RuntimeException e) {
                Log.w(TAG, "bringToFront 실패", e);
            }
        });
    }

    /** 진단 전용: URL을 Tab으로 연 뒤 delayMs 밀리초 뒤 bringToFront를 시도한다. */
    @UsedByGodot
    public void debugTab(final String url, final int delayMs, final boolean keepAlive) {
        // The keep-alive service, when requested, runs from before the tab opens until after the
        // delayed bringToFront.
        if (keepAlive) startKeepAlive();
        openTab(url);
        Thread t = new Thread(() -> {
            try {
                // An interrupt skips bringToFront and leaves a started keep-alive service running.
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            Log.i(TAG, "debugTab: " + delayMs + "ms 뒤 bringToFront 시도");
            bringToFront();
            if (keepAlive) stopKeepAlive();
        }, "dravemex-debug-tab");
        t.setDaemon(true);
        t.start();
    }

    @UsedByGodot
    public void stop() {
        Link.stop();
    }

    @UsedByGodot
    public String status() {
        return Link.status();
    }

    @UsedByGodot
    public String authUrl() {
        return Link.authURL();
    }

    @UsedByGodot
    public String refreshToken() {
        return Link.refreshToken();
    }

    /** 업스트림 API 호출용 access token. */
    @UsedByGodot
    public String accessToken() {
        return Link.accessToken();
    }

    @UsedByGodot
    public int openFloor(String floorID, int port) {
        // Link.openFloor's result is narrowed to int for the Godot return type.
        return (int) Link.openFloor(floorID, port);
    }

    @UsedByGodot
    public void closeFloor(String floorID) {
        Link.closeFloor(floorID);
    }

    @UsedByGodot
    public void setLang(String langKey) {
        Link.setLang(langKey);
    }

    @UsedByGodot
    public String lastError() {
        return Link.lastError();
    }

    @UsedByGodot
    public String lastErrorCode() {
        return Link.lastErrorCode();
    }

    @UsedByGodot
    public String log() {
        return Link.log();
    }

    // --- 앱 안 웹 화면(임베디드 WebView) -----------------------------------------
    // http://127.0.0.1:PORT 의 /apps/ 경로 URL만 띄우고, 외부 링크는 openWeb(Custom Tab)으로 보낸다.
    private WebView embedded;

    private static boolean officeAppUrl(String url) {
        return url != null && url.startsWith("http://127.0.0.1:") && url.contains("/apps/");
    }

    /** 앱 콘텐츠 위 사각에 로컬 웹 화면을 띄운다.
     *  닫힘은 embedded_closed("" = 닫기 | "error" = 열기 실패)로 통지. */
    @UsedByGodot
    public void openEmbedded(String url, int x, int y, int w, int h) {
        // A rejected URL returns without any signal, unlike a WebView failure, which emits
        // "error".
        if (!officeAppUrl(url)) return;
        getActivity().runOnUiThread(() -> {
            try {
                // Only one WebView is created and reused; later calls just move it, show it and
                // load the new URL.
                if (embedded == null) {
                    WebView wv = new WebView(getActivity());
                    WebSettings s = wv.getSettings();
                    s.setJavaScriptEnabled(true);
                    s.setDomStorageEnabled(true);
                    s.setSupportMultipleWindows(false);
                    // File and content access are disabled, so the page can reach only network
                    // URLs.
                    s.setAllowFileAccess(false);
                    s.setAllowContentAccess(false);
                    s.setMediaPlaybackRequiresUserGesture(true);
                    wv.setWebChromeClient(new WebChromeClient());
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                            String dest = req.getUrl().toString();
                            // Returning false keeps app routes inside this WebView; every other
                            // URL goes through openWeb's scheme check, and non-http links are
                            // dropped.
                            if (officeAppUrl(dest)) return false; // 앱 라우트 이동은 이 웹뷰 안에서
                            openWeb(dest);                        // 외부 링크 → 시스템 Custom Tab
                            return true;
                        }
                    });
                    // The view is added to the activity's content frame above the Godot view, with
                    // its size taken from w and h (at least 1 pixel).
                    ViewGroup root = getActivity()
                            .findViewById(android.R.id.content);
                    FrameLayout.LayoutParams lp =
                            new FrameLayout.LayoutParams(Math.max(1, w), Math.max(1, h));
                    root.addView(wv, lp);
                    embedded = wv;
                }
                // Position is set on every open, so reopening at a new rect also moves an existing
                // view.
                place(x, y, w, h);
                embedded.setVisibility(View.VISIBLE);
                embedded.loadUrl(url);
                embedded.requestFocus();
            } catch (Exception e) { // WebView 부재(WebView 플랫폼 없는 기기) 포함
                Log.w(TAG, "앱 안 웹 화면을 열지 못했습니다", e);
                emitSignal("embedded_closed", "error");
            }
        });
    }

    /**
     * Margins are zeroed, and setX/setY place the view, so x and y are measured from the parent's
     * top-left corner. It does nothing until openEmbedded has created the view.
     */
    private void place(int x, int y, int w, int h) {
        if (embedded == null) return;
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) embedded.getLayoutParams();
        lp.width = Math.max(1, w);
        lp.height = Math.max(1, h);
        lp.leftMargin = 0;
        lp.topMargin = 0;
        embedded.setLayoutParams(lp);
        embedded.setX(x);
        embedded.setY(y);
    }

    /** 웹 화면 위치·크기 갱신. */
    @UsedByGodot
    public void setEmbeddedRect(int x, int y, int w, int h) {
        // Resizing is posted to the UI thread because place changes view layout.
        getActivity().runOnUiThread(() -> place(x, y, w, h));
    }

    /** 웹 화면을 숨기거나 다시 보인다. */
    @UsedByGodot
    public void setEmbeddedVisible(boolean on) {
        getActivity().runOnUiThread(() -> {
            // GONE hides the view and takes it out of layout, but keeps the page loaded for a
            // later show.
            if (embedded != null) embedded.setVisibility(on ? View.VISIBLE : View.GONE);
        });
    }

    @UsedByGodot
    public void closeEmbedded() {
        getActivity().runOnUiThread(() -> {
            // Clearing the field before the view is destroyed makes a second close a no-op, so ""
            // is emitted only once per open view.
            if (embedded == null) return;
            WebView wv = embedded;
            embedded = null;
            ViewGroup parent = (ViewGroup) wv.getParent();
            if (parent != null) parent.removeView(wv);
            wv.destroy();
            emitSignal("embedded_closed", "");
        });
    }

    @Override
    public void onMainDestroy() {
        // Stops Link when the host activity is destroyed.
        Link.stop();
    }
}
