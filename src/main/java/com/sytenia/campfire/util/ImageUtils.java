/*
 * Gives the notification code two independent bitmap helpers: a blocking batch downloader and a
 * circular crop. The downloader removes duplicate URLs and runs one task per URL on a pool sized
 * to match. It collects the results in submission order and shuts the pool down on every exit
 * path. The crop is a pure function of its input bitmap and returns a new bitmap.
 */
package com.sytenia.campfire.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Image helpers for notifications: downloading avatars and shaping them.
 */
public class ImageUtils {
    /**
     * Downloads every URL at the same time, each on its own thread, and waits for all of them.
     * The answer maps each URL to its decoded Bitmap; a URL that fails to download or decode is
     * left out. Blocks the calling thread, so it must not run on the main thread.
     */
    public static Map<URL, Bitmap> parallelDownloadImages(List<URL> urls) {
        // Created before the early return, so callers always get a non-null mutable map, even for
        // an empty or all-null list.
        Map<URL, Bitmap> result = new HashMap<>();
        // The LinkedHashSet drops duplicate and null URLs but keeps first-seen order, so [a, b, a,
        // null] becomes [a, b] and only two downloads start.
        LinkedHashSet<URL> unique = new LinkedHashSet<>();
        for (URL url : urls) {
            if (url != null) {
                unique.add(url);
            }
        }
        if (unique.isEmpty()) {
            return result;
        }

        // One thread per distinct URL, so every download starts at once. The size is at least 1
        // because the empty case has already returned, and newFixedThreadPool rejects 0.
        ExecutorService executor = Executors.newFixedThreadPool(unique.size());
        try {
            // Copying into a list gives each URL an index, so the future at position i can be
            // paired back with order.get(i).
            List<URL> order = new ArrayList<>(unique);
            List<Future<Bitmap>> futures = new ArrayList<>();
            for (URL url : order) {
                futures.add(executor.submit(() -> {
                    URLConnection connection = url.openConnection();
                    // Both timeouts are 10000 ms, so a stalled host costs about 10 s to connect
                    // plus up to 10 s per stalled read, rather than blocking the caller forever.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        if (connection instanceof HttpURLConnection) {
                            // getResponseCode sends the request. Any status outside 200..299, such
                            // as 404, returns null, and that URL is left out of the map.
                            int code = ((HttpURLConnection) connection).getResponseCode();
                            if (code < 200 || code >= 300) {
                                return null;
                            }
                        }
                        try (InputStream in = connection.getInputStream()) {
                            // null when the content is not an image.
                            return BitmapFactory.decodeStream(in);
                        }
                    } finally {
                        // This runs on every path, including the early null return and thrown
                        // exceptions, so each task releases its connection.
                        if (connection instanceof HttpURLConnection) {
                            ((HttpURLConnection) connection).disconnect();
                        }
                    }
                }));
            }
            // Futures are awaited in submission order. Because all run concurrently, the total
            // wait is roughly that of the slowest download, not the sum.
            for (int i = 0; i < order.size(); i++) {
                try {
                    Bitmap bitmap = futures.get(i).get();
                    if (bitmap != null) {
                        result.put(order.get(i), bitmap);
                    }
                } catch (ExecutionException e) {
                    // An exception thrown inside a task, such as an IOException from a refused
                    // connection, arrives wrapped here. It is logged with its cause, and the loop
                    // moves on to the next URL.
                    Log.e("ImageUtils", "Error downloading image " + order.get(i), e.getCause());
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets the caller see the interruption. The map
                    // returned then holds only the bitmaps collected before it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            // After an interrupted wait, shutdownNow interrupts the tasks still running. On the
            // normal path every future is already done, so it only frees the threads.
            executor.shutdownNow();
        }
        return result;
    }

    /**
     * Crops the bitmap to a circle: the largest centred circle, on a square transparent bitmap
     * whose side is the shorter side of the source.
     */
    public static Bitmap convertToRoundedBitmap(Bitmap bitmap) {
        // The side is the shorter dimension: a 100x60 source gives a 60x60 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so the source's centre square lands on the output. For 100x60 the
        // shift is (-20, 0), so source columns 20 to 79 are drawn.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        // Anti-aliasing softens the circle's edge. Pixels outside the circle keep the transparent
        // zero that a new ARGB_8888 bitmap starts with.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);
        float radius = size / 2f;
        // Centre and radius are both size/2, so the circle touches all four sides of the square.
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }
}
