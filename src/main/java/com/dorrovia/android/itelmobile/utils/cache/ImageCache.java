package com.dorrovia.android.itelmobile.utils.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of drawables by key, holding up to an eighth of the app's heap. The least recently
 * used drawables are dropped first.
 */
public class ImageCache {

    private final LruCache<String, BitmapDrawable> memoryCache;

    public ImageCache() {
        final int maxSizeBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        memoryCache = new LruCache<String, BitmapDrawable>(maxSizeBytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                final Bitmap bitmap = value.getBitmap();
                return bitmap != null ? Math.max(bitmap.getByteCount(), 1) : 1;
            }
        };
    }

    public void addBitmapToMemCache(String key, BitmapDrawable drawable) {
        memoryCache.put(key, drawable);
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }
}
