/*
 * Turns a stream of MotionEvents into scale, rotate and move callbacks on a
 * MultiTouchGestureListener. For each event, onTouchEvent computes a focus (the mean position of
 * the pointers still down), a span (from their mean distance to the focus) and an angle (between
 * the first two remaining pointers). Whenever the pointer set changes, it ends any active gesture
 * and resets the start and previous values. A gesture begins once the span or focus drifts past
 * the touch slop. On each move it stores the current values, calls the listener for each nonzero
 * delta, then copies current into previous, so deltas read inside a callback are per-event.
 */
package com.valdelix.baselibrary.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 多点触控缩放、旋转处理类
 */

public class MultiTouchGestureDetector {

    public static final String TAG = "MultiTouchGestureDetector";
    public static final int FULL_CIRCLE_DEGREES = 360;

    private final Context context;
    private final MultiTouchGestureListener listener;

    private float focusX;
    private float focusY;
    private float prevFocusX;
    private float prevFocusY;
    private float currSpan;
    private float prevSpan;
    private long eventTime;
    private float startSpan;
    private float startFocusX;
    private float startFocusY;
    private float rotation;
    private float prevRotation;

    private long prevEventTime;
    private boolean inProgress;
    private int spanSlop;
    private int touchSlopSquare;

    public static final float DEFAULT_SCALE = 1.0F;
    public static final float DEFAULT_FOCUS_DELTA = 0.0F;
    public static final float DEFAULT_ROTATION = 0.0F;

    public MultiTouchGestureDetector(Context context, MultiTouchGestureListener listener) {
        this.context = context;
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        // Squared once here so focus drift can be compared with a squared distance, avoiding a
        // square root per event.
        this.touchSlopSquare = touchSlop * touchSlop;
        // A gesture starts from span change only after twice the touch slop.
        this.spanSlop = configuration.getScaledTouchSlop() * 2;
    }

    public boolean onTouchEvent(MotionEvent event) {
        this.eventTime = event.getEventTime();
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        // Action codes: 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. A new first
        // finger or a release ends any gesture; up and cancel return here without touching stored
        // values.
        boolean up = action == 1 || action == 3;
        boolean down = action == 0;
        if (down || up) {
            if (this.inProgress) {
                this.listener.onScaleEnd(this);
                this.inProgress = false;
            }

            if (up) {
                return true;
            }
        }

        // 5 is ACTION_POINTER_DOWN and 6 is ACTION_POINTER_UP; together with 0 these mark a
        // changed pointer set, after which the baselines are reset below.
        boolean streamComplete = action == 0 || action == 6 || action == 5;
        boolean pointerUp = action == 6;
        int skipIndex = pointerUp ? event.getActionIndex() : -1;
        float sumX = 0.0F;
        float sumY = 0.0F;
        // The pointer being lifted on ACTION_POINTER_UP is left out of both sums and the divisor,
        // so three fingers with one lifting are averaged as the other two.
        int div = pointerUp ? count - 1 : count;

        int i;
        float x;
        for (i = 0; i < count; ++i) {
            if (skipIndex != i) {
                x = event.getX(i);
                float y = event.getY(i);
                sumX += x;
                sumY += y;
            }
        }

        // Example: pointers at (100,100) and (300,100) give focus (200,100).
        float focusX = sumX / div;
        float focusY = sumY / div;
        float devSumX = 0.0F;
        float devSumY = 0.0F;

        float devX;
        float devY;
        for (int index = 0; index < count; ++index) {
            if (skipIndex != index) {
                devX = Math.abs(event.getX(index) - focusX);
                devY = Math.abs(event.getY(index) - focusY);
                devSumX += devX;
                devSumY += devY;
            }
        }

        devX = devSumX / div;
        devY = devSumY / div;
        double spanX = devX * 2.0F;
        double spanY = devY * 2.0F;
        // Continuing the example, each pointer deviates 100 in x and 0 in y, so span = hypot(200,
        // 0) = 200, the distance between the two fingers; a single pointer gives span 0.
        float currSpan = (float) Math.hypot(spanX, spanY);
        // Rotation stays 0 with fewer than two remaining pointers; otherwise it is the angle of
        // the vector from pointer j to pointer i of the first remaining pair, in degrees. In the
        // example, atan2(0, -200) is 180, which is then shifted into [0, 360).
        float rotation = 0.0F;

        // angle of the first pair of remaining pointers
        for (i = 0; i < count; ++i) {
            if (skipIndex != i) {
                for (int j = i + 1; j < count; ++j) {
                    if (skipIndex != j) {
                        double deltaX = event.getX(i) - event.getX(j);
                        double deltaY = event.getY(i) - event.getY(j);
                        deltaX = Math.toDegrees(Math.atan2(deltaY, deltaX));
                        deltaX = (deltaX + 360.0D) % 360.0D;
                        rotation = (float) (rotation + deltaX);
                        break;
                    }
                }
                break;
            }
        }

        // Recorded before the gesture is ended, so a gesture broken by a pointer change restarts
        // at once with fresh baselines instead of waiting to pass the slop again.
        boolean wasInProgress = this.inProgress;
        if (this.inProgress && streamComplete) {
            this.listener.onScaleEnd(this);
            this.inProgress = false;
        }

        if (streamComplete) {
            this.currSpan = currSpan;
            this.prevSpan = currSpan;
            this.startSpan = currSpan;
            this.prevFocusX = focusX;
            this.focusX = focusX;
            this.startFocusX = focusX;
            this.prevFocusY = focusY;
            this.focusY = focusY;
            this.startFocusY = focusY;
            this.prevRotation = rotation;
            this.rotation = rotation;
        }

        if (!this.inProgress) {
            boolean multiTouchTriggerd = Math.abs(currSpan - this.startSpan) > (float) this.spanSlop || Math.pow(this.focusX - this.startFocusX, 2.0D) + Math.pow(this.focusY - this.startFocusY, 2.0D) > this.touchSlopSquare;
            if (wasInProgress || multiTouchTriggerd) {
                this.currSpan = currSpan;
                this.prevSpan = currSpan;
                this.prevEventTime = this.eventTime;
                this.prevFocusX = focusX;
                this.focusX = focusX;
                this.prevFocusY = focusY;
                this.focusY = focusY;
                this.prevRotation = rotation;
                this.rotation = rotation;
                // The listener may refuse by returning false; the slop test then runs again on
                // later events.
                this.inProgress = this.listener.onScaleBegin(this);
            }
        }

        // 2 is ACTION_MOVE, the only action that reports deltas.
        if (action == 2) {
            this.currSpan = currSpan;
            this.focusX = focusX;
            this.focusY = focusY;
            this.rotation = rotation;
            if (this.inProgress) {
                if (getScaleFactor() != DEFAULT_SCALE) {
                    this.listener.onScale(this);
                }
                if (getRotationDelta() != DEFAULT_ROTATION) {
                    this.listener.onRotate(this);
                }
                if (getFocusXDelta() != DEFAULT_FOCUS_DELTA || getFocusYDelta() != DEFAULT_FOCUS_DELTA) {
                    this.listener.onMove(this);
                }
            }

            // Runs after the callbacks and even when no gesture is active, so deltas never
            // accumulate across events.
            this.prevSpan = this.currSpan;
            this.prevFocusX = this.focusX;
            this.prevFocusY = this.focusY;
            this.prevRotation = this.rotation;
            this.prevEventTime = this.eventTime;
        }

        return true;
    }

    public boolean isInProgress() {
        return this.inProgress;
    }

    public float getFocusX() {
        return this.focusX;
    }

    public float getFocusY() {
        return this.focusY;
    }

    public float getFocusXDelta() {
        return this.focusX - this.prevFocusX;
    }

    public float getFocusYDelta() {
        return this.focusY - this.prevFocusY;
    }

    /**
     * Example: previous 358 and current 2 give (2 − 358 + 540) % 360 − 180 = 4.
     */
    public float getRotationDelta() {
        // Folded into [-180, 180): a pair crossing the horizontal turns by a few degrees, not ±358.
        return (this.rotation - this.prevRotation + 540f) % 360f - 180f;
    }

    public float getScaleFactor() {
        // A zero previous span, as with a single pointer, yields 1.0, which suppresses onScale.
        return this.prevSpan > 0.0F ? this.currSpan / this.prevSpan : DEFAULT_SCALE;
    }

    public long getTimeDelta() {
        return this.eventTime - this.prevEventTime;
    }

    public long getEventTime() {
        return this.eventTime;
    }

    /**
     * onScaleBegin decides whether a gesture starts; onScaleEnd is called whenever an active
     * gesture ends through down, up, cancel or a pointer change.
     */
    public interface MultiTouchGestureListener {

        void onRotate(MultiTouchGestureDetector detector);

        boolean onScaleBegin(MultiTouchGestureDetector detector);

        void onMove(MultiTouchGestureDetector detector);

        void onScaleEnd(MultiTouchGestureDetector detector);

        void onScale(MultiTouchGestureDetector detector);
    }

    /**
     * No-op adapter whose onScaleBegin accepts every gesture, so callers override only the
     * callbacks they need.
     */
    public static class SimpleMultiTouchGestureListener implements MultiTouchGestureListener {
        public SimpleMultiTouchGestureListener() {
        }

        @Override
        public boolean onScaleBegin(MultiTouchGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(MultiTouchGestureDetector detector) {
        }

        @Override
        public void onScale(MultiTouchGestureDetector detector) {
        }

        @Override
        public void onRotate(MultiTouchGestureDetector detector) {
        }

        @Override
        public void onMove(MultiTouchGestureDetector detector) {
        }
    }
}
