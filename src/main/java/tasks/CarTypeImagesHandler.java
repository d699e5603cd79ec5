/*
 * Supplies one bitmap per car type through three tiers: an in-memory map, a PNG in the app's files
 * directory, and a network download. downloadCarTypeImage tries memory first, then the file,
 * decoding it into memory, and only then fetches the URL with Volley. A downloaded image is
 * written to the file and stored in memory before the listener is called. Init must run before
 * getInstance returns anything but null, and each Init replaces the instance along with its cache.
 * hasImageForCarType and imageForCarType read only the memory map, so they find nothing for a type
 * until a download call has loaded it.
 */
package tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CarTypeImagesHandler {

    /**
     * An instance field, so the null check in the constructor always passes and each handler
     * builds its own queue.
     */
    private RequestQueue queue_request;
    private static CarTypeImagesHandler mInstance;

    public boolean hasImageForCarType(String carTypeID) {
        return cache.containsKey(carTypeID);
    }

    public Bitmap imageForCarType(String carTypeID) {
        return (Bitmap) cache.get(carTypeID);
    }

    /**
     * Maps car type ID to Bitmap; entries are only ever added, so images stay in memory for the
     * life of the handler.
     */
    private Map cache = new HashMap();

    public CarTypeImagesHandler(Context context) {
        if (queue_request == null) {
            queue_request = Volley.newRequestQueue(context);
        }
    }

    public static void Init(Context context) {
        mInstance = new CarTypeImagesHandler(context);
    }

    public static CarTypeImagesHandler getInstance() {
        return mInstance;
    }

    /**
     * For example, ID "5" maps to veh_5.png inside the app's private files directory.
     */
    public File carTypeFile(Context context, String carTypeID) {
        return new File(context.getFilesDir(), "veh_" + carTypeID + ".png");
    }

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    public static final long MAX_DIFF = 1000 /* ms */ * 60 * 60 * 24;

    public interface OnImageReadyListener {
        void onImageReady(Bitmap bitmap);
    }

    public void downloadCarTypeImage(final Context context,
                                     String url, final String carTypeID,
                                     final OnImageReadyListener onImageReadyListener
    ) {

        final File file = carTypeFile(context, carTypeID);

        // On a memory hit the listener runs synchronously, before this method returns.
        if (cache.containsKey(carTypeID)) {
            Bitmap bitmap = (Bitmap) cache.get(carTypeID);
            if (onImageReadyListener != null)
                onImageReadyListener.onImageReady(bitmap);
        } else if (file.exists() && file.length() > 0) {
            System.out.println("BITMAP EXISTS");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            cache.put(carTypeID, bitmap);
            if (onImageReadyListener != null)
                onImageReadyListener.onImageReady(bitmap);
        } else {

            // A max width and height of 0 keep the full size, and the null error listener means a
            // failed download calls nothing back.
            ImageRequest imageRequest = new ImageRequest(url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap response) {
                            try {
                                FileOutputStream ostream = new FileOutputStream(file);
                                // PNG is lossless, so the quality value 75 has no effect on the
                                // output.
                                response.compress(Bitmap.CompressFormat.PNG, 75, ostream);
                                ostream.close();

                                // Reached only after the file write succeeds; if writing throws,
                                // neither the cache nor the listener is updated.
                                cache.put(carTypeID, response);
                                if (onImageReadyListener != null)
                                    onImageReadyListener.onImageReady(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 0, 0, null, null);

            queue_request.add(imageRequest);
        }

    }
}
