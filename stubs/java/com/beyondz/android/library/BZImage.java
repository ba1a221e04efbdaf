// Stand-in for the maker's helper library (com.beyondz.android.library): bitmaps stored in the
// app data folder, their size and the sample size used to decode them smaller.
package com.beyondz.android.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;

public final class BZImage {
    private BZImage() {
    }

    /** The stored image's size, or (-1,-1) when it is missing or cannot be decoded. */
    public static Point getBitmapSize(Context context, String relativePath) {
        File file = new File(context.getFilesDir(), relativePath);
        if (!file.isFile()) {
            return new Point(-1, -1);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Point(-1, -1);
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /** Decodes to fit within reqWidth x reqHeight (0 = no limit); null if missing/undecodable. */
    public static Bitmap loadBitmap(Context context, String relativePath, int reqWidth, int reqHeight) {
        Point size = getBitmapSize(context, relativePath);
        if (size.x <= 0) {
            return null;
        }
        if (reqWidth == 0 && reqHeight == 0) {
            return loadBitmap(context, relativePath, 1);
        }
        int desiredWidth = Math.max(1, getResizedDimension(reqWidth, reqHeight, size.x, size.y));
        int desiredHeight = Math.max(1, getResizedDimension(reqHeight, reqWidth, size.y, size.x));
        Bitmap bitmap = loadBitmap(context, relativePath, findBestSampleSize(size.x, size.y, desiredWidth, desiredHeight));
        if (bitmap != null && (bitmap.getWidth() > desiredWidth || bitmap.getHeight() > desiredHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(Context context, String relativePath, int inSampleSize) {
        File file = new File(context.getFilesDir(), relativePath);
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, inSampleSize);
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The primary side of the actual image once it is fitted, aspect ratio kept, within
     * maxPrimary x maxSecondary; a limit of 0 means that side is free.
     */
    public static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary, int actualSecondary) {
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        if (maxPrimary == 0) {
            return (int) (actualPrimary * ((double) maxSecondary / actualSecondary));
        }
        if (maxSecondary == 0) {
            return maxPrimary;
        }
        // Shrink the primary side further when the secondary side would pass its limit.
        double ratio = (double) actualSecondary / actualPrimary;
        if (maxPrimary * ratio > maxSecondary) {
            return (int) (maxSecondary / ratio);
        }
        return maxPrimary;
    }

    /** The largest power of two not above the smaller of the two shrink ratios. */
    public static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        if (desiredWidth <= 0 || desiredHeight <= 0) {
            return 1;
        }
        double ratio = Math.min((double) actualWidth / desiredWidth, (double) actualHeight / desiredHeight);
        int sampleSize = 1;
        while (sampleSize * 2 <= ratio) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
