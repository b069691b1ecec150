/*
 * Boots the app under Robolectric against a drone object on port 333, given the lines of
 * stubs/drone.txt, and a camera-module object given a temporary folder; both are started once for
 * the class. The single test waits for the app's acknowledgement and for the module connection,
 * prints the link, telemetry and parameter fields the app filled in, then asserts their expected
 * values. It ends by checking that the launcher intent resolves to MainView, then prints the text
 * and visibility of five of its buttons.
 */
package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lansalix.standin.DroneStandIn;
import com.lansalix.standin.ModuleStandIn;
import com.valdelix.baselibrary.base.BaseApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: the stand-in drone on port 333 and the stand-in camera module, then the app as the
 * manifest creates it. Prints what the app received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Static so the class-level setup and teardown can share them.
     */
    static DroneStandIn drone;
    static ModuleStandIn module;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The file is read relative to the working directory; if it is missing, setup fails with
        // an IOException.
        drone = new DroneStandIn(333, script()).start();
        module = new ModuleStandIn(Files.createTempDirectory("module").toFile()).start();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        drone.close();
        module.stop();
    }

    static List<String> script() throws Exception {
        return Files.readAllLines(Paths.get("stubs/drone.txt"));
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about five seconds, and returns quietly on
        // timeout, leaving the caller's assertions to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * roll_current is expected to be 0 while get_roll reads 30, so the two are checked as separate
     * values.
     */
    static void assertTelemetry(MainApplication app) {
        assertTrue(app.isGet_heartbeat());
        assertEquals(128, app.get_armed());
        assertEquals(30f, app.get_roll(), 0.01f);
        assertEquals(-15f, app.get_pitch(), 0.01f);
        assertEquals(90f, app.get_yaw(), 0.01f);
        assertEquals(0f, app.roll_current, 0.01f);
        assertTrue(app.isGet_batteryStatus());
        assertEquals(3.7f, app.mcontroVoltage, 0.001f);
        assertEquals(12.6f, app.batteryVoltage, 0.001f);
        assertEquals(1.5f, app.batteryCurrent, 0.001f);
        assertEquals(25f, app.batteryTemper, 0.001f);
        assertEquals(12.6f, app.batteryVoltageWhole, 0.001f);
        assertEquals(0.15f, app.get_roll_speed_p_value(), 1e-6f);
        assertEquals(0.004f, app.get_roll_speed_d_value(), 1e-6f);
        assertEquals(20f, app.get_roll_speed_filt_value(), 1e-6f);
        assertEquals(0.8f, app.yaw_expo_value, 1e-6f);
        assertEquals(55f, app.get_mag_calibration_progress(), 1e-6f);
        assertTrue(app.get_ack);
    }

    @Test
    public void appConnectsToTheDroneAndReadsItsTelemetry() throws Exception {
        // The application object is created from the manifest before the test runs; the cast fails
        // if the manifest names another class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        waitFor(() -> app.get_ack);
        com.valdelix.baselibrary.Messages.idleUntil(BaseApplication::isDeviceConnected);
        System.out.println("app: camera module connected=" + BaseApplication.isDeviceConnected());
        System.out.println("app: linked=" + app.linkBool + " heartbeat=" + app.isGet_heartbeat()
                + " armed=" + app.get_armed() + " custom_mode=" + app.heartbeat.custom_mode);
        System.out.println("app: attitude roll=" + app.get_roll() + " pitch=" + app.get_pitch()
                + " yaw=" + app.get_yaw());
        System.out.println("app: battery " + app.mcontroVoltage + " V / " + app.batteryVoltage + " V, "
                + app.batteryCurrent + " A, " + app.batteryTemper + " C");
        System.out.println("app: parameters roll speed p=" + app.get_roll_speed_p_value()
                + " i=" + app.get_roll_speed_i_value() + " d=" + app.get_roll_speed_d_value()
                + ", yaw expo=" + app.yaw_expo_value + ", mag calibration=" + app.get_mag_calibration_progress()
                + ", ack=" + app.get_ack);
        assertTrue(app.linkBool);
        assertTelemetry(app);

        // The launcher screen, as the manifest names it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainView.class.getName(), launch.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible.
        MainView screen = Robolectric.buildActivity(MainView.class, launch).setup().get();
        StringBuilder shown = new StringBuilder("launcher:");
        for (int id : new int[]{R.id.button_control, R.id.button_building, R.id.button_coding,
                R.id.motor_brush, R.id.motor_brushless}) {
            android.widget.TextView view = screen.findViewById(id);
            // Any visibility other than VISIBLE, whether INVISIBLE or GONE, is marked hidden.
            shown.append(" [").append(view.getText()).append(view.getVisibility() == android.view.View.VISIBLE ? "" : ", hidden").append(']');
        }
        // The closing text is fixed and not read from the screen.
        System.out.println(shown.append(" and the 8-H and 4-X frames"));
    }
}
