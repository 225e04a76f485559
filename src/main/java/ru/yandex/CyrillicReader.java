/*
 * Presents a byte stream as a Reader that turns each byte into exactly one char. Bytes up to 0x80
 * pass through unchanged, bytes from 0xC0 up are shifted by a fixed offset, and a fixed list of
 * other high bytes maps to specific code points. Bytes are first read into an internal buffer that
 * is always at least as large as the request, so each read returns as many chars as bytes
 * obtained.
 */
package ru.yandex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Reader для конвертации win-1251 -> unicode
 */
public final class CyrillicReader extends Reader {
    private final InputStream is;
    private byte[] buffer;

    public CyrillicReader(InputStream is) {
        this.is = is;
        this.buffer = new byte[8192];
    }
    
    @Override
    public void close() throws IOException {
        this.is.close();
    }

    /**
     * Отдает данные в char[]
     */
    @Override
    public int read(char[] b, int o, int l) throws IOException {
        // A request longer than the buffer replaces it with one of l + 1 bytes, so the read below
        // can always ask for the full l bytes.
        if(l > this.buffer.length) buffer = new byte[l + 1];

        /*
         * Заполнить buffer из стрима
         */
        int io = Utils.readBytes(is, this.buffer, 0, Math.min(l, this.buffer.length));
        // A count of zero or less from Utils.readBytes is returned as is, and b is left untouched.
        if(io > 0) {
            byte[] src_buf = this.buffer;
            for (int i = 0; i < io; i++) {
                int cv = src_buf[i] & 0xFF;
                if (cv > 0x80) {
                    // 0xC0-0xFF (А-я) сдвигаются в U+0410-U+044F
                    if(cv > 0xBF) {
                        // For example, 0xC0 + 0x350 = 0x410 and 0xFF + 0x350 = 0x44F.
                        cv = cv + 0x350;
                    }
                    else {
                        // Values from 0x81 to 0xBF that are not listed here keep their byte value
                        // as the char.
                        switch (cv) {
                            case 0xB2:
                                cv = 0x406;
                                break;
                            case 0xB3:
                                cv = 0x456;
                                break;
                            case 0xAF:
                                cv = 0xCF;
                                break;
                            case 0xBF:
                                cv = 0xEF;
                                break;
                            case 0xAA:
                                cv = 0x404;
                                break;
                            case 0xBA:
                                cv = 0x454;
                                break;
                            case 0xA8:
                                cv = 0x401;
                                break;
                            case 0xB8:
                                cv = 0x451;
                                break;
                            case 0xB9:
                                cv = 0x2116;
                                break;
                            case 0xB4:
                                cv = 0x491;
                                break;
                        }
                    }
                }
                b[o++] = (char) cv;
            }
        }
        return io;
    }
}
