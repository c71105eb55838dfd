/*
 * Downloads one image in the background. doInBackground takes the URL as its first argument and
 * fetches it with the OkHttp client held by the HttpSender. A successful body is streamed into
 * directory/fileName and that file's path is returned; a failed response or any exception yields
 * null.
 */
package app.download;

import android.os.AsyncTask;

import java.io.File;

import app.log.LogLevel;
import app.log.Logger;
import app.network.HttpSender;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class ImageDownloadTask extends AsyncTask<String, Void, String> {

    public final String directory;
    public final String fileName;
    public final HttpSender httpSender;

    public ImageDownloadTask(String directory, String fileName, HttpSender httpSender) {
        this.directory = directory;
        this.fileName = fileName;
        this.httpSender = httpSender;
    }

    @Override
    protected String doInBackground(String... args) {
        String result = null;
        try (Response response = httpSender.client.newCall(new Request.Builder().url(args[0]).build()).execute()) {
            // A non-2xx status or a missing body writes no file and leaves result null.
            if (response.isSuccessful() && response.body() != null) {
                File destFile = new File(directory, fileName);
                try (BufferedSink out = Okio.buffer(Okio.sink(destFile))) {
                    out.writeAll(response.body().source());
                }
                // The path is set only after the sink has closed, so a returned path means the
                // whole body was written.
                result = destFile.getPath();
            }
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "Error downloading image", ex);
            result = null;
        }
        return result;
    }
}
