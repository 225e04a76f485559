package com.cynorio.utils;

import android.content.Context;
import android.util.Log;

import com.cynorio.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every event posted on the app's event bus to the log, so the log shows what the socket
 * handlers and screens told each other. Created once by App. The same lines, with their time, go
 * to the log file that the driver can send to the company from the settings (PushLogRequest).
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    private static final String LOG_FILE = "events.log";

    /**
     * Above this size the file starts over, so it stays small enough to send.
     */
    private static final long MAX_LOG_SIZE = 512 * 1024;

    private final File logFile;
    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside the synchronized write.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private EventLogger(File logFile) {
        this.logFile = logFile;
    }

    public static EventLogger create(App app) {
        EventLogger eventLogger = new EventLogger(getLogFile(app));
        app.getEventBus().register(eventLogger);
        return eventLogger;
    }

    /**
     * The log file, in the app's private files.
     */
    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE);
    }

    /**
     * Receives every event: the bus hands each event to the subscribers of its supertypes too.
     */
    public void onEvent(Object event) {
        // The line relies on the event's toString; without an override it shows only the class and
        // a hash.
        String line = event.getClass().getName() + ": " + event;
        Log.d(TAG, line);
        write(line);
    }

    /**
     * Events come from the socket thread and the main thread, so the writes take turns.
     */
    private synchronized void write(String line) {
        // The append flag enforces the size limit. Below 512 KiB (524288 bytes) the line is
        // appended; otherwise the file is truncated and starts with this line. A missing file has
        // length 0 and is created. The check comes before the write, so the file can pass the
        // limit by one line.
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(logFile, logFile.length() < MAX_LOG_SIZE), "UTF-8")) {
            // The time is when the line is written, not when the event was posted.
            out.write(timeFormat.format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Not written to " + logFile, e);
        }
    }
}
