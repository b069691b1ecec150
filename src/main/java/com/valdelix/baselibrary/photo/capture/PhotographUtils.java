/*
 * Saves a frame read back from the current OpenGL ES context as a JPEG, with watermark, scaling,
 * filter, save mode and listeners set beforehand through static setters shared by every caller.
 * saveGlPixels reads the pixels and flips them upright. In LOCAL mode it scales, watermarks,
 * writes and media-scans the file itself, then posts onSuccess to the photograph listener. In
 * LOCAL_REMOTE mode it hands the screenshot to a PictureDownloader, whose callbacks in
 * receiveCallback filter, scale, watermark and write what arrives and report to the
 * SavePicturesListener on the main thread. With any other save mode, including none set, nothing
 * is saved.
 */
package com.valdelix.baselibrary.photo.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.capture.ResolutionHelper;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.MediaSave;
import com.valdelix.baselibrary.model.Watermark;
import com.valdelix.baselibrary.render.egl.EglCore;
import com.valdelix.baselibrary.render.egl.WindowSurface;
import com.valdelix.baselibrary.render.draw.FilterFactory;
import com.valdelix.baselibrary.filter.base.GlFilter;
import com.valdelix.baselibrary.filter.render.BitmapFilter;
import com.valdelix.baselibrary.render.filter.type.FilterType;
import com.valdelix.baselibrary.transfer.PictureDownloader;
import com.valdelix.baselibrary.utils.BitmapUtils;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhotographUtils {

    public interface SavePicturesListener {
        void onStartAnim(Bitmap screenshots);

        void onProgress(int progress);

        void onComplete();
    }

    /**
     * Static, so the last listener set replaces any earlier one for all callers.
     */
    private static OnPhotographListener photographListener;
    private static Watermark watermark = null;
    private static MediaSave mediaSave;

    /**
     * Applies in LOCAL mode and to received originals; screenshots received through onScreenshots
     * are scaled regardless.
     */
    private static boolean scaleEnabled = false;

    //存图监听
    private static SavePicturesListener savePicturesListener;

    //存图接收监听器
    private static PictureDownloader.PictureListener receiveCallback = new PictureDownloader.PictureListener() {

        @Override
        public void onStart(Bitmap screenshots) {
            // Each callback posts to the main looper, so the listener runs on the UI thread
            // whatever thread reports.
            Handler handler = new Handler(Looper.getMainLooper());
            if (savePicturesListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        savePicturesListener.onStartAnim(screenshots);
                    }
                });
            }
        }

        @Override
        public void onProgress(int progress) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (savePicturesListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        savePicturesListener.onProgress(progress);
                    }
                });
            }
        }

        @Override
        public void onSuccess(byte[] data, String savePath) {

            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Bytes that don't decode are no picture: nothing is saved or reported as saved.
            if (bmp == null) {
                return;
            }

            // The filter runs in its own EGL context, so no context needs to be current on this
            // thread.
            if (ConfigureInfo.ORIGINAL_FILTER)
                bmp = applyFilter(bmp, savePath);

            if (scaleEnabled)
                bmp = BitmapUtils.scaleBitmap(bmp, ResolutionHelper.width, ResolutionHelper.height);

            try {
                bmp = drawWatermark(bmp);
                FileOutputStream outStream = new FileOutputStream(savePath);
                // Quality 100 is the highest JPEG quality; the bitmap is recycled only after its
                // bytes are written.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                bmp.recycle();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Nothing was saved, so there is nothing to scan or report as complete.
                return;
            }
            // Scanned only after the stream is closed, so the media index sees the complete file.
            MediaFileUtils.scanMediaFile(savePath);
            Handler handler = new Handler(Looper.getMainLooper());

            if (savePicturesListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        savePicturesListener.onComplete();
                    }
                });
            }
        }

        @Override
        public void onScreenshots(Bitmap bitmap, String savePath, PictureDownloader.ImageSize size) {

            // Unlike onSuccess, this path always scales to the ResolutionHelper size, whatever
            // scaleEnabled says.
            Bitmap scale = BitmapUtils.scaleBitmap(bitmap, ResolutionHelper.width,
                    ResolutionHelper.height);

            try {
                scale = drawWatermark(scale);
                FileOutputStream outStream = new FileOutputStream(savePath);
                scale.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                scale.recycle();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
            MediaFileUtils.scanMediaFile(savePath);
            Handler handler = new Handler(Looper.getMainLooper());

            if (savePicturesListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This path reports no intermediate progress, so the listener sees 100
                        // right before completion.
                        savePicturesListener.onProgress(100);
                        savePicturesListener.onComplete();
                    }
                });
            }
        }
    };

    /**
     * Reads the current OpenGL ES pixels and saves them as a picture, either locally
     * or by receiving the original image, depending on the media save mode.
     *
     * @param file   the target file.
     * @param width  the width of the image.
     * @param height the height of the image.
     */
    public static void saveGlPixels(File file, int width, int height) throws IOException {
        if (mediaSave == MediaSave.LOCAL_REMOTE) {
            String savePath = file.getPath();
            // Four bytes per RGBA pixel: a 1920x1080 frame needs 8,294,400 bytes.
            ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // Reads from the framebuffer of the current context, so this must run on the GL thread
            // with that context current; rows come back bottom row first.
            GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
            BufferUtils.checkGlError("glReadPixels");
            buf.rewind();
            Bitmap screenshots = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The buffer's RGBA byte order matches the ARGB_8888 in-memory layout, so the pixels
            // copy without conversion.
            screenshots.copyPixelsFromBuffer(buf);
            // Rotating 180 degrees and then mirroring horizontally nets a vertical flip, which
            // turns the bottom-first GL rows upright: a pixel at (x, y) ends at (x, height - 1 -
            // y).
            Bitmap rotatedBmp = rotateBitmap(screenshots, 180);
            // Saving continues asynchronously in receiveCallback once the downloader delivers
            // data.
            receiveImage(mirrorBitmap(rotatedBmp), savePath, width, height);
        } else if (mediaSave == MediaSave.LOCAL) {
            String savePath = file.getPath();
            ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
            BufferUtils.checkGlError("glReadPixels");
            buf.rewind();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buf);
            Bitmap rotatedBmp = rotateBitmap(bitmap, 180);

            // The same vertical flip as in LOCAL_REMOTE mode.
            rotatedBmp = mirrorBitmap(rotatedBmp);

            if (scaleEnabled)
                rotatedBmp = BitmapUtils.scaleBitmap(rotatedBmp, ResolutionHelper.width, ResolutionHelper.height);
            try {
                // With a watermark set, the input bitmap is recycled and a new one returned.
                rotatedBmp = drawWatermark(rotatedBmp);
                FileOutputStream outStream = new FileOutputStream(savePath);
                rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();
                rotatedBmp.recycle();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
            MediaFileUtils.scanMediaFile(savePath);

            // In local mode onSuccess is posted only once the file is written.
            Handler handler = new Handler(Looper.getMainLooper());
            if (PhotographUtils.photographListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photographListener.onSuccess();
                    }
                });
            }
        }
    }

    //接收图片
    private static int receiveImage(Bitmap cacheBmp, String savePath, int width, int height) {
        // The photograph listener hears onSuccess as soon as the download is set up, before
        // anything arrives; progress and completion reach the SavePicturesListener through
        // receiveCallback. Returns 1 once started, 0 if setup throws.
        try {

            PictureDownloader receiveImageUtils = new PictureDownloader();
            //设置存图路径
            receiveImageUtils.setSavePath(savePath);
            //是否存源文件
            receiveImageUtils.setSaveImage(ConfigureInfo.ORIGINAL_IMAGE);
            //接收图片大小
            receiveImageUtils.setSize(new PictureDownloader.ImageSize(width, height));
            //接收监听回调
            receiveImageUtils.setListener(receiveCallback);
            receiveImageUtils.setScreenshot(cacheBmp);


            Handler handler = new Handler(Looper.getMainLooper());
            if (PhotographUtils.photographListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        photographListener.onSuccess();
                    }
                });
            }

            receiveImageUtils.start();
            return 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Renders the bitmap through the current filter in an offscreen EGL surface
    private static Bitmap applyFilter(Bitmap bmp, String mFilePath) {
        if (bmp == null)
            return null;
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // A fresh EGL context and an offscreen surface the size of the bitmap, so the result keeps
        // the source's dimensions; every GL object made here is released before returning.
        EglCore mEglCore = new EglCore();
        WindowSurface mRecordWindowSurface = new WindowSurface(mEglCore, bmpWidth, bmpHeight);
        mRecordWindowSurface.makeCurrent();

        BitmapFilter bitmapFilter = new BitmapFilter();
        bitmapFilter.setBitmap(bmp, bmpWidth, bmpHeight);
        // Uses whatever setFilterType last set at the moment of this call, SOURCE by default.
        FilterType currentFilterType = filterType;
        GlFilter mDisplayFilter = FilterFactory.createFilter(currentFilterType);
        int mIncomingTextureId = BufferUtils.createTexture(bitmapFilter.getTextureTarget());
        bitmapFilter.onOutputSizeChanged(bmpWidth, bmpHeight);
        bitmapFilter.initFramebuffer(bmpWidth, bmpHeight);
        bitmapFilter.setImageSize(bmpWidth, bmpHeight);
        mDisplayFilter.onOutputSizeChanged(bmpWidth, bmpHeight);
        mDisplayFilter.setImageSize(bmpWidth, bmpHeight);

        mRecordWindowSurface.makeCurrent();
        // BitmapFilter first draws the bitmap into an offscreen texture, then the chosen filter
        // draws that texture onto the window surface, which toBitmap reads back.
        int mCurrentTextureId = bitmapFilter.drawToTexture(mIncomingTextureId);
        mDisplayFilter.draw(mCurrentTextureId);

        Bitmap newBmp = mRecordWindowSurface.toBitmap();
        bitmapFilter.destroy();
        mDisplayFilter.destroy();
        mRecordWindowSurface.release();
        mEglCore.release();
        return newBmp;
    }

    /**
     * Read by applyFilter, which only runs when ConfigureInfo.ORIGINAL_FILTER is set.
     */
    private static FilterType filterType = FilterType.SOURCE;

    public static void setFilterType(FilterType filterTypeX) {
        filterType = filterTypeX;
    }

    public static void setWatermark(Watermark watermark) {
        PhotographUtils.watermark = watermark;
    }

    public static void setScaleEnabled(boolean isScale) {
        scaleEnabled = isScale;
    }

    /**
     * Checked at the start of each saveGlPixels call; while unset it is null and nothing is saved.
     */
    public static void setMediaSave(MediaSave mediaSave) {
        PhotographUtils.mediaSave = mediaSave;
    }

    private static Bitmap rotateBitmap(Bitmap bmp, int degree) {
        Matrix matrix = new Matrix();
        // A 180-degree turn keeps width and height, so the result has the source's size.
        matrix.postRotate(degree);
        return Bitmap.createBitmap(
                bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, false);
    }

    private static Bitmap mirrorBitmap(Bitmap bmp) {
        Matrix matrix = new Matrix();
        // Scaling by -1 flips x around zero and the translate by the width moves the image back
        // into range, so x becomes width - x.
        matrix.setScale(-1, 1);
        matrix.postTranslate(bmp.getWidth(), 0);
        return Bitmap.createBitmap(
                bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                matrix, false);
    }

    private static boolean isBitmapEmpty(Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    private static Bitmap drawWatermark(Bitmap bitmap) {
        // With no watermark or empty text the same bitmap comes back unrecycled; otherwise
        // drawText returns a copy and recycles this one.
        if (watermark == null)
            return bitmap;
        if (TextUtils.isEmpty(watermark.getText()))
            return bitmap;

        return drawText(bitmap, watermark.getText(), watermark.getSize(), watermark.getColor(), true);
    }

    private static Bitmap drawText(Bitmap src, String text, int textSize, int textColor, boolean recycle) {
        if (isBitmapEmpty(src) || text == null) {
            return null;
        }
        // Margin and text size are given in dp and converted with the app's display density, e.g.
        // a 10 dp margin is 20 px at density 2.
        int margin = ViewUtils.dpToPx(BaseApplication.getInstance(), watermark.getMargin());
        int textSizeDimen = ViewUtils.dpToPx(BaseApplication.getInstance(), textSize);

        // Canvas draws only into a mutable bitmap and the source may be immutable, so the text
        // goes onto a mutable copy.
        Bitmap ret = src.copy(src.getConfig(), true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(ret);
        paint.setColor(textColor);
        paint.setTextSize(textSizeDimen);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float x = 0;
        float y = 0;

        // y is the text baseline. With a top direction the glyphs' top sits on the margin line
        // (bounds.top is negative); with a bottom one descenders fall below it. The final branch
        // covers RIGHT_BOTTOM and any other direction.
        if (Watermark.Direction.LEFT_TOP == watermark.getDirection()) {
            x = margin;
            // Example: a 20 px margin and bounds.top of -30 give a baseline at y = 50.
            y = margin - bounds.top;
        } else if (Watermark.Direction.LEFT_BOTTOM == watermark.getDirection()) {
            x = margin;
            y = src.getHeight() - margin;
        } else if (Watermark.Direction.RIGHT_TOP == watermark.getDirection()) {
            // Example: a 200 px wide text on a 1920 px wide bitmap with a 20 px margin starts at x
            // = 1700.
            x = src.getWidth() - bounds.width() - margin;
            y = margin - bounds.top;
        } else {
            x = src.getWidth() - bounds.width() - margin;
            y = src.getHeight() - margin;
        }

        canvas.drawText(text, x, y, paint);
        // The source is recycled only after the copy has been drawn, and the check keeps it from
        // being recycled twice.
        if (recycle && !src.isRecycled()) {
            src.recycle();
        }

        return ret;
    }

    public static void setSavePicturesListener(SavePicturesListener savePicturesListener) {
        PhotographUtils.savePicturesListener = savePicturesListener;
    }

    public static void setPhotographListener(OnPhotographListener photographListener) {
        PhotographUtils.photographListener = photographListener;
    }
}
