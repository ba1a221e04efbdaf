// Stand-in for the maker's helper library (com.beyondz.android.library): device, app version and
// date helpers, read from android.os.Build, Settings.Secure and the PackageManager.
package com.beyondz.android.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class BZDevice {
    public enum DpiType {
        X, Y
    }

    private BZDevice() {
    }

    /** The version name put through the format ("%s" gives the name itself); "" if unknown. */
    public static String getAppVersionString(Context context, String format) {
        PackageInfo info = getPackageInfo(context);
        String name = info != null && info.versionName != null ? info.versionName : "";
        return String.format(format, name);
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /** Null when the text does not parse with the pattern. */
    public static Date convertDateStringToDate(String dateString, String pattern) {
        if (dateString == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static float convertDpToPx(Context context, float dp, DpiType type) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = type == DpiType.X ? metrics.xdpi : metrics.ydpi;
        return dp * dpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static String getCurrentTimeStringWithFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getOSVersionString() {
        return Build.VERSION.RELEASE;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
