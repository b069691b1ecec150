/*
 * Checks base-library helpers under the Robolectric application: media file names in the save
 * folder, the preferences wrapper, the distance formula, and the app-wide auto exit and crash
 * handling. The save folder and the exit timer come from the application's start-up, so they are
 * in place before any test runs.
 */
package com.valdelix.baselibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.utils.LocationHelper;
import com.valdelix.baselibrary.utils.MediaFileUtils;
import com.valdelix.baselibrary.utils.SharedPrefHelper;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LibraryUtilsTest {

    @Test
    public void mediaFileNamesGoIntoTheSaveFolder() {
        File saveDir = new File(BaseApplication.SAVE_PATH);
        assertTrue(saveDir.isDirectory());
        String mp4 = MediaFileUtils.createMp4FilePath(BaseApplication.SAVE_PATH);
        // Eight digits, an underscore and six digits before .mp4; image names have seven digits in
        // the second group.
        assertTrue(mp4, mp4.matches(".*/\\d{8}_\\d{6}\\.mp4"));
        File image = MediaFileUtils.createImageFile(BaseApplication.SAVE_PATH);
        assertEquals(saveDir, image.getParentFile());
        assertTrue(image.getName(), image.getName().matches("IMG_\\d{8}_\\d{7}\\.jpg"));
    }

    @Test
    public void preferencesKeepValuesAndShareTheDefaultFile() {
        SharedPrefHelper prefs = SharedPrefHelper.getInstance(BaseApplication.getInstance());
        // A blank name gives back the same helper as the default, so both share one file.
        assertSame(prefs, SharedPrefHelper.getInstance("  ", BaseApplication.getInstance()));
        // Values are written with the "2" setters and read with the plain getters; once the key is
        // removed, the getter with a default returns that default.
        prefs.putString2("host", "drone");
        prefs.putInt2("count", 3);
        assertEquals("drone", prefs.getString("host"));
        assertEquals(3, prefs.getInt("count"));
        prefs.remove2("host");
        assertEquals("none", prefs.getString("host", "none"));
    }

    @Test
    public void distanceOfOneDegreeOnTheEquator() {
        // One degree of arc on a sphere of radius 6378137 m is 6378137 × π / 180 = 111319.4908 m;
        // equal points give exactly 0.
        assertEquals(111319.4908, LocationHelper.getDistance(0, 0, 1, 0), 1e-9);
        assertEquals(0.0, LocationHelper.getDistance(10, 20, 10, 20), 0);
    }

    @Test
    public void theAppEndsAfterTenMinutesUnseenAndOnACrash() {
        // MainApplication turns auto exit on with a 10 minute delay.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause().stop();
        // 599 seconds unseen is one short of ten minutes, so the screen is still open.
        ShadowLooper.idleMainLooper(10 * 60 - 1, TimeUnit.SECONDS);
        assertFalse(screen.get().isFinishing());
        // The 600th second finishes it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen.get().isFinishing());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Calling the default handler directly acts as a crash; it must finish the open activity
        // without throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertTrue(other.isFinishing());
    }
}
