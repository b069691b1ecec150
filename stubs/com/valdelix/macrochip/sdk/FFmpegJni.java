/*
 * Stand-in for the native FFmpeg mixer (a JNI library, not rebuilt here): it mixes nothing and
 * says so, so a recording is kept as it is.
 */
package com.valdelix.macrochip.sdk;

public class FFmpegJni {
    /** @return 0 when the mix was written; here always -1, nothing was mixed */
    public static int addBgMusic(String videoPath, String musicPath, String outputPath) {
        return -1;
    }
}
