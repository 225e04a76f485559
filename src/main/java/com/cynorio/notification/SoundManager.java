/*
 * Plays app sounds along three paths: one-shot asset clips that release their own player, a FIFO
 * of URL media played one player at a time with repeats and a pause between plays, and ringtone
 * URIs that wait behind the playing ringtone, with an optional looping vibration. The URL queue
 * runs on callbacks: runToPlayAsyncQueue prepares a player, onPrepared starts it after delay
 * seconds, and onCompletion either replays it or releases it and pulls the next URL. Ringtones
 * chain through stop(), which halts the current ringtone and vibration and then plays the oldest
 * queued URI. The timed variants schedule stop() on a Timer.
 */
package com.cynorio.notification;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.cynorio.App;
import com.cynorio.utils.TimeUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SoundManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private final Context mContext;
    /**
     * May be null; vibrate() and stop() check it before use.
     */
    private final Vibrator mVibrator;
    private final App app;
    /**
     * Ringtone URIs requested while a ringtone is still playing; stop() takes the oldest one
     * (pollFirst) and plays it next.
     */
    private final LinkedList<Uri> plaingQueue = new LinkedList<>();
    /**
     * Current ringtone; each initRingtone replaces it, and play() treats it as busy only while
     * isPlaying() is true.
     */
    private Ringtone mRingtone;

    /**
     * Count of plays of the current async media; each file of the queue starts it at 1.
     */
    private int currentPlay = 1;
    /**
     * Total plays per queued URL. It and delay are shared by every queued item, so the values of
     * the latest addToPlayAsyncQueue call also govern the item already playing.
     */
    private int maxRepeat = 0;
    /**
     * Seconds waited after preparation and between repeats.
     */
    private int delay = 0;
    /**
     * Set when a URL is taken from the queue and cleared only when its player is released, so
     * runToPlayAsyncQueue starts nothing while a player is active.
     */
    private boolean playAsyncIsRunning;
    private final LinkedList<String> playAsyncQueue = new LinkedList<>();

    public SoundManager(Context context) {
        mContext = context;
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        app = (App)context.getApplicationContext();
    }

    public void playParkingMovingSound() {
        playFile("audio/KeypressStandard.ogg", 0.5f);
    }

    /**
     * Each call opens its own MediaPlayer on the asset's byte range, so clips can overlap. An
     * asset that can't be opened is logged and skipped. volume applies to both channels.
     */
    private void playFile(String filePath, float volume) {
        try {
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(filePath);
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            mp.setVolume(volume, volume);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a player is already running, the URL waits until onCompletion releases it.
     */
    public void addToPlayAsyncQueue(String url, int maxTimes, int delay) {
        playAsyncQueue.add(url);
        this.maxRepeat = maxTimes;
        this.delay = delay;
        runToPlayAsyncQueue();
    }

    /**
     * Only one async player runs at a time; the next one starts from onCompletion. The oldest URL
     * is taken first (FIFO).
     */
    private void runToPlayAsyncQueue() {
        MediaPlayer mp = null;
        try {
            if (playAsyncQueue.size() > 0 && !playAsyncIsRunning) {
                String f = playAsyncQueue.pollFirst();
                playAsyncIsRunning = true;
                currentPlay = 1;
                mp = new MediaPlayer();
                // If this throws, the URL has already been polled, so the catch drops it, releases
                // the player and recurses to the next URL until one starts or the queue is empty.
                mp.setDataSource(f);
                // Audio attributes exist from API 21; older versions play on the player's default
                // stream.
                if (Build.VERSION.SDK_INT >= 21) {
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                }
                mp.setVolume(0.9f, 0.9f);
                mp.setOnCompletionListener(this);
                mp.setOnPreparedListener(this);
                mp.prepareAsync();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mp != null) {
                mp.release();
            }
            playAsyncIsRunning = false;
            runToPlayAsyncQueue();
        }
    }

    public void playIcqSound() {
        playFile("audio/icq.mp3", 1f);
    }

    public void playFirstOnParking() {
        playFile("audio/car_horn.mp3", 1f);
    }

    public void playPersonalOrderSound() {
        play(app.getPreferences().getPersonalOrderSoundUri());
    }

    /**
     * Locks the same monitor as stop(), so the busy check and the queueing never run alongside
     * stop()'s stop-and-poll.
     */
    private void play(Uri uri) {
        synchronized (this) {
            if (mRingtone != null && mRingtone.isPlaying()) {
                plaingQueue.add(uri);
            } else {
                // getRingtone returns null for a URI it can't load, which the next check
                // tolerates; vibration still starts in that case.
                initRingtone(uri);
                if (mRingtone != null && !mRingtone.isPlaying()) {
                    mRingtone.play();
                }
                if (app.getPreferences().isVibrate()) {
                    vibrate();
                }
            }
        }
    }

    private void initRingtone(Uri uri) {
        mRingtone = RingtoneManager.getRingtone(mContext, uri);
    }

    private void vibrate() {
        synchronized (this) {
            long[] pattern = getVibratorPattern();
            if (mVibrator != null) {
                // Repeat index 0 loops the whole pattern until stop() cancels the vibrator.
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    public void playBroadcastSound() {
        Uri liveNowSondUri = app.getPreferences().getLiveNowSoundUri();
        // A URI with an empty path plays nothing and schedules no stop.
        if (TextUtils.isEmpty(liveNowSondUri.getPath())) {
            return;
        }
        play(liveNowSondUri);

        // One second later stop() halts whichever ringtone is current then and starts the next
        // queued URI, if any.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, TimeUtils.secondsToMilliseconds(1));
    }

    /**
     * Runs on Timer threads as well as on callers' threads; the nested play() re-enters the same
     * lock. Each call plays only one queued URI, so a queue of three needs three stops to drain.
     */
    public synchronized void stop() {
        if(mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        Uri poll = plaingQueue.pollFirst();
        if(poll != null){
            play(poll);
        }
    }

    /**
     * timeout is in seconds; each call creates a fresh Timer.
     */
    public void playNotificationSound(int timeout) {
        playNotificationSound();

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, TimeUtils.secondsToMilliseconds(timeout));
    }

    public void playNotificationSound() {
        Uri uri = app.getPreferences().getOrderChangeSoundUri();
        if (uri != null) {
            play(uri);
        } else {
            // Falls back to the system default alarm sound when no order-change sound is set.
            play(Settings.System.DEFAULT_ALARM_ALERT_URI);
        }
    }

    /**
     * Completion of the queue's players; the asset players of playFile only release themselves.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // With maxRepeat 3 the plays ending at currentPlay 1 and 2 each rewind and restart after
        // delay seconds; at 3 the player is released, so the media plays three times. maxRepeat 0
        // or 1 plays it once.
        if (currentPlay < maxRepeat) {
            currentPlay++;
            mp.seekTo(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mp.start();
                }
            }, TimeUtils.secondsToMilliseconds(delay));
        } else {
            mp.release();
            // Clearing the flag before the call lets runToPlayAsyncQueue start the next URL.
            playAsyncIsRunning = false;
            runToPlayAsyncQueue();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // The queue's players begin delay seconds after preparation; playFile's start at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mp.start();
            }
        }, TimeUtils.secondsToMilliseconds(delay));
    }

    /**
     * Android reads the array as alternating off and on milliseconds, starting with an off period:
     * 0 ms wait, three 200 ms pulses, three 500 ms pulses and three 200 ms pulses, separated by
     * 200 or 500 ms gaps, then 1000 ms off before the loop repeats.
     */
    private long[] getVibratorPattern() {
        long DURATION_SMALL = 200;
        long INTERVAL = 1000;
        long BIG = 500;
        long SMALL = 200;

        return new long[]{
                0,
                SMALL,
                DURATION_SMALL,
                SMALL,
                DURATION_SMALL,
                SMALL,
                BIG,
                BIG,
                DURATION_SMALL,
                BIG,
                DURATION_SMALL,
                BIG,
                BIG,
                DURATION_SMALL,
                DURATION_SMALL,
                DURATION_SMALL,
                DURATION_SMALL,
                DURATION_SMALL,
                INTERVAL
        };
    }
}
