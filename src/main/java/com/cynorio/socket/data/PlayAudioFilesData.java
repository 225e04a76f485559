/*
 * Carries a list of audio file ids together with repeat and delay values as a MessagePack message
 * whose three fields are all required.
 */
package com.cynorio.socket.data;

import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class PlayAudioFilesData {
    @Index(0)
    public List<Integer> audioFilesIds;

    @Index(1)
    public int repeat;

    @Index(2)
    public int delay;
}
