/*
 * MessagePack wrapper holding one list of LoadAudioFileData at index 0.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class DownloadAutoInformFilesList {
    @Index(0)
    public List<LoadAudioFileData> list;
}
