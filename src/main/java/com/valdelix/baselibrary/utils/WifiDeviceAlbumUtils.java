/*
 * Starts device album work on background threads: loading picture or video thumbnails for all
 * items or an index range, downloading or deleting chosen files, and counting items. Each start
 * method clears the shared isNeedTeardown flag, then runs one task on a new Thread with the
 * caller's Handler and returns without waiting. teardown only sets the flag.
 */
package com.valdelix.baselibrary.utils;

import android.os.Handler;

import com.valdelix.baselibrary.ftp.PhotoFtpClient.PhotoCheckTask;
import com.valdelix.baselibrary.ftp.PhotoFtpClient.PhotoCountTask;
import com.valdelix.baselibrary.ftp.PhotoFtpClient.PhotoDownloadTask;
import com.valdelix.baselibrary.ftp.PhotoFtpClient.ThumbLoadTask;
import com.valdelix.baselibrary.ftp.VideoFtpClient.CheckExistenceTask;
import com.valdelix.baselibrary.ftp.VideoFtpClient.CountVideosTask;
import com.valdelix.baselibrary.ftp.VideoFtpClient.DownloadVideoTask;
import com.valdelix.baselibrary.ftp.VideoFtpClient.LoadAlbumTask;
import com.valdelix.baselibrary.model.WifiDeviceAlbumBean;

import java.util.List;

public class WifiDeviceAlbumUtils {

    /**
     * Every task started here shares this flag. A start call made while another task runs also
     * clears a teardown meant for that task, and a teardown made before a start is undone by the
     * start.
     */
    public static boolean isNeedTeardown = false;

    /**
     * Codes step by five from 9000 to 9045, so all are distinct and none overlaps the 1001 to 1020
     * codes in WifiDeviceUpgradeUtils.
     */
    public static final int CONNECT_FAIL = 9000;


    public static final int DOWNLOAD_ONE_PROGRESS = 9005;
    public static final int DOWNLOAD_ONE_COMPLETE = 9010;
    public static final int DOWNLOAD_TOTAL_COMPLETE = 9015;
    public static final int DOWNLOAD_ONE_FAIL = 9020;


    public static final int DELETE_ONE_COMPLETE = 9025;
    public static final int DELETE_ONE_FAIL = 9030;

    public static final int DELETE_TOTAL_COMPLETE = 9035;
    public static final int GET_TOTAL_COUNT = 9040;


    public static final int TEARDOWN = 9045;

    /************************************************************** 相册获取 下载 删除 ****************************************************/

    /**
     * 下载缩略图
     */
    public static void downloadAllPictureThmToDirectory(String directoryURL, Handler callBackHandler) {
        isNeedTeardown = false;
        // The all-items variant passes -1 as both start and end index, while
        // downloadPictureThmToDirectory hands the caller's indices to the same task type.
        new Thread(new ThumbLoadTask(directoryURL, -1, -1, callBackHandler)).start();
    }

    /**
     * 下载缩略图
     */
    public static void downloadPictureThmToDirectory(String directoryURL, int startIndex, int endIndex, Handler callBackHandler) {
        isNeedTeardown = false;
        new Thread(new ThumbLoadTask(directoryURL, startIndex, endIndex, callBackHandler)).start();
    }


    /**
     * 下载缩略图
     */
    public static void downloadAllVideoThmToDirectory(String directoryURL, Handler callBackHandler) {
        isNeedTeardown = false;
        // Same pairing as for pictures, using LoadAlbumTask for videos: -1 and -1 here, the
        // caller's indices in downloadVideoThmToDirectory.
        new Thread(new LoadAlbumTask(directoryURL, -1, -1, callBackHandler)).start();
    }

    /**
     * 下载缩略图
     */
    public static void downloadVideoThmToDirectory(String directoryURL, int startIndex, int endIndex, Handler callBackHandler) {
        isNeedTeardown = false;
        new Thread(new LoadAlbumTask(directoryURL, startIndex, endIndex, callBackHandler)).start();
    }


    /**
     * 下载指定图片原图
     */
    public static void downloadPictureSourceFiles(List<WifiDeviceAlbumBean> albumBeans, String directoryURL, Handler callBackHandler) {
        isNeedTeardown = false;
        // The list reference goes to the task without a copy being made here, and the call returns
        // at once; two calls in a row run on two concurrent threads.
        new Thread(new PhotoDownloadTask(albumBeans, directoryURL, callBackHandler)).start();
    }


    /**
     * 下载指定视频文件
     */
    public static void downloadVideoSourceFiles(List<WifiDeviceAlbumBean> albumBeans, String directoryURL, Handler callBackHandler) {
        isNeedTeardown = false;
        new Thread(new DownloadVideoTask(albumBeans, directoryURL, callBackHandler)).start();
    }


    /**
     * 删除指定图片文件
     */
    public static void deletePictureSourceFiles(List<WifiDeviceAlbumBean> albumBeans, Handler callBackHandler) {
        isNeedTeardown = false;
        // The chosen items and the Handler go to PhotoCheckTask, so nothing is removed on the
        // calling thread.
        new Thread(new PhotoCheckTask(albumBeans, callBackHandler)).start();
    }


    /**
     * 删除指定视频文件
     */
    public static void deleteVideoSourceFiles(List<WifiDeviceAlbumBean> albumBeans, Handler callBackHandler) {
        isNeedTeardown = false;
        new Thread(new CheckExistenceTask(albumBeans, callBackHandler)).start();
    }


    /**
     * 获取全部图片数量
     */
    public static void getAllPictureCount(Handler callBackHandler) {
        isNeedTeardown = false;
        new Thread(new PhotoCountTask(callBackHandler)).start();
    }


    /**
     * 获取全部视频数量
     */
    public static void getAllVideoCount(Handler callBackHandler) {
        isNeedTeardown = false;
        new Thread(new CountVideosTask(callBackHandler)).start();
    }


    /**
     * 中断相册操作
     */
    public static void teardown() {
        // Only flips the flag: it doesn't join or interrupt any thread, and the next start method
        // clears it again.
        isNeedTeardown = true;
    }

}
