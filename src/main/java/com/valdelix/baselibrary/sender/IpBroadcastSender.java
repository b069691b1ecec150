/*
 * Sends a five-byte packet once per second through the application's sendData with its flag set
 * true. The packet is a static array shared by every tick. setIp fills it with a 0x08 tag followed
 * by the four bytes from intToBytes.
 */
package com.valdelix.baselibrary.sender;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.EmptyUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("all")
public class IpBroadcastSender {

    private static IpBroadcastSender instance;

    private static byte[] packet = new byte[5];

    private Timer timer;

    private IpBroadcastSender(){}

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
     * This can be called while sending. The running task reads the same array on each tick, so
     * later sends carry the new address.
     */
    public void setIp(int ip){
        packet[0] = 0x08;
        System.arraycopy(EmptyUtils.intToBytes(ip), 0, packet, 1, 4);
    }

    public static IpBroadcastSender getInstance(){
        if (instance==null){
            instance = new IpBroadcastSender();
        }
        return instance;
    }



}
