/*
 * Maps URLs to bitmaps in a synchronized HashMap with no size limit; entries leave it only through
 * clear.
 */
package com.calteto.m17c2a6e76;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded bitmaps by URL, shared between threads.
 */
public class MemoryCache {

    /**
     * Each call locks the map, so the loader's pool threads can read and write it concurrently.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
