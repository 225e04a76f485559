package com.cynorio.socket.data;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;
import org.msgpack.annotation.Optional;

/**
 * Instruction to fetch an audio file; fileHash may be missing, so callers must cope with null.
 */
@Message
public class LoadAudioFileData {
    @Index(0)
    public int id; //ID аудиофайла

    @Index(1)
    public String source; //абсолютный путь(URL) до аудиофайла, файл должен быть в формате mp3

    @Index(2)
    @Optional
    public String fileHash; //md5 хэш файла
}
