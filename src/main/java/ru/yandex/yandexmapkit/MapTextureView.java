/*
 * Renders a map into a TextureView from a dedicated looper thread named ymm-main. When the surface
 * becomes available, the thread is started and the UI thread spins until it has published its
 * handler. The controller then gets the size and is started, and notifyRepaint queues MSG_REPAINT.
 * doRepaint draws the map and then the overlays onto a locked canvas whenever the invalidate flag
 * or the tiled surface asks for it, and re-queues MSG_REPAINT 700 ms later while a handler exists.
 * Destroying the surface pauses drawing, posts MSG_QUIT and drops the handler, so the next
 * available surface starts a new thread.
 */
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import ru.yandex.TextureMessageHandler;
import ru.yandex.core.CoreApplication;
import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.Point;

public final class MapTextureView extends TextureView implements TextureView.SurfaceTextureListener, Runnable, MapViewInterface {
    private MapController mMapController;
    private MapView mParentViewGroup;
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Integer message codes waiting for the render thread's handler; processDelayedMessages sends
     * and then empties them.
     */
    private ArrayList delayedMessages;
    public Point bufPoint = new Point();
    public PointF bufPointF = new PointF();
    public boolean mapMoved;
    int notifiedNewsId;

    volatile boolean surfaceDestroyed;
    volatile boolean running;
    boolean findTownWarningWasShown;
    volatile boolean paused;

    boolean firstRun;

    private Thread mainThread;
    /**
     * Written on the render thread in run and read by the UI thread's wait loop, hence volatile;
     * null means no render thread is accepting messages.
     */
    private volatile Handler handler;
    /**
     * Set by notifyRepaint or by a tiled surface needing a redraw; doRepaint draws only when it is
     * set, and clears it before drawing.
     */
    boolean invalidate = false;

    public static final int MSG_REPAINT = 0;
    public static final int MSG_QUIT = 1;

    public static final int MSG_NONE = -1;

    public MapTextureView(Context context, AttributeSet attrs, MapView parentViewGroup) {
        super(context, attrs);
        init(context, parentViewGroup);
    }

    public MapTextureView(Context context, MapView parentViewGroup) {
        super(context);
        init(context, parentViewGroup);
    }

    private void init(Context context, MapView parentViewGroups) {
        CoreApplication.initOnce(context, new MapsCoreApplicationParams());

        mParentViewGroup = parentViewGroups;
        getResources().getDisplayMetrics();
        mMapController = new MapController(this, mParentViewGroup);
        firstRun = false;
        delayedMessages = new ArrayList();

        setSurfaceTextureListener(this);

        paused = true;
        findTownWarningWasShown = false;
        surfaceDestroyed = true;
        mapMoved = false;

        setFocusableInTouchMode(true);
        setFocusable(true);
        mHeight = 0;
        mWidth = 0;
    }

    private boolean isInvalidate() {
        return invalidate;
    }

    /**
     * Synchronized so the two callers, run on the render thread and onSurfaceTextureAvailable on
     * the UI thread, never flush at once. With no handler it waits 250 ms once; if there is still
     * none, the codes are cleared without being sent.
     */
    private synchronized void processDelayedMessages() {
        if (!delayedMessages.isEmpty()) {
            if (handler == null) {
                try {
                    Thread.sleep(250l);
                } catch (Exception e) {
                }
            }

            if (handler != null) {
                for (Iterator iterator = delayedMessages.iterator(); iterator.hasNext(); ) {
                    int messageCode = ((Integer) iterator.next()).intValue();
                    handler.sendEmptyMessage(messageCode);
                }
            }
            delayedMessages.clear();
        }
    }

    private void startAll() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mMapController.startAll();
        paused = false;
        notifyRepaint();
    }


    /**
     * Clears handler and running under the same lock notifyRepaint holds, so notifyRepaint cannot
     * see handler turn null between its check and its send; resetting running lets the next
     * available surface start a new thread.
     */
    private void stopAll() {
        mMapController.stopAll();
        if (handler != null) try {
            handler.sendEmptyMessage(MSG_QUIT);
        } catch (Exception e) {
        }
        synchronized (this) {
            handler = null;
            running = false;
        }
    }

    /**
     * The fields are cleared only when called on the handler's own looper thread. The calling
     * thread's looper is quit in every case, which on the render thread ends Looper.loop in run.
     */
    public void doQuit() {
        synchronized (this) {
            if (handler != null && handler.getLooper() == Looper.myLooper()) {
                running = false;
                handler = null;
            }
        }
        Looper.myLooper().quit();

    }

    public void doRepaint() {
            long repaintStart = System.currentTimeMillis();
            // A redraw requested by the tiled surface is honoured without notifyRepaint, but a
            // destroyed surface cancels any pending request.
            if (mMapController.getTiledSurface().needsRedraw()) {
                setInvalidate(true);
            }
            long surfaceCheckEnd = System.currentTimeMillis();
            if (surfaceDestroyed) {
                setInvalidate(false);
            }

            if (isInvalidate()) {
                setInvalidate(false);
                Canvas canvas = null;
                try {
                // When lockCanvas returns null nothing is drawn, yet the request has already been
                // consumed.
                canvas = lockCanvas(null);
                if (canvas != null) {
                    long mapDrawStart = System.currentTimeMillis();
                    mMapController.drawMap(canvas);
                    long mapDrawEnd = System.currentTimeMillis();
                    canvas.getWidth();
                    canvas.getHeight();
                    long overlayStart = System.currentTimeMillis();

                    Map<OverlayItem, IRender> overlaymap = mMapController.getOverlayManager().prepareDraw();

                    // Overlays are drawn after the map in natural sort order, so later items paint
                    // over earlier ones; the sort needs OverlayItem to be Comparable.
                    OverlayItem[] array = overlaymap.keySet().toArray(new OverlayItem[] {});
                    java.util.Arrays.sort(array);
                    for (OverlayItem overlayItem : array) {
                        overlaymap.get(overlayItem).draw(canvas, overlayItem);
                    }
                    long overlayEnd = System.currentTimeMillis();
                }
            } catch (Throwable ignored) {
                // drawing errors are swallowed; the canvas is still posted below
            } finally {
                if (canvas != null) {
                    unlockCanvasAndPost(canvas);
                }
            }
        }
        // A local copy keeps handler from turning null between the check and its use. Removing
        // pending repaints first keeps the 700 ms tick from multiplying.
        Handler h = handler;
        if (h != null) {
            h.removeMessages(MSG_REPAINT);
            h.sendEmptyMessageDelayed(MSG_REPAINT, 700);
        }
    }

    public MapController getMapController() {
        return mMapController;
    }

    @Override
    public synchronized void notifyRepaint() {
        setInvalidate(true);
        if (paused || handler == null || !running) {
            return;
        }

        try {
            handler.removeMessages(MSG_REPAINT);
            handler.sendEmptyMessage(MSG_REPAINT);
        } catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The render thread is created only once per running cycle; stopAll() resets running so a
        // new surface starts a fresh thread.
        if (!running) {
            running=true;
            mainThread = new Thread(this, "ymm-main");
            mainThread.start();
            // wait until the render thread has created its handler
            while(handler == null){
                // The loop ends only because handler is volatile and run's write becomes visible
                // here.
                Thread.yield();
            };
        }

        surfaceDestroyed = false;
        processDelayedMessages();

        mMapController.surfaceCreated();
        mMapController.sizeChanged(width, height);
        // startAll unpauses only after sizeChanged, so the repaint it triggers already has the
        // surface dimensions.
        startAll();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceDestroyed = true;
        paused = true;
        mMapController.surfaceDestroyed();
        stopAll();
        // Returning true lets TextureView release the SurfaceTexture itself, so nothing may be
        // drawn into it afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        try {
            // The fields are stored before the controller call, so they keep the new size even if
            // sizeChanged throws and the exception is swallowed.
            mWidth = width;
            mHeight = height;
            mMapController.sizeChanged(width, height);

        } catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mMapController.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return mMapController.onTrackballEvent(event);
    }

    @Override
    public void run() {
        // prepare gives this thread a looper before the handler is built; loop then processes
        // messages until the looper is quit, as doQuit does.
        Looper.prepare();
        handler = new TextureMessageHandler(this);
        processDelayedMessages();
        Looper.loop();
    }

    public void setInvalidate(boolean invalidate) {
        this.invalidate = invalidate;
    }
}
