/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the owner of a download queue.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.net;

/**
 * Makes the jobs of its queues and takes their answers.
 */
public interface DownloadHandler {
    /**
     * The next job of the queue, or null for none.
     */
    DownloadJob onCreateDownloadJob(int queueId);

    void onStartDownload(int queueId);

    /**
     * Takes the answer of a try; true when the job is done. last is set on the last try that is reported.
     */
    boolean onFinishDownload(DownloadJob job, boolean last);
}
