/*
 * Reconciles a server record of an audio file with the local AudioFile table. An unknown id is
 * inserted with an empty path. For a known id, at most one of three ordered checks (changed
 * source, missing local file, differing MD5 hash) clears the stored path.
 */
package com.cynorio.socket.handler;

import android.text.TextUtils;

import com.activeandroid.query.Update;
import com.cynorio.App;
import com.cynorio.db.AudioFile;
import com.cynorio.socket.data.LoadAudioFileData;

public class LoadAudioFileHandler extends AbstractPacketHandler<LoadAudioFileData> {

    private static final String TAG = "LoadAudioFileHandler";

    public LoadAudioFileHandler(App app) {
        super(app, LoadAudioFileData.class);
    }

    @Override
    public void handle(LoadAudioFileData loadAudioFileData) {
        AudioFile audio = AudioFile.getAudioById(loadAudioFileData.id);
        if (audio != null) {
            // Only a non-empty source that differs from the stored one is written, together with
            // an empty path; an empty source from the server never overwrites the stored one.
            if (!TextUtils.isEmpty(loadAudioFileData.source) && !loadAudioFileData.source.equals(audio.source)) {
                new Update(AudioFile.class).set("AudioFileSource = ?", loadAudioFileData.source)
                        .where("AudioFileId = " + String.valueOf(loadAudioFileData.id))
                        .execute();
                new Update(AudioFile.class).set("AudioFilePath = ''")
                        .where("AudioFileId = " + String.valueOf(loadAudioFileData.id))
                        .execute();
            }
            else if (!audio.getFile(app).exists()) {
                // Reached only when the source is unchanged or empty: a local file that no longer
                // exists gets its path cleared.
                new Update(AudioFile.class).set("AudioFilePath = ''")
                        .where("AudioFileId = " + String.valueOf(loadAudioFileData.id))
                        .execute();
            }
            else if (!TextUtils.isEmpty(loadAudioFileData.fileHash) && !loadAudioFileData.fileHash.equals(audio.getFileMd5Hash(app))) {
                // The hash is compared only when the file exists and the server sent a hash; a
                // match leaves the row untouched.
                new Update(AudioFile.class).set("AudioFilePath = ''")
                        .where("AudioFileId = " + String.valueOf(loadAudioFileData.id))
                        .execute();
            }
        }
        else {
            // A new row takes the server's source as given, even if empty, and an empty path.
            new AudioFile(loadAudioFileData.id, loadAudioFileData.source, "").save();
        }
    }
}
