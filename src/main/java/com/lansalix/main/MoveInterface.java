package com.lansalix.main;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_manual_control;

import java.io.IOException;

/**
 * Reached by the Blockly page's scripts as "move": each call deflects one stick axis by 500 for
 * the given seconds, then centres the sticks again.
 */
public class MoveInterface {
    private final MainApplication mainApplication;

    public MoveInterface(Context context) {
        mainApplication = (MainApplication) context.getApplicationContext();
    }

    /**
     * @param direction forward, back, right, left, up, down, turn_right or turn_left
     */
    @JavascriptInterface
    public void move(String direction, int seconds) {
        int x = 0, y = 0, z = 500, r = 0;
        switch (direction) {
            case "forward": x = 500; break;
            case "back": x = -500; break;
            case "right": y = 500; break;
            case "left": y = -500; break;
            case "up": z = 1000; break;
            case "down": z = 0; break;
            case "turn_right": r = 500; break;
            case "turn_left": r = -500; break;
            default: Log.w("move", "unknown direction " + direction); return;
        }
        send(x, y, z, r);
        try {
            // Page scripts call this on the WebView's bridge thread, so the next move of a
            // program waits for this one.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(0, 0, 500, 0);
    }

    private void send(int x, int y, int z, int r) {
        msg_manual_control msg = new msg_manual_control();
        msg.x = (short) x;
        msg.y = (short) y;
        msg.z = (short) z;
        msg.r = (short) r;
        msg.target = 1;
        MAVLinkPacket packet = msg.pack();
        byte[] bytes = packet.encodePacket();
        if (mainApplication.linkBool) {
            try {
                mainApplication.os.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mainApplication.sendData(true, bytes);
        }
    }
}
