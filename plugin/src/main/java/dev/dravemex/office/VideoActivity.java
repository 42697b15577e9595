/*
 * Plays the video named by the "url" extra as the activity's whole content, with standard playback
 * controls and the optional "title" extra as the title. The activity finishes on completion or on
 * a playback error. onDestroy reports the URL through DravemexLinkPlugin.videoClosed only when the
 * activity is really finishing.
 */
package dev.dravemex.office;

import android.app.Activity;
import android.os.Bundle;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

/** URL 영상을 제목과 함께 재생한다. 끝나면 DravemexLinkPlugin.videoClosed 로 알린다. */
public class VideoActivity extends Activity {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (title != null) setTitle(title);
        VideoView video = new VideoView(this);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        // 재생이 끝나거나 실패하면 닫는다.
        video.setOnCompletionListener(mp -> finish());
        video.setOnErrorListener((mp, what, extra) -> {
            finish();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        setContentView(video);
        if (url != null) video.setVideoURI(Uri.parse(url));
        video.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 회전 등 재생성일 때는 알리지 않는다.
        if (isFinishing()) DravemexLinkPlugin.videoClosed(url);
    }
}
