/*
 * Animates the map's rotation angle toward a target on a background thread named "ymm-map-rotator"
 * and maps points through the current rotation. startAnimation computes the shortest turn and a
 * speed that finishes it in 600 ms. It then starts the thread, or wakes it with notifyAll. run
 * advances the volatile currentAngle every ~40 ms, asks the controller to repaint, and ends
 * exactly on the target. The coordinate helpers do not use the animated angle. They use the
 * integer rotation, which only snapRotation updates from currentAngle, together with the pivot
 * point. Most methods synchronize on the instance, and run holds that lock except while it waits.
 */
package ru.yandex;

import android.graphics.PointF;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapRotator implements Runnable {

    /**
     * Pivot in map coordinates; getPivotScreenPoint converts it to screen space, while
     * rotateByAngle and rotateInverse use its raw x and y.
     */
    private Point pivot = new Point(0L, 0L);
    /**
     * Whole-degree angle used by the transforms; changed only by snapRotation.
     */
    private int rotation;
    private int targetAngle;
    private MapController mapController;
    /**
     * Animated angle in degrees, not normalised. A turn from 10 to 350 passes through negative
     * values before it lands on the target.
     */
    private volatile float currentAngle;

    /**
     * Degrees per millisecond for the current animation.
     */
    private float angularSpeed;
    private boolean enabled;
    /**
     * Milliseconds run so far in the current animation, compared against the 600 ms duration.
     */
    private int elapsed;
    private long lastTime;
    private boolean suspended;
    private Thread rotatorThread;

    /**
     * Static two-element buffer passed to the perspective matrix's mapPoints.
     */
    private static float[] scratchPoint = new float[2];
    private volatile boolean running;

    public MapRotator(MapController mapController) {
        this.mapController = mapController;
        start();
    }

    /**
     * Rotates about the origin with the standard matrix (x cos - y sin, x sin + y cos); at 90
     * degrees (1, 0) becomes about (0, 1).
     */
    private PointF rotatePoint(float x, float y, float angle) {
        synchronized (this) {
            // The angle is truncated before the zero test, so any angle between -1 and 1 returns
            // the point unchanged.
            if ((int) angle == 0) {
                return new PointF(x, y);
            }
            double angleRadians = Math.toRadians(angle);
            return new PointF((float) ((double) x * Math.cos(angleRadians) - (double) y * Math.sin(angleRadians)), (float) ((double) x * Math.sin(angleRadians) + (double) y * Math.cos(angleRadians)));
        }
    }

    /**
     * Rotates (x, y) about the pivot. The expanded terms equal rotating (x - pivotX, y - pivotY)
     * and adding the pivot back, so (2, 1) turned 90 degrees around (1, 1) gives (1, 2).
     */
    private static PointF rotatePointAround(float x, float y, float pivotX, float pivotY, float angle) {
        if ((int) angle == 0) {
            return new PointF(x, y);
        }
        double angleRadians = Math.toRadians(angle);
        return new PointF((float) (((double) x * Math.cos(angleRadians) - (double) y * Math.sin(angleRadians) - (double) pivotX * (Math.cos(angleRadians) - 1.0D)) + (double) pivotY * Math.sin(angleRadians)), (float) ((double) x * Math.sin(angleRadians) + (double) y * Math.cos(angleRadians) - (double) pivotY * (Math.cos(angleRadians) - 1.0D) - (double) pivotX * Math.sin(angleRadians)));
    }

    /**
     * Resets the timer and elapsed time, then derives the speed from the signed shortest turn
     * toward targetAngle.
     */
    private synchronized void startAnimation() {
        int adjustedDifference;
        lastTime = System.currentTimeMillis();
        elapsed = 0;
        // The difference is truncated to whole degrees; a zero difference gives zero speed and run
        // does no stepping.
        int difference = (int) ((float) targetAngle - currentAngle);
        // Turns over 180 degrees go the other way: from 10 to 350 the difference 340 becomes -20.
        if (Math.abs(difference) > 180) {
            if (difference > 0) {
                adjustedDifference = difference - 360;
            } else {
                adjustedDifference = difference + 360;
            }
        } else {
            adjustedDifference = difference;
        }
        // Spreads the turn over 600 ms, so -20 degrees gives about -0.033 degrees per millisecond.
        angularSpeed = (float) adjustedDifference / 600.0F;
        if (Math.abs(angularSpeed) > 180.0F) {
            if (angularSpeed > 0.0F) {
                angularSpeed -= 360.0F;
            } else {
                angularSpeed += 360.0F;
            }
        }
        // The first animation creates and starts the thread. Later ones wake the waiting thread,
        // which then uses the new target and speed.
        if (rotatorThread == null) {
            rotatorThread = new Thread(this, "ymm-map-rotator");
            while (rotatorThread.isAlive()) {
                Thread.yield();
            }
            rotatorThread.start();
        } else {
            notifyAll();
        }
    }

    /**
     * Rotates the point by -rotation around the pivot's screen position. It then applies the
     * model's back-perspective matrix when rotation is active and perspective is on.
     */
    public synchronized PointF toScreenPoint(float x, float y) {
        PointF result = rotateAroundPivot(x, y);
        MapModel mapModel = mapController.getMapModel();
        if (isActive() && mapModel.getPerspective()) {
            scratchPoint[0] = result.x;
            scratchPoint[1] = result.y;
            mapModel.getMatrixPerspBack().mapPoints(scratchPoint);
            result.x = scratchPoint[0];
            result.y = scratchPoint[1];
        }
        return result;
    }

    public synchronized PointF rotatePointByRotation(float x, float y, float pivotX, float pivotY) {
        return rotatePointAround(x, y, pivotX, pivotY, (float) rotation);
    }

    /**
     * The target is rounded to whole degrees. While suspended or disabled it is only stored, and
     * setSuspended or setEnabled starts the animation later.
     */
    public void setTargetAngle(float angle) {
        targetAngle = Math.round(angle);
        if (!suspended && enabled) {
            startAnimation();
        }
    }

    public synchronized void setPivot(Point pivot) {
        this.pivot = pivot;
    }

    /**
     * Repeating the current value does nothing. Disabling sets the target to 0, so the map
     * animates back to an angle of zero, and both switches start an animation.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (!enabled) {
            targetAngle = 0;
        }
        startAnimation();
    }

    /**
     * Stays true while a disabled rotator is still animating back to zero.
     */
    public boolean isActive() {
        return enabled || currentAngle != 0.0F;
    }

    /**
     * Truncates toward zero, so 12.7 is reported as 12.0.
     */
    public float getCurrentAngle() {
        return (int) currentAngle;
    }

    /**
     * Undoes the integer rotation around the pivot's screen position, which the tiled surface
     * computes from the map pivot.
     */
    public synchronized PointF rotateAroundPivot(float x, float y) {
        ScreenPoint pivot = getPivotScreenPoint();
        return rotatePointAround(x, y, pivot.getX(), pivot.getY(), (float) (-rotation));
    }

    public void setCurrentAngle(float angle) {
        currentAngle = angle;
    }

    /**
     * Resuming restarts the animation only when enabled and the angle has not yet reached the
     * target.
     */
    public synchronized void setSuspended(boolean suspended) {
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (!suspended && enabled && currentAngle != (float) targetAngle) {
            startAnimation();
        }
    }

    public int getRotation() {
        return rotation;
    }

    public synchronized PointF rotateByAngle(float x, float y) {
        return rotatePointAround(x, y, (float) pivot.x, (float) pivot.y, (float) rotation);
    }

    /**
     * Copies the animated angle, rounded, into the angle the transforms use; 44.6 becomes 45.
     */
    public synchronized void snapRotation() {
        rotation = Math.round(currentAngle);
    }

    /**
     * Same inverse rotation as rotateAroundPivot, but around the pivot's raw coordinates instead
     * of its screen position.
     */
    public synchronized PointF rotateInverse(float x, float y) {
        return rotatePointAround(x, y, (float) pivot.x, (float) pivot.y, (float) (-rotation));
    }

    /**
     * Converts the map-space pivot to screen coordinates through the controller's tiled surface.
     */
    public ScreenPoint getPivotScreenPoint() {
        PointF pointF = mapController.getTiledSurface().toScreen(pivot);
        return new ScreenPoint(pointF.x, pointF.y);
    }

    public synchronized PointF rotateLocal(float x, float y) {
        return rotatePoint(x, y, (float) rotation);
    }

    public boolean isSuspended() {
        return suspended;
    }

    public synchronized void start() {
        running = true;
    }

    /**
     * Clears the running flag and wakes the thread so run can leave its loops. It returns the
     * thread so the caller can wait for it.
     */
    public synchronized Thread stop() {
        running = false;
        notifyAll();
        return rotatorThread;
    }

    /**
     * Synchronized for its whole body; wait releases the lock, so the setters and transforms can
     * run between frames.
     */
    public synchronized void run() {
        MapModel mapModel;
        long frameTime;
        while (running) {
            while (true) {
                if (!running) break;
                // Steps only while a speed is set and the truncated angle differs from the target;
                // an angle of 349.6 still steps toward 350.
                if (angularSpeed != 0.0F && (int) currentAngle != targetAngle) {
                    mapModel = mapController.getMapModel();
                    // While enabled, a model that blocks rotation or needs a pivot change stops
                    // the stepping until the next notify; once disabled the block is ignored.
                    if (!(mapModel.isBlockRotate() || mapModel.isNeedChangePivot()) || !enabled) {
                        // Uses the real time since the last frame, so a late frame moves the angle
                        // by a larger step.
                        frameTime = System.currentTimeMillis() - lastTime;
                        lastTime = System.currentTimeMillis();
                        elapsed += frameTime;
                        // Within the 600 ms budget the angle advances by speed times frame time,
                        // and the thread then waits up to 40 ms, so a notifyAll can end the wait
                        // early.
                        if (elapsed <= 600.0F) {
                            setCurrentAngle(currentAngle + angularSpeed * (float) frameTime);
                            mapController.notifyRepaint();
                            try {
                                wait(40L);
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // After 600 ms the angle is set exactly to the target, removing rounding
                        // error from the stepped sum.
                        setCurrentAngle((float) targetAngle);
                        mapController.notifyRepaint();
                        break;
                    } else {
                        // rotation is blocked by the map model
                        break;
                    }
                } else {
                    break;
                }
            }
            // Sleeps until startAnimation or stop calls notifyAll.
            if (running) {
                try {
                    wait();
                } catch (Exception ignored) {
                }
            }
        }
        // Clearing the reference lets the next startAnimation create a fresh thread.
        rotatorThread = null;
    }
}
