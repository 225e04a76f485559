package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.socket.data.DownloadAutoInformFilesList;
import com.cynorio.socket.data.LoadAudioFileData;

/**
 * A batch of audio file records; each is synced as LoadAudioFileHandler syncs a single one, and
 * DownloadHelper then fetches the files left with an empty path.
 */
public class DownloadAutoInformFileHandler extends AbstractPacketHandler<DownloadAutoInformFilesList> {

    /**
     * One instance serves every record of every batch.
     */
    private final LoadAudioFileHandler loadAudioFileHandler;

    public DownloadAutoInformFileHandler(App app) {
        super(app, DownloadAutoInformFilesList.class);
        loadAudioFileHandler = new LoadAudioFileHandler(app);
    }

    @Override
    public void handle(DownloadAutoInformFilesList files) {
        // Records are synced one at a time, in list order; an empty list does nothing.
        for (LoadAudioFileData file : files.list) {
            loadAudioFileHandler.handle(file);
        }
    }
}
