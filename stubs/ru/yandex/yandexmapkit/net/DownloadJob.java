/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): one HTTP download; the short
 * names are the library's shortened ones that DownloadWorker uses. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.net;

/**
 * A GET of a URL for a handler, with its answer, its tries and when it is due next.
 */
public class DownloadJob {
    /** DownloadWorker fetches a job while fewer tries than this were made, and reports all but the last. */
    private static final int MAX_TRIES = 4;
    /** Wait before another try, per try made. */
    private static final long RETRY_DELAY = 5000L;

    private final int mType;
    private final String mUrl;
    private final DownloadHandler mHandler;
    private Object mUserData;
    private int mTries;
    private long mDueTime;
    private int mResponseCode;
    private byte[] mData;

    public DownloadJob(int type, String url, DownloadHandler handler) {
        mType = type;
        mUrl = url;
        mHandler = handler;
    }

    public int getType() {
        return mType;
    }

    public void setUserData(Object userData) {
        mUserData = userData;
    }

    public Object getUserData() {
        return mUserData;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public byte[] getData() {
        return mData;
    }

    public int getRetryCount() {
        return mTries;
    }

    /**
     * All jobs have the plain priority (1 would put a job first).
     */
    public int getPriority() {
        return 0;
    }

    /**
     * Starts a try: counts it and forgets the answer of the one before.
     */
    public void h() {
        mTries++;
        mResponseCode = 0;
        mData = null;
    }

    /**
     * Tries made.
     */
    public int c() {
        return mTries;
    }

    /**
     * Wait before the next try, in milliseconds.
     */
    public long d() {
        return RETRY_DELAY * mTries;
    }

    /**
     * When the job is due, in milliseconds since the epoch; 0 for at once.
     */
    public long l() {
        return mDueTime;
    }

    public void b(long dueTime) {
        mDueTime = dueTime;
    }

    public void b(int responseCode) {
        mResponseCode = responseCode;
    }

    public void a(byte[] data) {
        mData = data;
    }

    /**
     * Whether the job has its answer.
     */
    public boolean a() {
        return mData != null;
    }

    /**
     * Whether the job is taken while downloads are stopped: no job is.
     */
    public boolean b() {
        return false;
    }

    /**
     * The type, which tells the worker whether the job checks the network (Integer.MIN_VALUE).
     */
    public int j() {
        return mType;
    }

    public String m() {
        return mUrl;
    }

    /**
     * 1 for a POST; the stand-in's jobs are GETs.
     */
    public int e() {
        return 0;
    }

    /**
     * The body of a POST: none.
     */
    public byte[] n() {
        return null;
    }

    /**
     * Hands the answer of this try to the handler; true when the job is done.
     */
    public boolean g() {
        return mHandler.onFinishDownload(this, mTries >= MAX_TRIES - 1);
    }
}
