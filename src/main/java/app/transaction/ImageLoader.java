/*
 * Starts image downloads and reuses them per URL. loadImage prefixes the file name with the image
 * type and hands it to the inner ImageCache. The cache keeps one ImageDownloadTask per URL and
 * runs new tasks on the loader's three-thread pool. pickUrlForDensity chooses which URL to request
 * from the screen dpi. Closing the cache deletes the files of finished downloads and shuts the
 * pool down, so it belongs at the end of the loader's use.
 */
package app.transaction;

import app.download.ImageDownloadTask;
import app.log.LogLevel;
import app.log.Logger;
import app.model.ImageUrls;
import app.network.HttpSender;

import android.util.DisplayMetrics;

import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    public final ImageCache cache = new ImageCache();

    public final String cacheDir;
    public final int screenDpi;
    public final HttpSender httpSender;

    public ImageLoader(String cacheDir, int screenDpi, HttpSender httpSender) {
        this.cacheDir = cacheDir;
        this.screenDpi = screenDpi;
        this.httpSender = httpSender;
    }

    public final ImageDownloadTask loadImage(String url, String fileName, ImageType type) {
        if (url != null && fileName != null) {
            // Example: type PS_LOGO and file logo.png give PS_LOGO_logo.png inside cacheDir.
            String localFile = type.name() + "_" + fileName;
            // Tasks are keyed by URL only, so a later call with the same URL returns the first
            // task even if its file name differs.
            return cache.fetch(url, localFile);
        }
        return null;
    }

    // Picks the URL matching the screen density, falling back to lower densities when missing
    public final String pickUrlForDensity(ImageUrls urls) {
        // Example: 240 dpi is above medium (160) but not above high (240), so it takes high, or
        // medium when high is null.
        if (screenDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return urls.medium;
        } else if (screenDpi <= DisplayMetrics.DENSITY_HIGH) {
            return (urls.high != null) ? urls.high : urls.medium;
        } else {
            // Anything above high, such as 480 dpi, tries extraHigh, then high, then medium;
            // medium may itself be null and is returned as is.
            return (urls.extraHigh != null) ? urls.extraHigh
                    : (urls.high != null) ? urls.high
                    : urls.medium;
        }
    }

    public class ImageCache implements Closeable {

        /* URL -> AsyncTask */
        public final Map<String, ImageDownloadTask> entries = new HashMap<>();

        /**
         * Synchronized so two threads asking for the same URL cannot both start a download.
         */
        public synchronized ImageDownloadTask fetch(String url, String fileName) {
            try {
                if (entries.containsKey(url)) {
                    return entries.get(url);
                }
                ImageDownloadTask task = new ImageDownloadTask(cacheDir, fileName, httpSender);
                entries.put(url, task);
                // The task is stored before it runs, so every caller for this URL shares one
                // AsyncTask and can wait on its result with get().
                task.executeOnExecutor(executor, url);
                return task;
            } catch (Exception ex) {
                Logger.log(LogLevel.ERROR, "Error downloading file", ex);
            }
            return null;
        }

        @Override
        public synchronized void close() {
            // Deletes the files of finished downloads, forgets every task, finished or not, and
            // lets the pool's threads end.
            for (Map.Entry<String, ImageDownloadTask> e : entries.entrySet()) {
                try {
                    // Only downloads that already finished yield a path
                    String path = e.getValue().get(0, TimeUnit.SECONDS);
                    new File(path).delete();
                } catch (Exception ex) {
                    // Unfinished or failed downloads are skipped
                }
            }
            entries.clear();
            // Queued downloads still run after shutdown, but the pool accepts no new task.
            executor.shutdown();
        }
    }

    public enum ImageType {
        ISSUER_LOGO,
        PS_LOGO
    }

}
