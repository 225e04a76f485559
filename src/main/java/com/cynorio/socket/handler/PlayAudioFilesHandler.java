/*
 * Queues a server-chosen sequence of stored audio files for playback. It plays nothing unless
 * every listed file exists locally, and otherwise raises the music stream to full volume before
 * queuing them.
 */
package com.cynorio.socket.handler;

import android.content.Context;
import android.media.AudioManager;

import com.cynorio.App;
import com.cynorio.db.AudioFile;
import com.cynorio.socket.data.PlayAudioFilesData;

import java.util.ArrayList;
import java.util.List;

public class PlayAudioFilesHandler extends AbstractPacketHandler<PlayAudioFilesData> {

    public PlayAudioFilesHandler(App app) {
        super(app, PlayAudioFilesData.class);
    }

    @Override
    public void handle(PlayAudioFilesData data) {
        boolean fileNotFound = false;
        List <AudioFile> audioFiles = new ArrayList<>();

        // The loop keeps checking after a miss, but one unknown id or missing file cancels
        // playback of the whole list.
        for (Integer audioFileId : data.audioFilesIds) {
            AudioFile audioFile = AudioFile.getAudioById(audioFileId);

            if (audioFile == null || !audioFile.getFile(app).exists()) {
                fileNotFound = true;
                continue;
            }

            audioFiles.add(audioFile);
        }

        if (!fileNotFound) {
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // The music stream is set to its maximum with no UI flags, and this handler never
            // restores the previous volume.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

            for (AudioFile audioFile : audioFiles) {
                // Files are queued in the listed order, each with the same repeat and delay
                // values.
                app.getSoundManager().addToPlayAsyncQueue(audioFile.getFile(app).getAbsolutePath(), data.repeat, data.delay);
            }
        }
    }
}
