/*
 * Sends a five-byte packet every second through the application's sendData with its flag true,
 * starting immediately. The packet is a static array of this class, separate from
 * IpBroadcastSender's. setIp writes a 0x09 tag and the four bytes from intToBytes into it.
 */
package com.valdelix.baselibrary.sender;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.EmptyUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("all")
public class IpKeepAliveSender {

    private static IpKeepAliveSender instance;

    private static byte[] packet = new byte[5];

    private Timer timer;

    private IpKeepAliveSender(){}

    public void startSending(){
        if (timer!=null){
            timer.cancel();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                BaseApplication.getInstance().sendData(true, packet);
            }
        };
        timer = new Timer();
        timer.schedule(task,0,1000);

    }

    public void stopSending(){
        if (timer!=null){
            timer.cancel();
        }
        timer=null;
    }

    /**
     * Overwrites the shared packet in place, so a running timer picks up the new value on its next
     * tick.
     */
    public void setIp(int ip){
        packet[0] = 0x09;
        System.arraycopy(EmptyUtils.intToBytes(ip), 0, packet, 1, 4);
    }

    public static IpKeepAliveSender getInstance(){
        if (instance==null){
            instance = new IpKeepAliveSender();
        }
        return instance;
    }

}
