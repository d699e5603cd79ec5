/*
 * Works out three storage folders at startup, keeps their paths in static fields, and creates each
 * folder through CheckPath. The roots are a "data" folder beside the external cache directory (or
 * beside the internal one when external is unavailable), the internal cache directory, and a
 * package-named folder under external storage. InitStorage must run before drawableToFile or any
 * code reading these fields, because the paths start out empty.
 */
package misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class CacheStorage {
    final public static String GREEN_TICK_SMALL = "tick_green_small";
    final public static String RED_X_SMALL = "x_red_small";
    private static CacheStorage instance;

    private static String _StorageSDRootFolder = "";
    public static String _StorageSDCacheRootFolder = "";
    private static String _StoragePhoneCacheRootFolder = "";

    public static void InitStorage(Context context) {
        File storage = context.getExternalCacheDir();
        if (storage == null) {
            // for some reason we didn't get an external cache directory
            // fall back to the internal cache directory
            storage = context.getCacheDir();
        }

        String sdcachePath = null;
        if (storage != null) {
            // Takes the parent, so the data folder sits next to the cache folder rather than
            // inside it.
            sdcachePath = storage.getParent();
        }

        // For example, a cache parent of /x/app gives "/x/app/data/".
        _StorageSDCacheRootFolder = sdcachePath.toString() + "/data/";
        CheckPath(_StorageSDCacheRootFolder, true);

        _StoragePhoneCacheRootFolder = context.getCacheDir().toString();
        CheckPath(_StoragePhoneCacheRootFolder, true);

        _StorageSDRootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        _StorageSDRootFolder = _StorageSDRootFolder + "/" + context.getPackageName() + "/";
        CheckPath(_StorageSDRootFolder, true);

        instance = new CacheStorage();
    }

    /**
     * Decodes a drawable resource and writes it as a PNG at quality 100 into the data cache
     * folder; if the file cannot be opened, the error is only printed.
     */
    private static void drawableToFile(Context ctx, int drawableId, String filename) {
        Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), drawableId, null);
        File file = new File(_StorageSDCacheRootFolder, filename);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so concurrent callers do not run the directory check and creation
     * at the same time.
     */
    synchronized public static boolean CheckPath(String path, boolean createIfNotExists) {
        File dir = new File(path);
        return dir.isDirectory() || (createIfNotExists && !dir.mkdirs());
    }

    public static CacheStorage getInstance() {
        return instance;
    }

    /**
     * Replaces the shared instance that InitStorage set.
     */
    public static void setInstance(CacheStorage instance) {
        CacheStorage.instance = instance;
    }
}
