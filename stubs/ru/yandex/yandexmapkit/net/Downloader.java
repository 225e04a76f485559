/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the map's downloads; the short
 * names are the library's shortened ones that the map internals use. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.zip.CRC32;

import ru.yandex.ConfigXmlHandler;
import ru.yandex.DownloadWorker;
import ru.yandex.HexUtils;

/**
 * Runs the jobs of download handlers on a DownloadWorker. The map servers and their addresses come with the startup
 * configuration; the stand-in loads none (config stays null), so it has no server addresses and starts no download.
 */
public class Downloader {
    /** Multipart boundary; DownloadWorker and TileDownloader name it in the Content-Type. */
    private static final String BOUNDARY = "edge_here";

    /** The startup configuration; null until one is loaded. */
    public static ConfigXmlHandler config;
    private static byte[] sUuid;

    private final String mApiKey;
    private final DownloadWorker mWorker;

    public Downloader(String apiKey) {
        mApiKey = apiKey;
        mWorker = new DownloadWorker(this);
    }

    /**
     * Base URL of a map server by its id: none known.
     */
    public static String getServer(int id) {
        return "";
    }

    /**
     * Base URL of the tile server: none known.
     */
    public static String c() {
        return "";
    }

    /**
     * What the downloads wait for before they start: the startup configuration.
     */
    public static Object d() {
        return config;
    }

    /**
     * State of the downloads: 2 once the startup configuration is loaded, else 0.
     */
    public static int e() {
        return config != null ? 2 : 0;
    }

    /**
     * The id of this install, made once per process: 16 random bytes.
     */
    public static synchronized byte[] getUUIDBytes() {
        if (sUuid == null) {
            final UUID uuid = UUID.randomUUID();
            sUuid = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array();
        }
        return sUuid;
    }

    public static String getUUID() {
        return HexUtils.toHex(getUUIDBytes());
    }

    /**
     * Id of a request: the CRC-32 of its data followed by the install id.
     */
    public static long computePacketId(byte[] data, byte[] uuid) {
        final CRC32 crc = new CRC32();
        crc.update(data);
        crc.update(uuid);
        return crc.getValue();
    }

    /**
     * Same as computePacketId.
     */
    public static long a(byte[] data, byte[] uuid) {
        return computePacketId(data, uuid);
    }

    /**
     * A multipart/form-data body: one part a name, with its content type and value.
     */
    public static byte[] a(String[] names, String[] types, byte[][] values) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < names.length; i++) {
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + names[i]
                        + "\"\r\nContent-Type: " + types[i] + "\r\n\r\n").getBytes("UTF-8"));
                if (values[i] != null) {
                    body.write(values[i]);
                }
                body.write("\r\n".getBytes("UTF-8"));
            }
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            return null;
        }
        return body.toByteArray();
    }

    /**
     * The API key of the map.
     */
    public String g() {
        return mApiKey;
    }

    /**
     * Queues the next job of the handler's queue; without a startup configuration there is no server to ask,
     * so nothing is queued.
     */
    public void downloadProccess(DownloadHandler handler, int queueId) {
        if (config == null) {
            return;
        }
        final DownloadJob job = handler.onCreateDownloadJob(queueId);
        if (job != null) {
            handler.onStartDownload(queueId);
            mWorker.enqueue(job);
        }
    }
}
