/*
 * Bottom-sheet dialog that collects a client phone and an optional name for one order and sends
 * them to the server as an AddClientInfoPacket. Building the dialog reads a phone prefix and a
 * phone mask from preferences. When both are non-empty, the prefix is shown beside the field and a
 * text watcher rewrites the field so typed digits fill the mask's X slots and backspace restores
 * them. The watcher keeps the last masked text in oldContent and enables the send button only
 * while no X remains.
 */
package com.cynorio.ui.menu;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.packet.AddClientInfoPacket;
import com.cynorio.ui.activity.BaseActivity;

import java.util.Objects;

public class AddClientInfoMenu {
    private BottomSheetDialog dialog;
    private final BaseActivity activity;
    private final App app;
    private final int orderId;
    private TextInputLayout phoneInputLayout;
    private TextInputEditText phoneInputEditText;
    private EditText nameInputEditText;
    private Button sendClientInfoButton;
    private String phonePrefix;
    private String phoneTemplate;
    /**
     * Last masked text the watcher wrote; setText re-enters the watcher, and the equality check
     * against this value stops that recursion.
     */
    private String oldContent = "";
    private boolean restored = false;

    public AddClientInfoMenu(final BaseActivity activity, final App app, final int orderId) {
        this.activity = activity;
        this.app = app;
        this.orderId = orderId;

        createDialog();
    }

    private void createDialog() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.client_info_add_menu, null);

        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(contentView);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        phoneInputLayout = contentView.findViewById(R.id.add_client_phone_text_input_layout);
        phoneInputEditText = contentView.findViewById(R.id.add_client_info_phone_edit_text);
        nameInputEditText = contentView.findViewById(R.id.add_client_info_name_edit_text);
        sendClientInfoButton = contentView.findViewById(R.id.add_info_save_client_button);
        phonePrefix = app.getPreferences().getPrefPhoneMaskPrefix();
        phoneTemplate = getPhoneTemplate();

        // Without both a prefix and a mask, the field stays plain text with no watcher.
        if (!phoneTemplate.isEmpty() && !phonePrefix.isEmpty()) {
            setPhoneMask();
            addUiListeners();
        }
        sendClientInfoButton.setOnClickListener(v -> {
            // A name made only of whitespace is sent as an empty string; any other name is sent
            // untrimmed.
            String orderName = nameInputEditText.getText().toString().trim().isEmpty() ? "" : nameInputEditText.getText().toString();
            // The phone is sent as the field shows it, mask separators included; the prefix is
            // layout prefix text and is not part of the field's text.
            AddClientInfoPacket addClientInfoPacket = new AddClientInfoPacket(orderId, Objects.requireNonNull(phoneInputEditText.getText()).toString(), orderName);
            app.getClient().send(addClientInfoPacket);
            Log.d("ADD", orderId + "  " + addClientInfoPacket.getData().clientPhone + "  " + addClientInfoPacket.getData().clientName);
            dialog.dismiss();
        });
    }

    // Turns the stored phone mask into a template: digits and '+' removed, '*' replaced by 'X'
    private String getPhoneTemplate() {
        // Example: mask "+1 (***) ***" loses "+1" to become " (***) ***", then "*" turns to X and
        // trim gives "(XXX) XXX".
        return app.getPreferences().getDefaultPhoneMask().replaceAll("[+0123456789]", "").replaceAll("[*]", "X").trim();
    }

    private void setPhoneMask() {
        phoneInputLayout.setPrefixText(phonePrefix);

        // Looks up the Material layout's own prefix TextView by its library id so it fills the row
        // height and is centered beside the input.
        TextView textView = phoneInputLayout.findViewById(R.id.textinput_prefix_text);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(param);
        textView.setGravity(Gravity.CENTER);
        if (!phoneTemplate.isEmpty()) {
            // The template serves as the hint, so an empty field shows the mask's shape.
            phoneInputEditText.setHint(getPhoneTemplate());
        }
    }

    private void addUiListeners() {
        phoneInputEditText.addTextChangedListener(new TextWatcher() {
            // True when the field was empty before this edit, marking the first keystroke into a
            // blank field.
            private Boolean startedFlag = false;
            // True when exactly one character was removed and none inserted, the pattern of a
            // single backspace.
            private Boolean backspacingFlag = false;
            // Position of the deleted character; the backspace branch searches left for a digit
            // starting here.
            private int startIndex = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s != null) {
                    startedFlag = s.length() == 0;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                backspacingFlag = before == 1 && count == 0;
                if (backspacingFlag) {
                    startIndex = start;
                }
                // Runs on every change, including the watcher's own rewrites, so the button
                // follows the final text.
                processButtonByTextLength(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips X, parentheses, underscore, dash and spaces, leaving the digits; its last
                // character is taken as the digit just entered.
                String newContent = s.toString().replaceAll("[X()_-]", "").replace(" ", "").trim();
                if (!s.toString().equals(oldContent)) {
                    // Typing fills the first free 'X' of the mask with the last entered digit
                    if (startedFlag && !backspacingFlag) {
                        if (!restored) {
                            // First keystroke into an empty field puts the digit in the template's
                            // first X: typing 5 with template "(XXX) XXX" gives "(5XX) XXX", and
                            // the cursor lands at index 2, the next X.
                            char[] data = getPhoneTemplate().toCharArray();
                            for (int i = 0; i < data.length; i++) {
                                if (data[i] == 'X') {
                                    if (newContent.length() > 0)
                                        data[i] = newContent.charAt(newContent.length() - 1);
                                    break;
                                }
                            }
                            oldContent = new String(data);
                            phoneInputEditText.setText(new String(data));
                            phoneInputEditText.setSelection(getSelectionIndex(new String(data)));
                        } else {
                            restored = false;
                            oldContent = s.toString();
                            phoneInputEditText.setText(oldContent);
                        }
                    } else if (!startedFlag && !backspacingFlag) {
                        char[] data = oldContent.toCharArray();
                        for (int i = 0; i < data.length; i++) {
                            if (data[i] == 'X') {
                                if (newContent.length() > 0)
                                    data[i] = newContent.charAt(newContent.length() - 1);
                                break;
                            }
                        }
                        oldContent = new String(data);
                        phoneInputEditText.setText(new String(data));
                        phoneInputEditText.setSelection(getSelectionIndex(new String(data)));
                    }
                    // Backspace turns the nearest preceding digit back into 'X'
                    if (backspacingFlag) {
                        // Walks left from the deleted position in oldContent to the nearest digit
                        // and turns it back into X, moving startIndex along with it. Deleting ")"
                        // at index 4 of "(53X) XXX" skips ")" and "X" and resets "3" at index 2.
                        char[] mask = oldContent.toCharArray();
                        for (int i = startIndex; i >= 0; i--) {
                            if (Character.isDigit(mask[i])) {
                                mask[i] = 'X';
                                break;
                            }
                            startIndex--;
                        }
                        oldContent = new String(mask);
                        // startIndex ends at 0 or below when no digit was found or the digit sat
                        // at the first position; the field is then emptied, so the next keystroke
                        // starts a fresh template.
                        if (startIndex <= 0) {
                            phoneInputEditText.setText("");
                        } else {
                            phoneInputEditText.setText(new String(mask));
                            phoneInputEditText.setSelection(startIndex);
                        }
                    }
                }
            }
        });
    }

    private void processButtonByTextLength(@Nullable CharSequence text) {
        if (text != null) {
            // Any remaining X is an unfilled slot, so the button stays disabled until every slot
            // holds a digit; null text also disables it.
            sendClientInfoButton.setEnabled(!text.toString().contains("X"));
        } else {
            sendClientInfoButton.setEnabled(false);
        }
    }

    private int getSelectionIndex(String string) {
        // The cursor goes to the first X, or to the end once the mask is full.
        if (string.contains("X") && string.indexOf("X") <= string.length())
            return string.indexOf("X");
        else return string.length();
    }

    public void show() {
        // The constructor only builds the dialog; it is displayed only when this is called.
        dialog.show();
    }
}
