package com.lansalix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lansalix.standin.DroneStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoveInterfaceTest {
    static DroneStandIn drone;

    @BeforeClass
    public static void startDrone() throws Exception {
        drone = new DroneStandIn(333, List.of()).start();
    }

    @AfterClass
    public static void stopDrone() throws Exception {
        drone.close();
    }

    @Test
    public void eachMoveDeflectsOneAxisThenCentresTheSticks() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The following assert fails the test if waitFor came back without the link.
        AppStartTest.waitFor(() -> app.linkBool);
        assertTrue(app.linkBool);
        // Drops the traffic from linking, so only the moves' messages are compared.
        drone.received.clear();
        MoveInterface move = new MoveInterface(app);
        move.move("forward", 1);
        move.move("up", 0);
        move.move("turn_left", 0);
        move.move("sideways", 0);
        AppStartTest.waitFor(() -> drone.received.size() >= 6);
        // Centre is x, y and r at 0 with z at 500, half of the 1000 that the up move sends.
        String centre = "manual_control x=0 y=0 z=500 r=0 buttons=0 target=1";
        assertEquals(List.of("manual_control x=500 y=0 z=500 r=0 buttons=0 target=1", centre,
                "manual_control x=0 y=0 z=1000 r=0 buttons=0 target=1", centre,
                "manual_control x=0 y=0 z=500 r=-500 buttons=0 target=1", centre), drone.received);
    }
}
