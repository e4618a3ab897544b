/*
 * Application subclass whose onCreate stores itself for getInstance, fills the static sticker
 * folder and server address fields, creates the user database and sets a default image format. The
 * Volley queue, the ImageLoader bound to that queue and the analytics trackers are each built on
 * first request and then reused, so all network and icon requests share one disk cache and one
 * bitmap cache. The static fields and getInstance stay null until onCreate has run.
 */
package com.fenneza.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.fenneza.app.Tools.userDBHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;

/**
 * Application: holds the one Volley queue and image loader, the analytics trackers, the sticker
 * folder and the server addresses, all built from the server_url setting.
 */
public class AppController extends Application {

    public enum TrackerName { APP_TRACKER }

    public static String SD_CARD;
    public static String STICKER_LIST_URL;
    public static String CHEATERS_STICKER_LIST_URL;
    public static String STICKERS_DIR_URL;
    public static String STICKER_ICON_DIR_URL;
    public static String STICKER_HEADERS_DIR_URL;

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // The trailing separator lets callers append a pack slug directly, so SD_CARD + "cats"
        // names that pack's folder.
        SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "Fenneza" + File.separator;
        // Paths are appended to server_url with no separator added, so the resource must end with
        // a slash; with a value ending in "/", STICKER_LIST_URL is that value followed by "list".
        String server = getString(R.string.server_url);
        STICKER_LIST_URL = server + "list";
        CHEATERS_STICKER_LIST_URL = server + "list/all";
        STICKERS_DIR_URL = server + "stickers/";
        STICKER_ICON_DIR_URL = server + "icons/";
        STICKER_HEADERS_DIR_URL = server + "headers/";

        userDBHandler.getInstance(this).createDataBase();
        // Only an empty stored value is replaced, so a format chosen later is kept on the next
        // start.
        if (SaveUserSettings.getImageFormat(this).equals("")) {
            SaveUserSettings.setImageFormat(this, "webp");
        }
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // The first call builds a disk cache in cacheDir/volley and starts the dispatcher threads;
        // every later call returns the same running queue.
        if (mRequestQueue == null) {
            // Built as Volley.newRequestQueue builds it, without its pre-Gingerbread HttpClient path.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new BitmapCache());
        }
        return mImageLoader;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }

    /** In-memory cache of the loaded icons, an eighth of the heap in kilobytes. */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapCache() {
            // The limit is in kilobytes: with a 256 MB heap, maxMemory / 1024 is 262144 KB and an
            // eighth of that is 32768 KB.
            super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Must use the same unit as the limit; a 100x100 ARGB_8888 bitmap is 40000 bytes and
            // counts as 39 KB, and integer division counts a bitmap under 1 KB as 0.
            return value.getByteCount() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
