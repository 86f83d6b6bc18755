package com.lorvirex.dev.mplayer;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads images off the UI thread and keeps them by url, so an image is fetched once.
 */
public class DrawableManager {
    private final Map<String, Drawable> mDrawables = new ConcurrentHashMap<String, Drawable>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Sets the image at url on imageView, on the UI thread. A fetch that fails leaves the view as it is.
     */
    public void fetchDrawableOnThread(final String url, final ImageView imageView) {
        Drawable drawable = mDrawables.get(url);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = new URL(url).openStream();
                    final Drawable fetched = Drawable.createFromStream(is, url);
                    is.close();
                    if (fetched == null)
                        return;
                    mDrawables.put(url, fetched);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageDrawable(fetched);
                        }
                    });
                } catch (IOException e) {
                    Log.d("DrawableManager", e.toString());
                }
            }
        }).start();
    }
}
