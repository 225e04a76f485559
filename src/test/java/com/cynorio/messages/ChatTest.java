package com.cynorio.messages;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.Screens;
import com.cynorio.db.ChatMessage;
import com.cynorio.socket.handler.SessionOpenedHandler;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import standin.DispatchStandIn;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat with the dispatcher and the message menu: what the driver writes reaches the dispatch
 * stand-in and is listed once it has been written.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Packet id of a chat message frame.
     */
    private static final int MESSAGE = 20;

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Screens.logIn("101", "1111");
        // The server reports an open session, which shows "send message" in the menu.
        SessionOpenedHandler.Data session = new SessionOpenedHandler.Data();
        session.date = "2024-05-01 08:00";
        session.autoType = 1;
        StandIns.dispatch().push(24, session);
        Screens.waitUntil(() -> ((App) RuntimeEnvironment.getApplication()).getPreferences().isSessionOpened());
        // Frames sent during login and session opening are dropped, so waitFor below sees only
        // what the test's step sent.
        StandIns.dispatch().clearReceived();
    }

    @After
    public void tearDown() {
        Screens.close();
    }

    @Test
    public void theChatSendsTheTypedTextAndListsItOnceWritten() throws Exception {
        AlertDialog messages = openMessageMenu();
        // The neutral button of the message list opens the chat; the started intent is taken from
        // the main screen and used to build it.
        messages.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started).setup().get();
        // An empty chat shows only the empty-list text and its title.
        Screens.waitUntil(() -> Screens.visibleText(chat).equals(Arrays.asList("No data to display", "Chat")));

        ((EditText) chat.findViewById(R.id.chat_editText_message)).setText("On my way");
        chat.findViewById(R.id.chat_button_send).performClick();

        DispatchStandIn.Frame sent = StandIns.dispatch().waitFor(MESSAGE, 5000);
        assertEquals("[0,\"On my way\"]", sent.value().toString());
        ListView list = chat.findViewById(android.R.id.list);
        // One row and one visible copy of the text show it is listed exactly once, and the input
        // field is cleared after sending.
        Screens.waitUntil(() -> list.getCount() == 1);
        assertEquals(1, Collections.frequency(Screens.visibleText(chat), "On my way"));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_editText_message)).getText().toString());
    }

    @Test
    public void anEmptyChatMessageIsNotSent() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.chat_button_send).performClick();

        // With no text typed, no frame arrives within 300 ms, and the list stays empty.
        assertNull(StandIns.dispatch().waitFor(MESSAGE, 300));
        Screens.waitUntil(() -> Screens.visibleText(chat).contains("No data to display"));
    }

    @Test
    public void aMessageThatCannotBeWrittenIsNotListed() throws Exception {
        // With Screens.close() already called, the send neither stores a message nor lists one.
        Screens.close();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ((EditText) chat.findViewById(R.id.chat_editText_message)).setText("On my way");
        chat.findViewById(R.id.chat_button_send).performClick();

        Screens.waitUntil(() -> Screens.visibleText(chat).contains("No data to display"));
        assertTrue(ChatMessage.getQuery().execute().isEmpty());
    }

    @Test
    public void aPreparedMessageIsSentWithItsId() throws Exception {
        AlertDialog messages = openMessageMenu();
        Screens.waitUntil(() -> messages.getListView().getCount() == 3);
        shadowOf(messages.getListView()).performItemClick(0);
        AlertDialog input = latestDialogAfter(messages);
        EditText text = input.findViewById(R.id.dialog_EditText_input);
        assertEquals("Running late, 5 minutes", text.getText().toString());
        text.setText("Running late, 10 minutes");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        DispatchStandIn.Frame sent = StandIns.dispatch().waitFor(MESSAGE, 5000);
        // The edited text goes out with the prepared message's id, 1, in place of 0.
        assertEquals("[1,\"Running late, 10 minutes\"]", sent.value().toString());
        Screens.waitUntil(() -> !input.isShowing());
    }

    @Test
    public void anEmptyNewMessageShowsAnErrorAndIsNotSent() throws Exception {
        AlertDialog messages = openMessageMenu();
        messages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog input = latestDialogAfter(messages);
        EditText text = input.findViewById(R.id.dialog_EditText_input);
        // Text of spaces only counts as empty: the field shows the error, the dialog stays open,
        // and nothing is sent.
        text.setText("   ");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(main.getString(R.string.error_empty_field), text.getError().toString());
        assertTrue(input.isShowing());
        assertNull(StandIns.dispatch().waitFor(MESSAGE, 300));
    }

    /** Opens the main menu and its "send message" item, which lists the prepared messages. */
    private AlertDialog openMessageMenu() throws Exception {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        // The menu opens as a dialog, so its items are found through the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.sheet_item_send_message).performClick();
        return latestDialogAfter(sheet);
    }

    private static AlertDialog latestDialogAfter(Dialog previous) throws Exception {
        // Waits for a newer dialog, because the click shows the next one only after the main
        // looper runs.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
