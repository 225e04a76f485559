/*
 * Parses a binary tile header. An entry count is read at offset 4, a 16-byte identifier at offset
 * 8 (also kept as hex), and a total size at offset 24. After these comes a table of 8-byte entries
 * starting at offset 30, from which only each entry's id is read. dataEnd marks where the table
 * ends, so three entries give 30 + 3 * 8 = 54. The count is checked in long arithmetic before
 * allocation. A negative count, or a table longer than the bytes after offset 30, raises
 * IllegalArgumentException.
 */
package ru.yandex;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

public final class TileHeader {
    public int count;
    public String uuid;
    public int totalSize;
    public List entries;
    public byte[] uuidBytes;
    public int dataEnd;

    public TileHeader(byte[] data) {
        this.count = Utils.bytesToInt(data, 4);
        this.uuidBytes = new byte[16];
        System.arraycopy(data, 8, this.uuidBytes, 0, 16);
        this.uuid = HexUtils.toHex(this.uuidBytes);
        this.totalSize = Utils.bytesToInt(data, 24);
        if (this.count < 0 || (long) this.count * 8L > (long) data.length - 30L) {
            throw new IllegalArgumentException("Invalid tile entry count: " + this.count);
        }
        this.entries = new ArrayList(this.count);
        int offset = 30;
        for (int i = 0; i < this.count; i++) {
            TileIndexEntry entry = new TileIndexEntry();
            entry.id = Utils.bytesToInt(data, offset);
            offset += 2;
            // the remaining entry fields are skipped
            offset += 2;
            offset += 4;
            this.entries.add(entry);
        }
        this.dataEnd = 30 + this.count * 8;
    }
}
