/*
 * Drives the app's audio file handling through the dispatch packets. Packet 71 loads one file, 77
 * loads a batch, and 72 plays a list of ids. The tests check the downloaded bytes and the
 * MediaPlayer shadows the app creates. Before login, setUp gives every media source a 500 ms
 * duration and records each new player in creation order. The timing checks rely on that order.
 * downloaded() waits for the AudioFile row of an id to get a path. playersOf() picks out the
 * players made for one file.
 */
package com.cynorio.messages;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.cynorio.App;
import com.cynorio.Screens;
import com.cynorio.db.AudioFile;
import com.cynorio.socket.data.DownloadAutoInformFilesList;
import com.cynorio.socket.data.LoadAudioFileData;
import com.cynorio.socket.data.MessageData;
import com.cynorio.socket.data.PlayAudioFilesData;
import com.cynorio.ui.activity.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio files of the dispatch server: one file to load (packet 71), a batch of auto-inform files
 * (77), both fetched from the HTTP stand-in by DownloadHelper, and a request to play them (72).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFilesTest {

    private App app;
    /**
     * CopyOnWriteArrayList lets playersOf and the wait conditions iterate while the create
     * listener adds players.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // MediaInfo(500, 0) sets a 500 ms duration and no preparation delay, so each play ends
        // after 500 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void aLoadedFileIsDownloadedAndPlayedAtFullVolume() throws Exception {
        // A failed download is started again, not stored as done.
        StandIns.http().clearRequests();
        // The first request for this path fails, and the retry after clearFailures gets the file,
        // so only the retry's bytes can end up on disk.
        StandIns.http().failOn("/static/announce.mp3");
        // The hash is the MD5 of the served file, so the retried download matches it.
        StandIns.dispatch().push(71, file(5, "announce.mp3", md5("announce.mp3")));
        assertNotNull(StandIns.http().waitForRequest("/static/announce.mp3", 5000));
        StandIns.http().clearFailures();
        File downloaded = downloaded(5);
        byte[] announce = data("announce.mp3");
        Screens.waitUntil(() -> Arrays.equals(announce, read(downloaded)));

        StandIns.dispatch().push(72, play(5));

        Screens.waitUntil(() -> playersOf(downloaded).size() == 1
                && playersOf(downloaded).get(0).getState() == ShadowMediaPlayer.State.STARTED);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Playing sets the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void autoInformFilesAreDownloadedEachToItsOwnFile() throws Exception {
        DownloadAutoInformFilesList files = new DownloadAutoInformFilesList();
        // Two ids, two entries, each expected in its own file with its own bytes.
        files.list = Arrays.asList(file(7, "announce.mp3", null), file(8, "arrived.mp3", null));
        StandIns.dispatch().push(77, files);

        byte[] announce = data("announce.mp3");
        byte[] arrived = data("arrived.mp3");
        File first = downloaded(7);
        File second = downloaded(8);
        Screens.waitUntil(() -> Arrays.equals(announce, read(first)) && Arrays.equals(arrived, read(second)));
    }

    @Test
    public void aFileWhoseHashChangedIsDownloadedAgain() throws Exception {
        StandIns.dispatch().push(71, file(5, "announce.mp3", null));
        File downloaded = downloaded(5);
        // Overwrites the stored file so its contents no longer match the served file's hash.
        Files.write(downloaded.toPath(), new byte[]{1, 2, 3});

        // The same id comes again, now with the served file's MD5; the wait below passes only once
        // the file has been fetched again over the corrupted copy.
        StandIns.dispatch().push(71, file(5, "announce.mp3", md5("announce.mp3")));

        byte[] served = data("announce.mp3");
        Screens.waitUntil(() -> Arrays.equals(served, read(downloaded)));
    }

    @Test
    public void nothingPlaysWhenOneOfTheFilesIsMissing() throws Exception {
        StandIns.dispatch().push(71, file(5, "announce.mp3", null));
        File downloaded = downloaded(5);

        // Id 6 was never loaded, so this request plays nothing, not even file 5.
        StandIns.dispatch().push(72, play(5, 6));
        StandIns.dispatch().push(72, play(5));

        Screens.waitUntil(() -> !playersOf(downloaded).isEmpty()
                && playersOf(downloaded).get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // Long enough for a second file of the queue to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 seconds the 500 ms play has ended, and the single player proves the first
        // request queued no play of file 5.
        assertEquals(ShadowMediaPlayer.State.END, playersOf(downloaded).get(0).getState());
        assertEquals(1, playersOf(downloaded).size());
    }

    @Test
    public void filesPlayInPacketOrderEachItsRepeatCount() throws Exception {
        DownloadAutoInformFilesList files = new DownloadAutoInformFilesList();
        // Ids 7 and 9 come from the same served file but are stored as separate files.
        files.list = Arrays.asList(file(7, "announce.mp3", null), file(8, "arrived.mp3", null), file(9, "announce.mp3", null));
        StandIns.dispatch().push(77, files);
        File first = downloaded(7);
        File second = downloaded(8);
        File third = downloaded(9);
        PlayAudioFilesData play = play(7, 8, 9);
        play.repeat = 2;
        StandIns.dispatch().push(72, play);

        Screens.waitUntil(() -> !playersOf(first).isEmpty()
                && playersOf(first).get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The chat's sound for a message meanwhile leaves the queue alone.
        Robolectric.buildActivity(ChatActivity.class).setup();
        int sounds = players.size();
        MessageData message = new MessageData();
        message.text = "Come to the office";
        StandIns.dispatch().push(20, message);
        Screens.waitUntil(() -> players.size() > sounds && players.get(sounds).getState() == ShadowMediaPlayer.State.STARTED);
        // Each play lasts 500 ms: the second file follows the first one's two plays, then repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        assertTrue(playersOf(third).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.STARTED, playersOf(second).get(0).getState());
    }

    @Test
    public void theChatsSoundStartsAtOnceWhileTheQueueWaitsItsDelay() throws Exception {
        StandIns.dispatch().push(71, file(5, "announce.mp3", null));
        File downloaded = downloaded(5);
        PlayAudioFilesData play = play(5);
        // With a delay the queue's player is created and prepared, but it is not started before
        // the chat's sound.
        play.delay = 2;
        StandIns.dispatch().push(72, play);
        Screens.waitUntil(() -> playersOf(downloaded).size() == 1);

        Robolectric.buildActivity(ChatActivity.class).setup();
        MessageData message = new MessageData();
        message.text = "Come to the office";
        StandIns.dispatch().push(20, message);
        Screens.waitUntil(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.PREPARED, playersOf(downloaded).get(0).getState());
    }

    /** The players the app made for a file. */
    private List<ShadowMediaPlayer> playersOf(File file) {
        List<ShadowMediaPlayer> found = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // ShadowMediaPlayer stores a path source as DataSource.toDataSource(path), so the same
            // conversion gives an equal key.
            if (DataSource.toDataSource(file.getAbsolutePath()).equals(player.getDataSource())) {
                found.add(player);
            }
        }
        return found;
    }

    private static LoadAudioFileData file(int id, String name, String hash) {
        LoadAudioFileData file = new LoadAudioFileData();
        file.id = id;
        file.source = StandIns.http().baseUrl() + "/static/" + name;
        file.fileHash = hash;
        return file;
    }

    private static PlayAudioFilesData play(Integer... ids) {
        PlayAudioFilesData play = new PlayAudioFilesData();
        play.audioFilesIds = Arrays.asList(ids);
        // Each file plays once unless a test raises repeat.
        play.repeat = 1;
        return play;
    }

    /** Waits until DownloadHelper has stored the file of the id and returns it. */
    private File downloaded(int id) throws Exception {
        // The AudioFile row can exist before its path is set, so an empty path also keeps the wait
        // going.
        Screens.waitUntil(() -> AudioFile.getAudioById(id) != null && !AudioFile.getAudioById(id).path.isEmpty());
        File file = new File(AudioFile.getAudioById(id).path);
        assertTrue(file.exists());
        return file;
    }

    private static byte[] data(String name) throws Exception {
        // These are the expected bytes of a served file; the tests compare them with what the app
        // stored.
        return Files.readAllBytes(Paths.get("stubs/standin/data", name));
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // An unreadable or absent file gives null, which makes Arrays.equals false, so the
            // waits simply keep polling.
            return null;
        }
    }

    private static String md5(String name) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data(name));
        // Signum 1 keeps the digest positive, and %032x restores the leading zeros that BigInteger
        // drops, always giving 32 hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
