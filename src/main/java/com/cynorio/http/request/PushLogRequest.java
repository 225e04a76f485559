/*
 * Uploads a log file with OkHttp as a multipart form to a fixed URL taken from string resources,
 * and reports success or failure through an optional listener. The constructor captures the file,
 * the company id and a description built from the login and the current time. execute builds the
 * request and enqueues it, so the call returns at once. The outcome arrives later on an OkHttp
 * thread, not the main thread.
 */
package com.cynorio.http.request;

import android.util.Log;

import com.cynorio.App;
import com.cynorio.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PushLogRequest {
    private final String TAG = "PushLogRequest";

    private final File logFile;
    private final String URL;
    private final String description;
    private final int companyId;

    /**
     * Set before execute to receive the result; if left null, nothing is notified.
     */
    public UploadResponseListener listener = null;

    public PushLogRequest(App app, File logFile) {
        this.logFile = logFile;
        URL = app.getString(R.string.push_log_url);
        Date currentTime = Calendar.getInstance().getTime();
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        // Formatted with the device locale, so the digits follow that locale.
        String currentDate = new SimpleDateFormat(dateTimeFormat, Locale.getDefault()).format(currentTime);
        description = String.format(app.getString(R.string.push_log_description),
                app.getPreferences().getLogin(),
                currentDate);
        // 0 is sent when preferences hold no company.
        companyId = app.getPreferences().getCompany() != null ? app.getPreferences().getCompany().id : 0;
    }

    private Request createRequest() {
        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file",
                        logFile.getName(),
                        RequestBody.create(MediaType.parse("text/plain"), logFile))
                .addFormDataPart("company_id", String.valueOf(companyId))
                .addFormDataPart("description", description)
                .addFormDataPart("log_type", "1")
                .build();
        return new Request.Builder().url(URL).post(multipartBody).build();
    }

    public void execute() {
        OkHttpClient client = new OkHttpClient();
        // A new client is made for each call; enqueue runs the call on OkHttp's dispatcher and
        // invokes exactly one of the two callbacks.
        client.newCall(createRequest()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "File was not uploaded because of: " + e.getMessage());
                if (listener != null) {
                    listener.onResponse(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP status lands here; only a 2xx code reports true to the listener.
                if (response.isSuccessful()) {
                    Log.d(TAG, "File was uploaded successfully");
                }
                if (listener != null) {
                    listener.onResponse(response.isSuccessful());
                }
                // Closing releases the connection; the body is never read.
                response.close();
            }
        });
    }

    public interface UploadResponseListener {
        void onResponse(boolean responseResult);
    }
}
