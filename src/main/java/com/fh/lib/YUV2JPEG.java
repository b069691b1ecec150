/*
 * Turns raw camera frames into saved JPEG photos and small previews. convert picks a path from the
 * static handle mode. In SYNC_4K mode the NV21 frame goes to a FrameSaver. Any other mode
 * compresses the frame to an in-memory JPEG and starts a PictureDownloadThread wired to the shared
 * onGetPicturesListener, which decodes, rescales and writes the image, then posts progress and
 * completion to the registered OnSavePicturesPListener on the main thread. All state is static, so
 * the listeners, target pixel size and mode set through the setters apply to every later capture
 * and should be set before convert is called.
 */
package com.fh.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.listeners.OnHandleListener;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.model.PhotographHandle;
import com.valdelix.baselibrary.transfer.PictureDownloadThread;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.FrameSaver;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.WifiDeviceInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class YUV2JPEG {

    private static OnBitmapSaveListener onBitmapSaveListener;
    private static OnHandleListener onHandleListener;
    private static OnPhotographListener onPhotographListener;
    /**
     * Target resolution for saved screenshots; when null, onScreenshots picks the size from the
     * device type and firmware in PlayInfo instead.
     */
    private static MediaPixel savePixel;

    /**
     * Starts as DEFAULT, so convert takes the JPEG and download-thread path until setHandle
     * selects SYNC_4K.
     */
    private static PhotographHandle handle = PhotographHandle.DEFAULT;

    /**
     * The default path returns 1 once the save is queued and 0 if setup threw; the SYNC_4K path
     * always returns 0, so 0 there does not signal failure.
     */
    public static int convert(byte[] nv21, String path, int width, int height,int user) throws IOException {
        int res = 0;

        if (handle == PhotographHandle.SYNC_4K) {
            res = sync4kHandle(nv21,path,width,height);
        } else {
            res = defaultHandle(nv21,path,width,height);
        }

        return res;
    }

    /**
     * Splits the byte count into whole MB and leftover KB; for 8,294,400 bytes (1920x1080 at four
     * bytes per pixel) kb is 8100, mb is 7 and kb becomes 8100 % 1024 = 932, logged as 7MB 932KB.
     */
    private static void logBitmapSize(Bitmap bm){
        int dataSize = bm.getByteCount();
        int kb = dataSize/1024;
        int mb = kb/1024;
        kb = kb%1024;
        LogUtils.d("插值通道", "bitmap w = "+ bm.getWidth() + " h = "+ bm.getHeight());
        LogUtils.d("插值通道","bitmap size = "+ mb + "MB " + kb + "KB");
        Bitmap.Config config = bm.getConfig();
        LogUtils.d("插值通道",config);
        LogUtils.d("插值通道",bm);
        LogUtils.d("插值通道",config);
    }

    /**
     * Compresses the whole frame at quality 100 and hands the bytes to a download thread that
     * reports back through onGetPicturesListener; any exception is printed and leaves the result
     * at 0.
     */
    private static int defaultHandle(byte[] nv21, String path, int width, int height) throws IOException {
        int res = 0;
        YuvImage yuvimage;
        ByteArrayOutputStream baos;
        try {
            // The bytes are read as NV21: a width*height Y plane followed by interleaved VU bytes
            // for the same width and height.
            yuvimage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
            PictureDownloadThread downloadThread = new PictureDownloadThread();
            downloadThread.setSavePath(path);
            downloadThread.setSaveImage(ConfigureInfo.ORIGINAL_IMAGE);
            downloadThread.setSize(new PictureDownloadThread.Dimensions(width, height));
            downloadThread.setListener(onGetPicturesListener);
            downloadThread.setScreenshot(baos);
            Handler handler = new Handler(Looper.getMainLooper());
            // onSuccess is posted before the thread even starts, so it means the capture was
            // accepted, not that the file exists; completion arrives later through
            // OnSavePicturesPListener.
            if (onPhotographListener != null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPhotographListener.onSuccess();
                    }
                });
            }
            downloadThread.start();
            res = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * True for null or for a bitmap with zero width or height.
     */
    public static boolean isEmptyBitmap(Bitmap src) {
        if (src == null || src.getWidth() == 0 || src.getHeight() == 0) {
            return true;
        }
        return false;
    }


    /**
     * Saving is left to FrameSaver, which reports through onHandleListener; this returns at once
     * without waiting for the write.
     */
    private static int sync4kHandle(byte[] nv21, String path, int width, int height) {
        FrameSaver frameSaver = new FrameSaver(nv21,width,height,path,onHandleListener);
        frameSaver.startSave();
        return 0;
    }

    public interface OnBitmapSaveListener {
        void saveSuccess(Bitmap bit);
    }


    private static OnSavePicturesPListener onSavePicturesPListener;

    /**
     * Calls arrive on the main thread: onStartAnim with a 640x360 preview, onProgress while
     * saving, then onComplete.
     */
    public interface OnSavePicturesPListener{
        void onStartAnim(Bitmap bm);
        void onProgress(int progress);
        void onComplete();
    }

    /**
     * One callback object shared by every download thread; each method below posts to a
     * main-looper Handler so the UI listener runs on the main thread.
     */
    private static PictureDownloadThread.DownloadListener onGetPicturesListener = new PictureDownloadThread.DownloadListener() {

        @Override
        public void onStart(ByteArrayOutputStream bs) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The preview is decoded and scaled to 640x360 only when a listener is set, and before
            // posting, so the main thread just receives the finished bitmap.
            if (onSavePicturesPListener != null) {
                final Bitmap preview = BitmapUtils.scale(BitmapFactory.decodeByteArray(bs.toByteArray(),0,bs.toByteArray().length),640,360);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onStartAnim(preview);
                    }
                });
            }
        }

        @Override
        public void onProgress(int progress) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (onSavePicturesPListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onProgress(progress);
                    }
                });
            }
        }

        @Override
        public void onSuccess(byte[] data, String savePath) {
            // The media scan makes the written file visible to gallery apps. onComplete is still
            // posted if the write throws; the stream closes either way.
            File file = new File(savePath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
                fos.close();
                MediaFileUtils.broadcastMediaScan(BaseApplication.getInstance(),file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Handler handler = new Handler(Looper.getMainLooper());
            if (onSavePicturesPListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onComplete();
                    }
                });
            }
        }

        // Decodes the compressed screenshot, rescales it to the chosen output size, writes it to
        // savePath as a quality-100 JPEG and recycles it.
        @Override
        public void onScreenshots(ByteArrayOutputStream byteArrayOutputStream, String savePath, PictureDownloadThread.Dimensions size) {
            Bitmap bit = BitmapFactory.decodeByteArray(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);

            if (savePixel != null) {
                // For 720p and 1080p the scale is skipped when the source width already matches,
                // so a 1280-wide frame with P_720 keeps its decoded size; every larger preset
                // always scales.
                if (MediaPixel.P_720 == savePixel) {
                    if (size.getWidth() != 1280)  {
                        bit = BitmapUtils.scale(bit, 1280, 720);
                    }
                } else if (MediaPixel.P_1080 == savePixel) {
                    if (size.getWidth() != 1920) {
                        bit = BitmapUtils.scale(bit, 1920, 1080);
                    }
                } else if (MediaPixel.P_2K == savePixel) {
                    bit = BitmapUtils.scale(bit, 2592, 1520);
                } else if (MediaPixel.P_2K_2048 == savePixel){
                    bit = BitmapUtils.scale(bit, 2048, 1152);
                } else if (MediaPixel.P_4K == savePixel) {
                    bit = BitmapUtils.scale(bit, 3840, 2160);
                } else if (MediaPixel.P_4K_4096 == savePixel) {
                    bit = BitmapUtils.scale(bit, 4096, 3072);
                } else if (MediaPixel.P_4K_4096_2160 == savePixel) {
                    bit = BitmapUtils.scale(bit, 4096, 2160);
                } else if (MediaPixel.P_4K_5184_3040 == savePixel) {
                    bit = BitmapUtils.scale(bit, 5184, 3040);
                }
            } else {
                // Versions compare number by number, so "V3.1.10" takes this branch too.
                if (WifiDeviceInfoUtils.compareVersion("V3.1.6", PlayInfo.firmwareVer) <= 0 && PlayInfo.DeviceType.UDP_1080 == PlayInfo.deviceType) {
                    bit = BitmapUtils.scale(bit, 1920, 1080);
                } else if (PlayInfo.DeviceType.UDP_4K == PlayInfo.deviceType) {
                    bit = BitmapUtils.scale(bit, 3840, 2160);
                } else if (PlayInfo.DeviceType.HZ_5G_1080_1 == PlayInfo.deviceType || PlayInfo.DeviceType.UDP_1080 == PlayInfo.deviceType) {
                    bit = BitmapUtils.scale(bit, 1920, 1080);
                } else if (PlayInfo.DeviceType.I_1080 == PlayInfo.deviceType) {
                    bit = BitmapUtils.scale(bit, 1920, 1080);
                }
            }

            OutputStream outStream = null;
            try {
                outStream = new FileOutputStream(savePath);
                bit.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                bit.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                // The stream still closes and the large bitmap is still freed.
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException ignored) {
                }
                bit.recycle();
            }

            // Progress is forced to 100 and completion follows in the same posted task, so the
            // listener always sees them in that order.
            Handler handler = new Handler(Looper.getMainLooper());
            if (onSavePicturesPListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSavePicturesPListener.onProgress(100);
                        onSavePicturesPListener.onComplete();
                    }
                });
            }
        }
    };

    /**
     * Converts a planar frame (Y plane, then a quarter-size plane at width*height, then another at
     * width*height*5/4) to NV21 by copying the buffer and rewriting the chroma area as interleaved
     * pairs.
     */
    public static byte[] toNV21(byte[] yuv420p, int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        // This copies the Y plane as is; the chroma bytes copied along with it are overwritten by
        // the loop. yuv420p must hold at least width*height*3/2 bytes or the copy throws.
        System.arraycopy(yuv420p, 0, nv21, 0, nv21.length);
        int length = width * height / 2;
        int i = 0;
        int j = 0;
        // Each pass writes a pair, taking the plane at 5/4 first. For a 4x2 frame the chroma
        // starts at index 8: outputs 8 and 9 take source 10 and 8, and outputs 10 and 11 take
        // source 11 and 9.
        while (i < length) {
            nv21[width * height + i++] = yuv420p[width * height * 5 / 4 + j];
            nv21[width * height + i++] = yuv420p[width * height + j];
            j++;
        }
        return nv21;
    }

    /**
     * Goes from NV21 to a quality-100 JPEG and back to a Bitmap, since YuvImage only outputs JPEG;
     * returns null if any step throws.
     */
    public static Bitmap toBitmap(byte[] yuv420p,int w,int h){
            Bitmap bitmap = null;
            try {
                YuvImage yuvImage = new YuvImage(toNV21(yuv420p,w,h),ImageFormat.NV21,w,h,null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0,0,w,h),100,baos);
                bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
    }

    /**
     * The same conversion at JPEG quality 80, scaled to 640x360 with the full-size bitmap
     * recycled; returns null if decoding or scaling throws.
     */
    public static Bitmap toSmallBitmap(byte[] yuv420p,int w,int h){
        Bitmap bitmap = null;
        Bitmap smallBit = null;
        try {
            YuvImage yuvImage = new YuvImage(toNV21(yuv420p,w,h),ImageFormat.NV21,w,h,null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0,0,w,h),80,baos);
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
            smallBit = BitmapUtils.scale(bitmap,640,360);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return smallBit;
    }

    public static void setOnBitmapSaveListener(OnBitmapSaveListener onBitmapSaveListener) {
        YUV2JPEG.onBitmapSaveListener = onBitmapSaveListener;
    }

    public static void setOnSavePicturesPListener(OnSavePicturesPListener onSavePicturesPListener) {
        YUV2JPEG.onSavePicturesPListener = onSavePicturesPListener;
    }

    public static void setOnPhotographListener(OnPhotographListener onPhotographListener) {
        YUV2JPEG.onPhotographListener = onPhotographListener;
    }

    /**
     * Null hands the choice of output size to the device-based branch in onScreenshots.
     */
    public static void setSavePixel(MediaPixel savePixel) {
        YUV2JPEG.savePixel = savePixel;
    }

    /**
     * Read on every convert call, so a change affects the next frame.
     */
    public static void setHandle(PhotographHandle handle) {
        YUV2JPEG.handle = handle;
    }

    /**
     * Passed to each FrameSaver created on the SYNC_4K path.
     */
    public static void setOnHandleListener(OnHandleListener onHandleListener) {
       YUV2JPEG.onHandleListener = onHandleListener;
    }
}
