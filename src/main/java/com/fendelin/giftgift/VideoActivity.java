/*
 * Plays a local video and offers a button that opens a link elsewhere, all driven by three intent
 * extras. The "name" extra locates a file under Android/data in external storage, "title" fills
 * the heading, and "url" is opened with ACTION_VIEW by the show button. Both buttons and playback
 * are set up only when all three extras are present.
 */
package com.fendelin.giftgift;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendelin.giftgift.classes.S;

import java.io.File;

public class VideoActivity extends Activity {
    public VideoView video_view;
    public ImageView btn_close;
    public String url;
    public String title;
    public String name;
    public TextView txt_title;
    public Button btn_show;
    private MediaController mediaControls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // define() must run before the code below, because the listeners and playback use the
        // views it looks up.
        define();
        S.sendEvent("activity", "Opened", "Video");
        // Without all three extras, neither button gets a listener and nothing plays, so leaving
        // needs the system back key.
        if (getIntent().hasExtra("url") && getIntent().hasExtra("name") && getIntent().hasExtra("title")) {
            url = getIntent().getExtras().getString("url");
            title = getIntent().getExtras().getString("title");
            name = getIntent().getExtras().getString("name");

            btn_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    // The screen closes once the viewer is started, so returning from it does not
                    // come back here.
                    VideoActivity.this.finish();
                }
            });

            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoActivity.this.finish();
                }
            });

            // Any exception during setup is only printed, and the screen stays open without
            // playback.
            try {
                txt_title.setText(title);
                // For example, name "clip.mp4" gives <external storage
                // path>/Android/data/clip.mp4.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + name);
                video_view.setMediaController(mediaControls);
                video_view.setVideoURI(Uri.fromFile(file));
                video_view.start();
            } catch (Exception e) {

                e.printStackTrace();
            }


        }


    }

    public void define() {
        video_view = (VideoView) findViewById(R.id.video_view);
        btn_close = (ImageView) findViewById(R.id.btn_close);
        txt_title = (TextView) findViewById(R.id.txt_title);
        btn_show = (Button) findViewById(R.id.btn_show);
        // The controller must exist before onCreate attaches it to the video view.
        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }
    }

}
