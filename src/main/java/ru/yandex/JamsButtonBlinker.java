/*
 * Toggles a jams button's blinking drawable between levels every 750 ms by reposting itself on the
 * button's handler, and stops once the button is stopped or leaves state 5.
 */
package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

public class JamsButtonBlinker implements Runnable {

    final JamsButton button;

    public JamsButtonBlinker(JamsButton button) {
        this.button = button;
    }

    @Override
    public void run() {
        if(!this.button.stopped && this.button.state == 5) {
            LevelListDrawable d = (LevelListDrawable)this.button.drawables[5];
            JamsButton jamsButton = this.button;
            jamsButton.blinkLevel = 1 - jamsButton.blinkLevel;
            d.setLevel(this.button.blinkLevel);
            // Rescheduling happens only inside the check, so the loop ends by itself when the
            // condition fails.
            this.button.handler.postDelayed(this, 750L);
        }

    }
}
