/*
 * Keeps one process-wide Volley image loader, built on the application context, that caches
 * bitmaps in memory by URL. getInstance creates it on the first call under a lock, and later calls
 * return the same loader whatever context they pass.
 */
package com.pelridex.c64emulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the app, with an in-memory bitmap cache.
 */
public class ImageQueue {

    private static ImageQueue mInstance;
    private final ImageLoader mImageLoader;

    private ImageQueue(Context context) {
        // The application context is used so that the long-lived queue does not keep the caller's
        // context alive.
        mImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()),
                new ImageLoader.ImageCache() {
                    // sizeOf is not overridden, so the cache counts entries: it keeps at most 64
                    // bitmaps and evicts the least recently used one.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static synchronized ImageQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageQueue(context);
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
