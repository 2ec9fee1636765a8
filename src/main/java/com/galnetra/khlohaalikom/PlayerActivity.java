/*
 * Reads the three extras from its starting intent, puts the title and description in their text
 * views and loads the video's embed URL into the WebView.
 */
package com.galnetra.khlohaalikom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Plays the YouTube video "intent.video.id" in its embed page and shows its title and description.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("intent.video.title"));
        ((TextView) findViewById(R.id.desc)).setText(getIntent().getStringExtra("intent.video.desc"));

        WebView player = (WebView) findViewById(R.id.player);
        // WebView runs no JavaScript by default, and the embed page plays through it.
        player.getSettings().setJavaScriptEnabled(true);
        player.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("intent.video.id"));
    }
}
