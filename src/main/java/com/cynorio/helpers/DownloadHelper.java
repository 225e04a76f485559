/*
 * Polls the local database every three seconds for audio records whose path is empty and starts a
 * background download for each one not already running. The callback writes the local path to the
 * record when a download succeeds. The shared list of in-flight ids is locked by both the timer
 * thread and the completion callback, so no id is downloaded twice at once.
 */
package com.cynorio.helpers;

import android.util.Log;

import com.activeandroid.query.Update;
import com.cynorio.App;
import com.cynorio.db.AudioFile;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadHelper {

    private App app;
    /**
     * Ids of audio files whose download is in progress; added in runNewTasks and removed by the
     * completion callback, always under a lock on this list.
     */
    private LinkedList<Integer> runnedTaskId = new LinkedList<Integer>();
    private final String TAG;

    public DownloadHelper(App app) {
        this.app = app;
        this.TAG = this.getClass().getSimpleName();
    }

    public void run() {
        // Each call creates its own Timer thread, so calling run twice polls twice as often.
        Timer timer = new Timer();
        // First tick runs immediately (delay 0), then every 3000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Catching here keeps the timer alive, because an exception escaping a TimerTask
                // cancels the whole Timer.
                try {
                    runNewTasks();
                } catch (Exception e) {
                    Log.e(TAG, "DownloadHelper - Timer", e);
                }
            }
        }, 0, 3 * 1000);
    }

    private void runNewTasks() {
        final List<AudioFile> audioFileList = AudioFile.getAudioWithEmptyPath();
        for (final AudioFile audioFile : audioFileList) {
            boolean isNew;
            // Checking and claiming the id in one locked block stops two ticks from both starting
            // the same file.
            synchronized (runnedTaskId) {
                isNew = !runnedTaskId.contains(audioFile.id);
                if (isNew) {
                    runnedTaskId.push(audioFile.id);
                }
            }
            if (isNew) {
                // Runs after the download ends; the path is stored only when the file was written,
                // so a failed download is started again on a later tick.
                AsyncTaskResponse onFinish = new AsyncTaskResponse() {
                    @Override
                    public void processFinish(Object o) {
                        if ((Boolean) o) {
                            new Update(AudioFile.class)
                                    .set("AudioFilePath = ?", audioFile.getFile(app).getAbsolutePath())
                                    .where("AudioFileId = " + String.valueOf(audioFile.id))
                                    .execute();
                        }
                        synchronized (runnedTaskId) {
                            // indexOf yields an int, so this calls remove(int index) and drops the
                            // entry by position rather than by value.
                            runnedTaskId.remove(runnedTaskId.indexOf(audioFile.id));
                        }
                    }
                };
                DownloadHelperAsyncTask dmt = new DownloadHelperAsyncTask(onFinish, audioFile.getFile(app));
                // The record's source string is the download address; the target file comes from
                // getFile(app).
                dmt.execute(audioFile.source);
            }
        }

    }
}
