/*
 * Runs repaint and quit requests for a map surface view on this Handler's looper thread: message 0
 * calls doRepaint and message 1 calls doQuit.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapSurfaceView;

public final class SurfaceMessageHandler extends Handler {

    private final MapSurfaceView surfaceView;

	public SurfaceMessageHandler(MapSurfaceView ref) {
        this.surfaceView = ref;
	}

	@Override
	public void handleMessage(Message msg) {
        try{
            switch (msg.what) {
                case 0: // repaint
                    surfaceView.doRepaint();
                    break;
                case 1: // quit
                    surfaceView.doQuit();
                    break;
            }
        }catch(Exception e){
            // An exception thrown by the view is swallowed; other message codes are ignored.
            return;
        }
	}
}
