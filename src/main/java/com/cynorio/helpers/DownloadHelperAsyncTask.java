/*
 * Downloads one URL into a given file on a background thread and then tells the callback whether
 * it worked. doInBackground copies the stream to the file and returns the file's absolute path, or
 * null if any exception occurs. onPostExecute turns that into a Boolean for the callback.
 */
package com.cynorio.helpers;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class DownloadHelperAsyncTask extends AsyncTask<String, String, String> {
    private AsyncTaskResponse onDownloadCompleted;
    private File file;

    DownloadHelperAsyncTask(AsyncTaskResponse onDownloadCompleted, File file) {
        this.onDownloadCompleted = onDownloadCompleted;
        this.file = file;
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        try {
            // Only the first argument passed to execute is used.
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            // Reads through an 8192-byte buffer.
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(this.file);

            byte data[] = new byte[1024];

            // read returns -1 at end of stream; only the count bytes actually read each pass are
            // written.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }
        // Null tells onPostExecute that the download failed.
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {
        // Called after a failed download too; the callback is told whether the file was written.
        onDownloadCompleted.processFinish(file_url != null);
    }
}
