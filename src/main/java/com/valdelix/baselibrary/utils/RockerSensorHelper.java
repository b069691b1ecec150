/*
 * Drives an on-screen joystick view from device tilt. A gravity sensor, or the accelerometer when
 * there is none, is read at game rate, and its x and y values are mapped onto the view's
 * coordinate range. Each setter stores one view and registers the shared listener. On every event
 * only the first non-null view is updated, checked in the order RockerView, RockerGroupView,
 * RockerGroupView2. unregister() drops all three views and removes the listener.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valdelix.baselibrary.widgets.RockerGroupView;
import com.valdelix.baselibrary.widgets.RockerGroupView2;
import com.valdelix.baselibrary.widgets.RockerView;

/**
 * describe：设备传感器辅助类
 */
public class RockerSensorHelper {
    /**
     * Each instance keeps the manager it registered with, so unregister() reaches that manager
     * even when another helper was made meanwhile.
     */
    private SensorManager sensorManager;
    private Sensor sensor;
    private RockerView rockerView;
    private RockerGroupView rockerGroupView;
    private RockerGroupView2 heliwayRockerView;

    /**
     * sensor can still be null when neither sensor type exists; sensorManager is null only when
     * the service is missing.
     */
    public RockerSensorHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            LogUtils.e("deveice not support SensorManager");
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (sensor == null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }
    }

    public boolean setRockerView(RockerView rockerView) {
        this.rockerView = rockerView;
        return registerListener();
    }

    public boolean setRockerGroupView(RockerGroupView rockerGroupView) {
        this.rockerGroupView = rockerGroupView;
        return registerListener();
    }

    public boolean setHeliwayRockerView(RockerGroupView2 heliwayRockerView) {
        this.heliwayRockerView = heliwayRockerView;
        return registerListener();
    }

    /**
     * Returns true whenever a SensorManager was obtained, without checking whether a sensor was
     * found; each setter calls this again with the same listener.
     */
    private boolean registerListener() {
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            return true;
        }
        return false;
    }

    /**
     * Views are cleared first, so an event handled before the listener is removed finds no view
     * and changes nothing.
     */
    public void unregister() {
        rockerView = null;
        rockerGroupView = null;
        heliwayRockerView = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];

            // Readings beyond ±9 m/s² are clamped: both axes are shifted into the range 0 to 18,
            // and x is then mirrored so that tilting toward negative x raises it.
            final float max = 9.00f;

            y += max;
            y = (y < 0 ? 0 : (y > 2 * max ? 2 * max : y));
            x += max;
            x = (x < 0 ? 0 : (x > 2 * max ? 2 * max : x));
            // Example: raw x = -12 shifts to -3, clamps to 0 and mirrors to 18; raw y = 0 becomes
            // 9.
            x = 2 * max - x;

            if (rockerView != null) {
                // Landscape swaps the axes: the view's X takes the sensor's y and its Y takes the
                // mirrored x. In every branch getMaxX() / 18 scales both axes, so 0 to 18 spans 0
                // to getMaxX(). Example: with getMaxX() of 180, y = 9 gives xv 90 and x = 18 gives
                // yv 180.
                if (rockerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    float sensorMaxXY = 2 * max;
                    float coefficient = rockerView.getMaxX() / sensorMaxXY;

                    int xv = (int) (y * coefficient);
                    int yv = (int) (x * coefficient);

                    rockerView.setXV(xv);
                    rockerView.setYV(yv);
                } else {
                    // Portrait keeps x on X and mirrors y, so yv = (18 - y) * coefficient; the int
                    // casts truncate the float products.
                    float sensorMaxXY = 2 * max;
                    float coefficient = rockerView.getMaxX() / sensorMaxXY;

                    y = sensorMaxXY - y;
                    int xv = (int) (x * coefficient);
                    int yv = (int) (y * coefficient);

                    rockerView.setXV(xv);
                    rockerView.setYV(yv);
                }
                // Each branch ends with its own view's follow-up call, made only after both
                // coordinates are set.
                rockerView.limitToRadius();
            } else if (rockerGroupView != null) {
                if (rockerGroupView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    float sensorMaxXY = 2 * max;
                    float coefficient = rockerGroupView.getMaxX() / sensorMaxXY;

                    int xv = (int) (y * coefficient);
                    int yv = (int) (x * coefficient);

                    rockerGroupView.setXV(xv);
                    rockerGroupView.setYV(yv);
                } else {
                    float sensorMaxXY = 2 * max;
                    float coefficient = rockerGroupView.getMaxX() / sensorMaxXY;

                    y = sensorMaxXY - y;
                    int xv = (int) (x * coefficient);
                    int yv = (int) (y * coefficient);

                    rockerGroupView.setXV(xv);
                    rockerGroupView.setYV(yv);
                }
                rockerGroupView.reset();
            } else if (heliwayRockerView != null) {
                if (heliwayRockerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    float sensorMaxXY = 2 * max;
                    float coefficient = heliwayRockerView.getMaxX() / sensorMaxXY;

                    int xv = (int) (y * coefficient);
                    int yv = (int) (x * coefficient);

                    heliwayRockerView.setXV(xv);
                    heliwayRockerView.setYV(yv);
                } else {
                    float sensorMaxXY = 2 * max;
                    float coefficient = heliwayRockerView.getMaxX() / sensorMaxXY;

                    y = sensorMaxXY - y;
                    int xv = (int) (x * coefficient);
                    int yv = (int) (y * coefficient);

                    heliwayRockerView.setXV(xv);
                    heliwayRockerView.setYV(yv);
                }
                heliwayRockerView.resetRocker();
            }
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
