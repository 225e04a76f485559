/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): balloon callbacks.
 * Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

/**
 * Told when a balloon shows, hides, animates or is tapped.
 */
public interface OnBalloonListener {
    void onBalloonShow(BalloonItem balloonItem);

    void onBalloonHide(BalloonItem balloonItem);

    void onBalloonViewClick(BalloonItem balloonItem, View view);

    void onBalloonAnimationStart(BalloonItem balloonItem);

    void onBalloonAnimationEnd(BalloonItem balloonItem);
}
