package com.cynorio.ui.fragment.map;

/**
 * Receives taps on a marker's balloon (see {@link Map#setBalloonItemClickListener}).
 */
public interface BalloonItemClickListener {

    /**
     * Called with the item whose balloon was tapped.
     */
    void onBalloonClick(Item item);
}
