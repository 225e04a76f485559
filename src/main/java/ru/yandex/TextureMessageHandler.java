/*
 * Runs repaint and quit requests for a map texture view on this Handler's looper thread: message 0
 * calls doRepaint and message 1 calls doQuit.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapTextureView;

public final class TextureMessageHandler extends Handler {

    private final MapTextureView textureView;

	public TextureMessageHandler(MapTextureView ref) {
        this.textureView = ref;
	}

	@Override
	public void handleMessage(Message msg) {
        try{
            switch (msg.what) {
                case 0: // repaint
                    textureView.doRepaint();
                    break;
                case 1: // quit
                    textureView.doQuit();
                    break;
            }
        }catch(Exception e){
            // An exception thrown by the view is swallowed; other message codes are ignored.
            return;
        }
	}
}
