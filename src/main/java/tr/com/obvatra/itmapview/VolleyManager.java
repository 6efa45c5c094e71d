/*
 * KEEPS ONE REQUEST QUEUE AND ONE IMAGE LOADER, CREATED ON THE FIRST GETINSTANCE CALL. THE LOADER
 * LOOKS UP AND STORES DECODED BITMAPS BY URL IN A SMALL IN-MEMORY LRU CACHE BEFORE GOING TO THE
 * NETWORK.
 */
package tr.com.obvatra.itmapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * ONE VOLLEY REQUEST QUEUE AND IMAGE LOADER FOR THE WHOLE PROCESS.
 */
public class VolleyManager {

    private static VolleyManager instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleyManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // ABOUT TWO SCREENS OF 256x256 TILES.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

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

    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            // THE APPLICATION CONTEXT KEEPS NO ACTIVITY ALIVE; CONTEXT ARGUMENTS ON LATER CALLS
            // ARE IGNORED.
            instance = new VolleyManager(context.getApplicationContext());
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
