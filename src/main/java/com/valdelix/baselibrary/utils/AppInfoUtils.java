/*
 * Keeps the Application passed to init and the display size read at that moment, and answers
 * questions about the running app from them: locale language, debuggable flag, context, version
 * name and label. init must run first; until then every method except isChinese dereferences a
 * null Application.
 */
package com.valdelix.baselibrary.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class AppInfoUtils {

    private static Application application;

    /**
     * Set once by init; they stay 0 before it, and nothing here refreshes them later.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static void init(Application application) {
        AppInfoUtils.application = application;
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        AppInfoUtils.screenWidth = dm.widthPixels;
        AppInfoUtils.screenHeight = dm.heightPixels;
    }

    public static boolean isChinese() {
        Locale l = Locale.getDefault();
        // Checks the language code only, so every Chinese region or script variant returns true.
        return l.getLanguage().contains("zh");
    }

    public static boolean isDebuggable() {
        boolean debuggable = false;

        if ((application.getApplicationInfo() != null) && ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
            debuggable = true;
        }
        return debuggable;
    }

    public static Context getContext() {
        return application.getApplicationContext();
    }

    public static String getVersionName() {
        String versionName = "";
        try {
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // A null or empty name gives "", and so does an unknown package, since the catch
            // leaves the initial "" in place.
            if (TextUtils.isEmpty(versionName) || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppLabel() {
        try {
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            // A label given as a plain string leaves labelRes at 0, so getString throws and the
            // catch returns "".
            return application.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
