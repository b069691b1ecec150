/*
 * Stand-in for the camera vendor's native SDK (not rebuilt here): its callback types.
 */
package com.fh.lib;

public class Define {
    public interface CbDataInterface {
        void cb_data(int cmd_type, byte[] data, int data_length);
    }

    public interface YUVDataCallBackInterface {
        /** One planar I420 frame. */
        void update(byte[] out_data);

        /** The frame size, before the first frame and whenever it changes. */
        void update(int width, int height);
    }

    public interface StreamDataCallBackInterface {
        void StreamDataCallBack(int iPlayHandle, int nDataType, FrameHead frameHead, byte[] out_data, int out_length);
    }

    public static class FrameHead {
    }
}
