/*
 * Shows a url's image in an ImageView: a memory cache hit is set at once, otherwise a pool thread
 * reads the file cache or downloads the url, caches the bitmap and posts it to the main thread.
 * The memory cache, view map and pool are static and shared by all loaders; only the cache folder
 * belongs to an instance.
 */
package com.fendelin.giftgift.classes.CashImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread, keeping them in a memory cache and in files in the app's
 * cache folder. Each view remembers the last url asked for it, so a reused view never gets an
 * older image.
 */
public class ImageLoader {
    /**
     * Sized in bytes at one eighth of the heap limit; with a 256 MB limit it holds about 32 MB of
     * bitmaps before evicting the least recently used.
     */
    private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * At most five loads run at once; the rest wait in the queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5);
    private static Handler handler = new Handler(Looper.getMainLooper());
    private File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = context.getCacheDir();
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Recorded first, so any earlier load for this view sees a different url and drops its
        // result.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        // A miss sets null, clearing a reused view's old image while the load runs.
        imageView.setImageBitmap(bitmap);
        if (bitmap != null)
            return;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Skips the work when the view was given another url while this task waited.
                if (!url.equals(imageViews.get(imageView)))
                    return;
                final Bitmap b = getBitmap(url);
                if (b == null)
                    return;
                memoryCache.put(url, b);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since the view may have been given
                        // another url during the download.
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(b);
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        // Named after the url's hashCode, so the same url maps to the same file across runs.
        File f = new File(cacheDir, String.valueOf(url.hashCode()));
        if (f.exists()) {
            // A file that fails to decode is downloaded again over itself.
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            if (b != null)
                return b;
        }
        try {
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(f);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            out.close();
            in.close();
            return BitmapFactory.decodeFile(f.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
