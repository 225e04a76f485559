/*
 * Stand-in for br.com.sapereaude.maskedEditText.MaskedEditText (served by no registry here): an
 * EditText that formats what is typed into a mask. Written for this app from its call sites
 * (the registration phone screens).
 */
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * After setMask("+7(XXX)XXX-XX-XX") the text always reads as the whole mask: typed digits fill
 * the slots in order and a slot not yet filled reads 'X'. Slots are the mask characters other
 * than '+', digits, parentheses, '-' and spaces, which stay as they are. Without a mask it is a
 * plain EditText.
 */
public class MaskedEditText extends EditText {
    private static final char EMPTY_SLOT = 'X';

    private String mMask;
    private final StringBuilder mInput = new StringBuilder();
    private boolean mFormatting;
    private int mEditStart;
    private int mEditRemoved;
    private int mEditAdded;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            private CharSequence mBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!mFormatting) {
                    mBefore = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEditStart = start;
                mEditRemoved = before;
                mEditAdded = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting || mMask == null) {
                    return;
                }
                applyEdit(mBefore, s);
            }
        });
    }

    /**
     * Sets the mask and clears what was typed. A mask without slots (such as the empty one the
     * app has before the server sent its mask) leaves a plain EditText.
     */
    public void setMask(String mask) {
        mMask = mask;
        if (mask == null || slotCount() == 0) {
            mMask = null;
            return;
        }
        mInput.setLength(0);
        show(0);
    }

    private static boolean isSlot(char c) {
        return !(c == '+' || c == '(' || c == ')' || c == '-' || Character.isDigit(c) || Character.isWhitespace(c));
    }

    /**
     * Turns the edit the user (or setText) made on the formatted text into a change of the typed
     * digits, then shows the formatted text again.
     */
    private void applyEdit(CharSequence before, Editable after) {
        final String added = after.subSequence(mEditStart, mEditStart + mEditAdded).toString();
        if (mEditStart == 0 && mEditRemoved == (before != null ? before.length() : 0)) {
            // Whole text replaced (setText): take the slots of a formatted value, else its digits.
            mInput.setLength(0);
            if (isFormatted(added)) {
                for (int i = 0; i < mMask.length(); i++) {
                    if (isSlot(mMask.charAt(i)) && added.charAt(i) != EMPTY_SLOT) {
                        mInput.append(added.charAt(i));
                    }
                }
            } else {
                appendDigits(mInput, added);
            }
            show(slotEnd(mInput.length()));
            return;
        }
        // Digits typed into slots that lie in the removed range are dropped.
        int from = filledBefore(mEditStart);
        int to = filledBefore(mEditStart + mEditRemoved);
        if (from == to && mEditRemoved > 0 && mEditAdded == 0 && from > 0) {
            from--; // deleting only a literal removes the digit before it
        }
        mInput.delete(from, to);
        final StringBuilder digits = new StringBuilder();
        appendDigits(digits, added);
        final int room = slotCount() - mInput.length();
        if (digits.length() > room) {
            digits.setLength(Math.max(room, 0));
        }
        mInput.insert(from, digits);
        show(slotEnd(from + digits.length()));
    }

    private boolean isFormatted(String text) {
        if (text.length() != mMask.length()) {
            return false;
        }
        for (int i = 0; i < mMask.length(); i++) {
            if (!isSlot(mMask.charAt(i)) && text.charAt(i) != mMask.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void appendDigits(StringBuilder to, String text) {
        for (int i = 0; i < text.length() && to.length() < slotCount(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                to.append(text.charAt(i));
            }
        }
    }

    private int slotCount() {
        int count = 0;
        for (int i = 0; i < mMask.length(); i++) {
            if (isSlot(mMask.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * How many typed digits sit before this position of the formatted text.
     */
    private int filledBefore(int position) {
        int filled = 0;
        for (int i = 0; i < Math.min(position, mMask.length()); i++) {
            if (isSlot(mMask.charAt(i))) {
                filled++;
            }
        }
        return Math.min(filled, mInput.length());
    }

    /**
     * Text position just after the given number of filled slots.
     */
    private int slotEnd(int filled) {
        int position = 0;
        while (position < mMask.length() && (filled > 0 || !isSlot(mMask.charAt(position)))) {
            if (isSlot(mMask.charAt(position))) {
                filled--;
            }
            position++;
        }
        return position;
    }

    private void show(int selection) {
        final StringBuilder text = new StringBuilder(mMask.length());
        int next = 0;
        for (int i = 0; i < mMask.length(); i++) {
            final char c = mMask.charAt(i);
            if (isSlot(c)) {
                text.append(next < mInput.length() ? mInput.charAt(next++) : EMPTY_SLOT);
            } else {
                text.append(c);
            }
        }
        mFormatting = true;
        try {
            setText(text);
            setSelection(Math.min(selection, text.length()));
        } finally {
            mFormatting = false;
        }
    }
}
