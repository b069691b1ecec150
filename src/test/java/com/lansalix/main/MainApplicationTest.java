/*
 * Feeds raw MAVLink bytes straight into the application's receive handler, the path data from the
 * module takes, and checks the parsed fields. The scripted packets are encoded into one stream and
 * handed over in two calls, then checked with the same assertions as the scripted start-up. A lone
 * attitude quaternion then tests roll past 90 degrees.
 */
package com.lansalix.main;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_attitude_quaternion;
import com.lansalix.standin.DroneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void bytesFromTheModuleFeedTheSameParser() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // No drone listens here, so only onReceiveData fills the fields.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (MAVLinkPacket packet : DroneStandIn.packets(AppStartTest.script())) {
            stream.write(packet.encodePacket());
        }
        byte[] bytes = stream.toByteArray();
        // Split mid-frame: the parser keeps its state between calls.
        int half = bytes.length / 2 + 3;
        app.onReceiveData(java.util.Arrays.copyOfRange(bytes, 0, half));
        app.onReceiveData(java.util.Arrays.copyOfRange(bytes, half, bytes.length));
        AppStartTest.assertTelemetry(app);

        // Rolled 120 degrees: past 90, so only atan2 keeps the quadrant.
        msg_attitude_quaternion rolled = new msg_attitude_quaternion();
        rolled.q1 = 0.5f;
        rolled.q2 = 0.8660254f;
        // With q3 and q4 left at zero, roll = atan2(2·q1·q2, 1 − 2·q2²) = atan2(0.866, −0.5) =
        // 120°.
        app.onReceiveData(rolled.pack().encodePacket());
        org.junit.Assert.assertEquals(120f, app.roll_current, 0.01f);
    }
}
