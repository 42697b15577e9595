/*
 * Checks that playVideo starts VideoActivity carrying the URL and title, and that the activity
 * shows the title and loads the URL into its VideoView. It also checks that video_closed with the
 * URL is emitted only when the activity finishes, not when it is recreated.
 */
package dev.dravemex.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** 잡 14. */
public class VideoTest extends PluginTestBase {
    @Test
    public void playVideoShowsTitleAndSignalsWhenClosed() {
        plugin.playVideo("https://cdn.example.org/intro.mp4", "소개");
        Intent i = nextStarted();
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());

        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, i).setup();
        assertEquals("소개", video.get().getTitle().toString());
        ViewGroup content = video.get().findViewById(android.R.id.content);
        VideoView view = (VideoView) content.getChildAt(0);
        assertEquals("https://cdn.example.org/intro.mp4", shadowOf(view).getVideoURIString());

        // Recreation destroys the old instance while isFinishing is false, so nothing may be
        // emitted yet.
        video.recreate();
        assertTrue(ShadowGodotPlugin.emitted.isEmpty());
        video.get().finish();
        video.pause().stop().destroy();
        assertEquals("video_closed=https://cdn.example.org/intro.mp4", ShadowGodotPlugin.emitted.get(0));
    }
}
