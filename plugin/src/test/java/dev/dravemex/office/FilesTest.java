/*
 * Checks the plugin's file helpers against real files written into the activity's files directory
 * and exposed as content URIs through the app's FileProvider authority. It covers resolving a
 * picked URI's display name, copying picked content into a single-file upload cache, re-encoding
 * images as size-limited JPEGs under the chatimg cache path, and a two-step APK install that first
 * opens the unknown-sources settings. Each unreachable URI or missing path is expected to give an
 * empty string or an "error:" string.
 */
package dev.dravemex.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** 잡 10–13: 고른 URI, 사진, APK. 파일은 Godot 의 FileProvider 루트(filesDir)에 둔다. */
public class FilesTest extends PluginTestBase {
    private File file(String name, byte[] data) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * getUriForFile throws for a file outside the provider's configured roots, which is why every
     * helper here writes under getFilesDir.
     */
    private String contentUri(File f) {
        return androidx.core.content.FileProvider.getUriForFile(
                activity, "dev.dravemex.office.fileprovider", f).toString();
    }

    @Test
    public void displayNameOfPickedUri() throws Exception {
        assertEquals("report.pdf", plugin.displayName(contentUri(file("report.pdf", new byte[] {1}))));
        // A URI whose authority no provider answers must give an empty name.
        assertEquals("", plugin.displayName("content://nowhere/x"));
    }

    @Test
    public void copyToCacheKeepsSingleCopy() throws Exception {
        byte[] data = "picked bytes".getBytes();
        String uri = contentUri(file("a.bin", data));
        // The same URI is copied twice, yet the upload directory must end up holding exactly one
        // file with the picked bytes.
        plugin.copyToCache(uri);
        String path = plugin.copyToCache(uri);
        File upload = new File(activity.getCacheDir(), "upload");
        assertEquals(upload, new File(path).getParentFile());
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, upload.list().length);
        // A failed copy returns an empty string, and the next check requires the upload directory
        // to be empty afterwards, so the earlier copy is gone too.
        assertEquals("", plugin.copyToCache("content://nowhere/x"));
        assertEquals(0, upload.list().length);
    }

    private String image(int w, int h) throws Exception {
        File f = new File(activity.getFilesDir(), "p" + w + "x" + h + ".png");
        try (FileOutputStream os = new FileOutputStream(f)) {
            // A blank bitmap is enough, because only its dimensions matter for the resize checks.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getAbsolutePath();
    }

    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns
        // null; the return value is ignored.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    /**
     * Native graphics mode makes Bitmap compress and BitmapFactory decode run real code, so the
     * written JPEG has real dimensions.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageToJpegLimitsLongEdge() throws Exception {
        String wide = plugin.imageToJpeg(image(400, 200), 100);
        assertTrue(wide.startsWith(new File(activity.getCacheDir(), "chatimg").getPath()));
        assertTrue(wide.endsWith(".jpg"));
        // With a limit of 100, the long edge becomes 100 and the ratio is kept: 400x200 gives
        // 100x50, and the portrait 200x400 below gives 50x100.
        assertArrayEquals(new int[] {100, 50}, size(wide));
        assertArrayEquals(new int[] {50, 100}, size(plugin.imageToJpeg(image(200, 400), 100)));
        assertEquals("", plugin.imageToJpeg("/nonexistent.png", 100));
    }

    @Test
    public void installApkAsksPermissionThenHandsUriToInstaller() throws Exception {
        String apk = file("update.apk", new byte[] {1, 2}).getAbsolutePath();
        // Until the shadow package manager allows package installs, the call must answer
        // "permission" and open the per-app unknown-sources settings for this package.
        assertEquals("permission", plugin.installApk(apk));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:dev.dravemex.office"), settings.getData());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("ok", plugin.installApk(apk));
        Intent install = nextStarted();
        assertEquals("content", install.getData().getScheme());
        assertEquals("dev.dravemex.office.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer can read the content URI only if the intent grants read permission on it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(plugin.installApk(apk + ".missing").startsWith("error:"));
    }
}
