/*
 * Base for socket packet handlers. It decodes a ServerPacket body with MessagePack, using either
 * the data class or the template given at construction, and passes the result to the subclass's
 * typed handle. It also gives subclasses string lookup and main-thread posting.
 */
package com.cynorio.socket.handler;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cynorio.App;
import com.cynorio.socket.packet.ServerPacket;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;

public abstract class AbstractPacketHandler<T> {

    /**
     * Taken from the runtime subclass's simple name, so log lines name the concrete handler.
     */
    private final String TAG;
    App app;
    private MessagePack messagePack = new MessagePack();

    private Class<T> dataClass;
    private Template<T> template;

    public AbstractPacketHandler(App app) {
        this.app = app;
        TAG = getClass().getSimpleName();
    }

    public AbstractPacketHandler(App app, Class<T> dataClass) {
        this(app);
        this.dataClass = dataClass;
    }

    public AbstractPacketHandler(App app, Template<T> template) {
        this(app);
        this.template = template;
    }

    public abstract void handle(T packet);

    public void handle(ServerPacket packet) {
        // A handler built with only the app constructor has neither a class nor a template and
        // ignores every packet.
        if(dataClass == null && template == null)
            return;

        try {
            if (packet.getBody().length == 0) {
                // An empty body reaches the typed handle as null, so subclasses see null rather
                // than a decoding error.
                handle((T) null);
            } else {
                T update;

                // The constructors set only one of dataClass and template; dataClass is checked
                // first.
                if(dataClass != null) {
                    update = messagePack.read(packet.getBody(), dataClass);
                }
                else {
                    update = messagePack.read(packet.getBody(), template);
                }

                handle(update);
            }
        } catch (Exception e) {
            // Decoding failures and exceptions thrown by the subclass's handle are both logged
            // here and not passed to the caller.
            Log.e(TAG, "handle", e);
        }
    }

    String getString(int resId) {
        return app.getString(resId);
    }

    void runOnUiThread(Runnable runnable) {
        // A new main-looper Handler is made on each call; the runnable runs later on the main
        // thread, not before this method returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
}
