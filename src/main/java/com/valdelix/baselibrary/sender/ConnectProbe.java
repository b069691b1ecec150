/*
 * Repeatedly sends a fixed probe packet through the application's sendData with its flag false,
 * first fast and then slow. A shared singleton holds one timer at a time. startProbing replaces
 * any running timer, and stopProbing cancels it and resets the counter so the next start begins
 * fast again.
 */
package com.valdelix.baselibrary.sender;

import com.valdelix.baselibrary.base.BaseApplication;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("all")
public class ConnectProbe {

    private static ConnectProbe instance;

    private static byte[] probePacket = {0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x25,0x25};
    private Timer timer;
    private int probeCount;

    private ConnectProbe(){}

    public void startProbing(){
        if (timer!=null){
            timer.cancel();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                BaseApplication.getInstance().sendData(false, probePacket);
                //发送10次后改为慢速发送
                if (probeCount<10){
                    probeCount++;
                }else if (probeCount==10){
                    probeCount++;
                    startProbing();
                }
            }
        };
        timer = new Timer();
        if (probeCount<10){
            timer.schedule(task,0,100);
        }else{
            timer.schedule(task,0,1500);
        }

    }

    public void stopProbing(){
        probeCount = 0;
        if (timer!=null){
            timer.cancel();
        }
        timer=null;
    }

    public static ConnectProbe getInstance(){
        if (instance==null){
            instance = new ConnectProbe();
        }
        return instance;
    }



}
