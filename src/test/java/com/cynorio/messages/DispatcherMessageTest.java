/*
 * Drives the app through dispatcher messages under Robolectric: each test logs in as driver 101,
 * pushes packet 20 with push, then checks what the app shows, sounds and sends back. setUp
 * installs a media-info provider and a create listener so every MediaPlayer the app builds is
 * recorded in players, which hasPlayed later scans. opened waits for the app to start an activity
 * and builds that activity from the started intent, because Robolectric does not launch it by
 * itself. setUp also clears the packets the dispatch side has received, so a test's waitFor sees
 * only what that test caused.
 */
package com.cynorio.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.ChatMessage;
import com.cynorio.socket.data.MessageData;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.activity.InboundMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A message from the dispatcher (packet 20): it pops up with a sound and a notification unless the
 * chat is in front, and the driver's reply reaches the dispatch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherMessageTest {

    /**
     * States a player can be in once start has been called; a 500 ms clip can already be in
     * PLAYBACK_COMPLETED or END when hasPlayed looks, so STARTED alone would miss it.
     */
    private static final EnumSet<ShadowMediaPlayer.State> PLAYED = EnumSet.of(ShadowMediaPlayer.State.STARTED,
            ShadowMediaPlayer.State.PLAYBACK_COMPLETED, ShadowMediaPlayer.State.END);

    private App app;
    /**
     * Written by the create listener and read by hasPlayed inside waitUntil; the copy-on-write
     * list lets the loop iterate while players are still being added.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Gives every data source a 500 ms duration and no preparation delay, so any sound the app
        // sets can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Screens.logIn("101", "1111");
        app = (App) RuntimeEnvironment.getApplication();
        StandIns.dispatch().clearReceived();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void aMessagePopsUpWithAnAlertAndTheReplyReachesTheServer() throws Exception {
        // One push with id 99 must produce the popup, the notification and the vibration together.
        push(99, "Come to the office");
        InboundMessageActivity popup = opened(InboundMessageActivity.class);
        assertTrue(Screens.visibleText(popup).contains("Come to the office"));
        // The first notification is taken as this message's, since only one message has been
        // pushed.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Message from the dispatcher", shadowOf(notification).getContentTitle());
        assertEquals("Come to the office", shadowOf(notification).getContentText());
        assertTrue(vibrator().isVibrating());

        popup.findViewById(R.id.message_button_reply).performClick();
        // The reply button opens its input dialog asynchronously, so the test waits before reading
        // the latest dialog.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = input.findViewById(R.id.dialog_EditText_input);
        // The reply box must not be prefilled with the incoming text.
        assertEquals("", text.getText().toString());
        text.setText("Coming in 10 minutes");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The reply goes out as packet 20 whose value is a JSON array of 0 and the typed text;
        // waitFor gives it up to 5000 ms.
        assertEquals("[0,\"Coming in 10 minutes\"]", StandIns.dispatch().waitFor(20, 5000).value().toString());
        // Sending the reply finishes the popup, removes the notification and cancels the
        // vibration.
        Screens.waitUntil(popup::isFinishing);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(vibrator().isCancelled());
    }

    @Test
    public void eachMessagesNotificationOpensItsOwnMessage() throws Exception {
        push(98, "Come to the office");
        push(99, "Take the airport queue");
        // Two different ids must give two notifications, not one that replaces the other.
        Screens.waitUntil(() -> shadowOf(notifications()).size() == 2);
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // getSavedIntent is the intent the notification's PendingIntent would start; its
            // MESSAGE_EXTRA must equal that notification's own text, so tapping either one opens
            // the right message.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(shadowOf(notification).getContentText(), opens.getStringExtra(InboundMessageActivity.MESSAGE_EXTRA));
        }
    }

    @Test
    public void withTheChatInFrontAMessageIsOnlyListedWithAShortSound() throws Exception {
        // Asset sounds are told apart by their place in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // The chat screen is created and resumed before the push, which puts the chat in front.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        push(99, "Come to the office");
        DataSource icq = DataSource.toDataSource("asset at " + app.getAssets().openFd("audio/icq.mp3").getStartOffset());
        Screens.waitUntil(() -> hasPlayed(icq));

        ListView list = chat.findViewById(android.R.id.list);
        // One row in the chat list means the message was stored and listed instead of popping up.
        Screens.waitUntil(() -> list.getCount() == 1);
        assertTrue(Screens.visibleText(chat).contains("Come to the office"));
        // No activity started, no notification and no vibration: the short sound is the only
        // alert.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertFalse(vibrator().isVibrating());
    }

    @Test
    public void anEmptyTextIsDroppedAndAKnownIdShowsItsStoredText() throws Exception {
        // Id 0 with an empty text is pushed first; it must leave neither a popup nor a chat row.
        push(0, "");
        // The popup shows a different text from the one sent, so for id 3 the app uses its stored
        // text rather than the server's.
        push(3, "text the server sent");
        InboundMessageActivity popup = opened(InboundMessageActivity.class);

        assertTrue(Screens.visibleText(popup).contains("Please call me"));
        List<ChatMessage> chat = ChatMessage.getQuery().execute();
        // Only one chat row exists, so the empty push added nothing.
        assertEquals(1, chat.size());
        assertEquals("Please call me", chat.get(0).text);
        // isFinishing is checked with no wait, so OK finishes the popup during the click.
        popup.findViewById(R.id.message_button_ok).performClick();
        assertTrue(popup.isFinishing());
        assertFalse(vibrator().isVibrating());
    }

    /** Whether a player of the sound has started, whether or not it has ended since. */
    private boolean hasPlayed(DataSource sound) {
        // Matches both the data source key and a state in PLAYED; with no such player yet it
        // returns false, which keeps waitUntil polling.
        for (ShadowMediaPlayer player : players) {
            if (sound.equals(player.getDataSource()) && PLAYED.contains(player.getState())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets only the id and text on a new MessageData and pushes it as packet 20 from the dispatch
     * side.
     */
    private static void push(int id, String text) throws Exception {
        MessageData message = new MessageData();
        message.messageId = id;
        message.text = text;
        StandIns.dispatch().push(20, message);
    }

    /** Opens the screen the app started, as Android would. */
    private <T extends Activity> T opened(Class<T> type) throws Exception {
        // Peeks first so the wait does not consume the intent, then takes it; the class-name check
        // fails the test if the app opened some other screen.
        Screens.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with that intent, so the activity reads its extras
        // as it would when Android launches it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        // The shadow lets tests ask whether the app's vibrator is vibrating or was cancelled.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }
}
