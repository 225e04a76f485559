/*
 * Plain stand-in for Yandex MapKit (a renderer, served by no registry, not rebuilt): the state of the traffic jams
 * button. Written for this app from its call sites.
 */
package ru.yandex.yandexmapkit.map.jams;

import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * The jams button: its pictures by state, its state, the level of its blinking picture and the handler that
 * times the blinking.
 */
public class JamsButton {
    public boolean stopped;
    public int state;
    public Drawable[] drawables;
    public int blinkLevel;
    public Handler handler;
}
