package com.valdelix.baselibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A Handler on its own thread that keeps each message's what and obj, for the library's tasks to
 * report to.
 */
public class Messages {
    public final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    public final Handler handler;

    public Messages() {
        HandlerThread thread = new HandlerThread("messages");
        thread.start();
        handler = new Handler(thread.getLooper(), msg -> {
            queue.add(new Object[]{msg.what, msg.obj});
            return true;
        });
    }

    /** The obj of the next message with this what, skipping others; fails after 10 s. */
    public Object next(int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object[] message = queue.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && (int) message[0] == what) {
                return message[1] == null ? "" : message[1];
            }
        }
        throw new AssertionError("no message " + what);
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in 10 s", done.getAsBoolean());
    }

    /** The device's original picture as PictureDownloader fetches it, or null when it falls back. */
    public static byte[] fetchOriginal() throws Exception {
        java.util.concurrent.CompletableFuture<byte[]> got = new java.util.concurrent.CompletableFuture<>();
        com.valdelix.baselibrary.transfer.PictureDownloader downloader = new com.valdelix.baselibrary.transfer.PictureDownloader();
        downloader.setListener(new com.valdelix.baselibrary.transfer.PictureDownloader.PictureListener() {
            @Override public void onStart(android.graphics.Bitmap screenshot) { }
            @Override public void onProgress(int progress) { }
            @Override public void onSuccess(byte[] data, String path) { got.complete(data); }
            @Override public void onScreenshots(android.graphics.Bitmap s, String path,
                    com.valdelix.baselibrary.transfer.PictureDownloader.ImageSize size) {
                got.complete(null);
            }
        });
        downloader.start();
        return got.get(10, TimeUnit.SECONDS);
    }
}
