/*
 * Wraps a native handle in a Runnable whose run passes that handle to
 * KDSurfaceView.shutdownGestureRecognizers.
 */
package ru.yandex;

import ru.yandex.core.KDSurfaceView;

public final class GestureShutdownTask implements Runnable {
	long handle;

	public GestureShutdownTask(long handle) {
		this.handle = handle;
	}

	@Override
	public void run() {
		KDSurfaceView.shutdownGestureRecognizers(this.handle);
	}
}
