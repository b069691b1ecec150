package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lansalix.standin.DroneStandIn;
import com.lansalix.standin.ModuleStandIn;
import com.valdelix.baselibrary.Messages;
import com.valdelix.baselibrary.base.BaseApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
    /**
     * Started before the first test and closed after the last; its received list holds each
     * incoming message as text.
     */
    static DroneStandIn drone;

    @BeforeClass
    public static void startDrone() throws Exception {
        drone = new DroneStandIn(333, AppStartTest.script()).start();
    }

    @AfterClass
    public static void stopDrone() throws Exception {
        drone.close();
    }

    /**
     * Waits for a heartbeat before building the activity, since the first test shows the motor
     * boxes depend on it.
     */
    private static MainView open() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AppStartTest.waitFor(app::isGet_heartbeat);
        MainView screen = Robolectric.buildActivity(MainView.class).setup().get();
        // The screen's sender thread prepares its looper.
        Thread.sleep(300);
        return screen;
    }

    /**
     * Resource id the view's drawable was created from, so icon state can be compared by id.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aFramePickedWithoutAHeartbeatShowsNoMotorBoxes() throws Exception {
        MainView screen = open();
        // Clears the heartbeat flag after the screen is up, so the tap is handled with no
        // heartbeat seen.
        screen.mainApplication.reset_heartbeat();
        screen.findViewById(R.id.uav_4_x).performClick();
        assertEquals(R.drawable.uav_4_x_fill, drawable(screen.findViewById(R.id.uav_4_x)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.motor_brush).getVisibility());
    }

    @Test
    public void eachMotorBoxSendsTheFrameAndMotorToTheDrone() throws Exception {
        MainView screen = open();
        screen.findViewById(R.id.uav_4_x).performClick();
        assertEquals(R.drawable.uav_4_x_fill, drawable(screen.findViewById(R.id.uav_4_x)));
        // The other frame's icon stays unfilled while 4-X is picked.
        assertEquals(R.drawable.uav_8_h, drawable(screen.findViewById(R.id.uav_8_h)));
        CheckBox brush = screen.findViewById(R.id.motor_brush);
        assertEquals(View.VISIBLE, brush.getVisibility());
        drone.received.clear();
        brush.setChecked(true);
        ((CheckBox) screen.findViewById(R.id.motor_brushless)).setChecked(true);
        // waitFor is needed because the commands leave from the screen's sender thread, not the
        // test thread.
        AppStartTest.waitFor(() -> drone.received.size() >= 2);
        // 4-X (1) in bits 24-31, then the motor: brushed (1), brushless (0) in bits 16-23.
        assertTrue(drone.received.get(0), drone.received.get(0).startsWith("set_mode custom_mode=16842752 target_system=1"));
        // The first value is 1 << 24 + 1 << 16 = 16777216 + 65536 = 16842752. With brushless, bits
        // 16-23 hold 0, which leaves 1 << 24 = 16777216.
        assertTrue(drone.received.get(1), drone.received.get(1).startsWith("set_mode custom_mode=16777216 target_system=1"));
    }

    @Test
    public void controlOpensOnlyWithTheModuleLinked() throws Exception {
        MainView screen = open();
        screen.findViewById(R.id.button_control).performClick();
        // With no module linked, the click shows this warning toast and starts no activity.
        assertEquals("手机未连接Mlink-video图传模块的Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ModuleStandIn module = new ModuleStandIn(Files.createTempDirectory("module").toFile()).start();
        try {
            // The failed link retries 5 s later.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            // Blocks until the base application reports the device connected, after the retry has
            // had its chance to run.
            Messages.idleUntil(BaseApplication::isDeviceConnected);
            screen.findViewById(R.id.button_control).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            module.stop();
        }
    }

    /**
     * Counts live threads whose current stack includes a frame of MainView$MainviewThread.
     */
    private static long senderThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().isAlive()
                && java.util.Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().endsWith("MainView$MainviewThread"))).count();
    }

    @Test
    public void closingTheScreenEndsItsSenderThread() throws Exception {
        org.robolectric.android.controller.ActivityController<MainView> controller = Robolectric.buildActivity(MainView.class).setup();
        Thread.sleep(300);
        // The count is compared with the one taken before closing, so sender threads left by
        // screens from other tests don't change the result.
        long running = senderThreads();
        // Takes the activity through its full shutdown, ending in onDestroy.
        controller.pause().stop().destroy();
        // Gives the thread time to finish before recounting.
        Thread.sleep(300);
        assertEquals(running - 1, senderThreads());
    }

    @Test
    public void partsAndCodingOpenTheirScreens() throws Exception {
        MainView screen = open();
        screen.findViewById(R.id.button_building).performClick();
        // Each click queues one started intent, and getNextStartedActivity takes them in order.
        Intent parts = shadowOf(screen).getNextStartedActivity();
        assertEquals(BuildingView.class.getName(), parts.getComponent().getClassName());
        screen.findViewById(R.id.button_coding).performClick();
        assertEquals(BlocklyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
