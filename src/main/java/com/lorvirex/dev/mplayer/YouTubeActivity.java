package com.lorvirex.dev.mplayer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * Plays the video ids of the "list" extra, in their order, in YouTube's embed player.
 */
public class YouTubeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> list = getIntent().getStringArrayListExtra("list");
        if (list.isEmpty()) {
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // The first id is played first, then the rest of the playlist in order.
        webView.loadUrl("https://www.youtube.com/embed/" + list.get(0) + "?playlist="
                + TextUtils.join(",", list.subList(1, list.size())));
    }
}
