/*
 * Shows the placeholder in the view at once. A three-thread pool then takes the bitmap from the
 * MemoryCache, or downloads and decodes it and caches it, and posts it to the main thread. The
 * view gets the bitmap only if the URL recorded for it in imageViews is still the one this request
 * was made for. Any failure leaves the placeholder in place.
 */
package com.calteto.m17c2a6e76;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows list thumbnails: the placeholder at once, then the image fetched off the main thread
 * and kept in a MemoryCache.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view should show last, so a recycled row doesn't get an older row's image.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // Recorded before the early return as well, so an empty URL still overrides an earlier
        // request for this view.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholder);
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap cached = memoryCache.get(url);
                if (cached == null) {
                    try (InputStream in = new URL(url).openStream()) {
                        cached = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A failed download and an undecodable stream both end here as null; nothing
                    // is cached, so a later call tries again.
                    if (cached == null) {
                        return;
                    }
                    memoryCache.put(url, cached);
                }
                final Bitmap bitmap = cached;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the post runs, so a row that was rebound
                        // to another URL in the meantime keeps its newer image.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
