/*
 * Builds timestamped names and paths for captured images, recordings and streams, creating parent
 * folders where needed. The path builders return canonical absolute paths, or null when
 * canonicalisation throws. The delete helpers remove a file and then its MediaStore row so the
 * gallery stops listing it, and the two scan helpers ask the media scanner to index a new file.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaFileUtils {

    /**
     * Returns a path only and creates neither the file nor its folder. Names come from the current
     * time, so two calls within the same second produce the same name.
     */
    public static File createImageFile(String dir) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH);
        String date = sDateFormat.format(new java.util.Date());
        String fileName = "IMG_" + date + ".jpg";
        return new File(dir, fileName);
    }

    /**
     * Unlike createImageFile, this creates missing parent folders with mkdirs before returning.
     */
    public static File createVga2ImageFile(String dir) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmsss", Locale.ENGLISH);
        String date = sDateFormat.format(new java.util.Date());
        String fileName = "IMG_VGA2_" + date + ".jpg";
        File file = new File(dir, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();// 递归创建不存在的目录
        }
        return file;
    }

    /**
     * The name is the timestamp followed by ".h264", and missing parent folders are created first.
     */
    public static String createH264FilePath(String pathStr) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmsss");
        String date = sDateFormat.format(new java.util.Date());
        String fileName = date + ".h264";
        File file = new File(pathStr, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return absPath;
    }

    /**
     * Unlike the other path builders, this does not create the parent folder, so pathStr must
     * already exist before anything is written there.
     */
    public static String createMp4FilePath(String pathStr) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sDateFormat.format(new java.util.Date());
        String fileName = date + ".mp4";
        File file = new File(pathStr, fileName);
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return absPath;
    }

    /**
     * Follows the same pattern as createMp4FilePath, but adds a "Video_" prefix and creates
     * missing parent folders.
     */
    public static String createVideoFilePath(String pathStr) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sDateFormat.format(new java.util.Date());
        String fileName = "Video_" + date + ".mp4";
        File file = new File(pathStr, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return absPath;
    }

    /**
     * Follows the same pattern as createVideoFilePath, with a "GL_" prefix.
     */
    public static String createGlFilePath(String pathStr) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sDateFormat.format(new java.util.Date());
        String fileName = "GL_" + date + ".mp4";
        File file = new File(pathStr, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return absPath;
    }

    /**
     * The timestamp comes before the "RTSP.avi" suffix, and missing parent folders are created
     * first.
     */
    public static String createRtspFilePath(String pathStr) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmsss");
        String date = sDateFormat.format(new java.util.Date());
        String fileName = date + "RTSP.avi";
        File file = new File(pathStr, fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return absPath;
    }

    /**
     * Returns only a name stem, the timestamp followed by "MJ", with no folder or extension.
     * buildMjFileName returns the same form.
     */
    public static String buildMjPrefix() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmsss");
        String date = sDateFormat.format(new java.util.Date());
        return date + "MJ";
    }

    /**
     * mkdir creates only the last folder, so when a parent is missing nothing is created, yet the
     * canonical path is still returned.
     */
    public static String ensureDirectoryPath(String pathStr) {
        File file = new File(pathStr);
        if (!file.exists()) file.mkdir();
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return absPath;
    }

    public static String buildMjFileName() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmsss");
        String date = sDateFormat.format(new java.util.Date());
        return date + "MJ";
    }

    /**
     * Behaves exactly like ensureDirectoryPath.
     */
    public static String createDirectoryPath(String pathStr) {
        File file = new File(pathStr);
        if (!file.exists()) file.mkdir();
        String absPath = null;
        try {
            absPath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return absPath;
    }

    /**
     * Returns false both when nothing exists at the path and when the delete fails.
     */
    public static boolean deleteFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * The MediaStore rows whose DATA is exactly this path are removed, even if the file delete
     * failed.
     */
    public static boolean deleteImage(String path) {
        boolean flag = false;
        File imgFile = new File(path);
        if (imgFile.exists()) {
            flag = imgFile.delete();
            String where = MediaStore.MediaColumns.DATA + " = ?";
            int state = BaseApplication.getInstance().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{imgFile.getPath()});
            if (state > 0) {
                LogUtils.d("刷新相册成功");
            }
        }
        return flag;
    }

    /**
     * Same exact-path match as deleteImage, applied to the video collection.
     */
    public static boolean deleteVideo(String path) {
        boolean flag = false;
        File videoFile = new File(path);
        if (videoFile.exists()) {
            flag = videoFile.delete();
            String where = MediaStore.MediaColumns.DATA + " = ?";
            int state = BaseApplication.getInstance().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{videoFile.getPath()});
            if (state > 0) {
                LogUtils.d("刷新相册成功");
            }
        }
        return flag;
    }

    /**
     * Picks the largest unit whose value stays below 1024 and formats it with two decimals, so
     * 1536 gives "1.50KB" and 500 gives "500.00B". Zero is handled separately because "#.00" has
     * no required integer digit and would print ".00B".
     */
    public static String formatFileSize(long fileLength) {
        String fileSizeString;

        DecimalFormat df = new DecimalFormat("#.00");
        if (fileLength == 0) {
            fileSizeString = "0B";
        } else if (fileLength < 1024) {
            fileSizeString = df.format((double) fileLength) + "B";
        } else if (fileLength < 1024 * 1024) {
            fileSizeString = df.format((double) fileLength / 1024) + "KB";
        } else if (fileLength < 1024 * 1024 * 1024) {
            fileSizeString = df.format((double) fileLength / (1024 * 1024)) + "MB";
        } else {
            fileSizeString = df.format((double) fileLength / (1024 * 1024 * 1024)) + "GB";
        }
        return fileSizeString;
    }

    public static void broadcastMediaScan(Context context, File file) {
        // Asks the system media scanner, through a broadcast, to index the file so that it appears
        // in the gallery.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public static void scanMediaFile(String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;
        // Scans with the application context and no MIME type, so the scanner derives the type
        // from the file extension. The callback only logs, and only when a content Uri came back.
        MediaScannerConnection.scanFile(BaseApplication.getInstance(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null) {
                    LogUtils.d("刷新相册成功", path, uri.getPath());
                }
            }
        });

    }
}
