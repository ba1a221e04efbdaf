/*
 * Fetches a merchant gift image from a URL in an AsyncTask and caches it at a local path that
 * AppManager derives from the URL. It then either shows the image in an ImageView or reports the
 * saved path to a listener. doInBackground checks the cache first. Only on a miss does it send a
 * GET through HttpTask, save the bytes with BZFile and, without a listener, decode them scaled to
 * the view. With a listener no Bitmap is built: the task returns null, and onPostExecute passes
 * the listener the path. The ImageView is held weakly, and its size is read from the background
 * thread.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZImage;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.lang.ref.WeakReference;

public class MerchantGiftImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    public interface CompleteListener {
        public void onDownloadComplete(String localImagePath);
    }

    private static final String DEBUG_TAG = "MerchantGiftImageDownloadTask";

    private Context _context;
    private String _sourcePath;
    /**
     * Held weakly so a pending download does not keep the view reachable; get() may return null
     * once the view is collected, and every use checks for that.
     */
    private WeakReference<ImageView> _imageViewRef;
    /**
     * Null selects display mode; non-null selects save-and-report mode, in which doInBackground
     * always returns a null bitmap.
     */
    private CompleteListener _listener;

    public MerchantGiftImageDownloadTask(Context context, String sourcePath,
                                         ImageView imageView,
                                         CompleteListener listener) {
        _context = context;
        _sourcePath = sourcePath;
        _imageViewRef = new WeakReference<>(imageView);
        _listener = listener;
    }

    public String getSourcePath() {
        return _sourcePath;
    }

    @Override
    protected Bitmap doInBackground(Void... paramVoids) {

        Bitmap bitmap = null;

        // Check param.
        if (BZUtils.isNullOrEmptyString(_sourcePath))
            return bitmap;

        // A view that is gone or not yet laid out leaves both sizes at 0, which resizeBitmap
        // treats as decode at full size.
        int targetImageWidth = 0;
        int targetImageHeight = 0;

        if (_imageViewRef != null) {
            ImageView imageView = _imageViewRef.get();

            if (imageView != null) {
                targetImageWidth = imageView.getWidth();
                targetImageHeight = imageView.getHeight();
            }
        }

        // Check if image exist.
        String savingPath = AppManager.getInstance(_context).getMerchantGiftImagePath(_sourcePath);

        // The cache test depends on the mode. Display mode counts the file as present only if
        // BZImage.loadBitmap returns a bitmap. Save mode needs only a non-null size from
        // BZImage.getBitmapSize with neither coordinate equal to -1.
        boolean imageExist = false;

        if (_listener == null) {
            // Load bitmap from local path.
            bitmap = BZImage.loadBitmap(_context, savingPath, targetImageWidth, targetImageHeight);

            if (bitmap != null) {
                imageExist = true;
            }
        } else {
            Point bitmapSize = BZImage.getBitmapSize(_context, savingPath);

            if (bitmapSize != null && bitmapSize.x != -1 && bitmapSize.y != -1) {
                imageExist = true;
            }
        }

        // On a miss the download runs synchronously on this worker thread; a failed request gives
        // null data and therefore a null bitmap.
        if (!imageExist) {
            // Initialize http connection task
            HttpTask httpTask = new HttpTask();
            HttpTask.RequestMethod requestMethod = HttpTask.RequestMethod.GET;
            httpTask.setRequestMethod(requestMethod);
            httpTask.setUrlString(_sourcePath);

            // Request server
            HttpResult result = httpTask.connect();

            // Parsing image data
            bitmap = parseResponse(result, savingPath);
        }

        return bitmap;
    }

    /**
     * Runs on the UI thread. The listener gets the local path even when nothing was downloaded or
     * saved, so the path may not point to a usable file.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // Drop the result if the task was cancelled before it completed.
        if (isCancelled()) {
            bitmap = null;
        }

        // If image view and bitmap are valid then display the image
        if (_imageViewRef != null && bitmap != null) {
            ImageView imageView = _imageViewRef.get();

            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        // Notify the listener.
        if (_listener != null) {
            // Recomputed with the same AppManager call and source path that doInBackground used to
            // choose where to save.
            String savingPath = AppManager.getInstance(_context).getMerchantGiftImagePath(_sourcePath);

            _listener.onDownloadComplete(savingPath);
        }
    }

    /**
     * Returns null for a failed request. Otherwise it saves the bytes and returns the bitmap from
     * resizeBitmap, which is always null in listener mode.
     */
    private Bitmap parseResponse(HttpResult result, String savingPath) {
        Bitmap bitmap = null;

        // Get image data.
        byte[] responseData = result.getResponseData();

        // Response data is null when the request did not succeed.
        if (responseData != null) {
            // Save data to application file folder.
            boolean success = BZFile.saveFileToAppDataFolder(_context, responseData, savingPath);
            // A failed save is only logged: the bitmap is still decoded from memory, so the image
            // can show while a later run finds no cached copy.
            if (!success) {
                Log.e(DEBUG_TAG, "### Failed to save image to: " + savingPath);
            }

            // Resize bitmap
            int targetImageWidth = 0;
            int targetImageHeight = 0;

            // The view size is read again after the download, so a view laid out in the meantime
            // contributes its current size.
            if (_imageViewRef != null) {
                ImageView imageView = _imageViewRef.get();

                if (imageView != null) {
                    targetImageWidth = imageView.getWidth();
                    targetImageHeight = imageView.getHeight();
                }
            }

            bitmap = resizeBitmap(responseData, targetImageWidth, targetImageHeight);
        }

        return bitmap;
    }

    /**
     * Returns null at once in listener mode. With both targets at 0 it decodes at full size.
     * Otherwise a bounds-only pass reads the real size, and BZImage supplies the desired size and
     * a sample size. The bytes are then decoded again with that sample size, and any result still
     * larger than desired is scaled down to exactly the desired size.
     */
    private Bitmap resizeBitmap(byte[] responseData, int targetImageWidth, int targetImageHeight) {
        Bitmap bitmap = null;

        if (_listener != null)
            return bitmap;

        // Load options
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();

        // Resize bitmap.
        if (targetImageWidth == 0 && targetImageHeight == 0) {
            Log.d(DEBUG_TAG, "resizeBitmap: " + _sourcePath);
            // decodeByteArray returns null for bytes that are not a decodable image, such as an
            // error page, and that null is what the task returns.
            bitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, loadOptions);
        } else {
            loadOptions.inJustDecodeBounds = true;
            // With inJustDecodeBounds set no pixels are allocated; only outWidth and outHeight are
            // filled, and both are -1 if the data cannot be decoded.
            BitmapFactory.decodeByteArray(responseData, 0, responseData.length, loadOptions);

            int actualImageWidth = loadOptions.outWidth;
            int actualImageHeight = loadOptions.outHeight;

            // Calculate the decode target dimensions.
            int desiredWidth = BZImage.getResizedDimension(targetImageWidth, targetImageHeight, actualImageWidth, actualImageHeight);
            // The arguments are swapped so that the same helper yields the height.
            int desiredHeight = BZImage.getResizedDimension(targetImageHeight, targetImageWidth, actualImageHeight, actualImageWidth);

            // Decode with the best sample size.
            loadOptions.inJustDecodeBounds = false;
            loadOptions.inSampleSize = BZImage.findBestSampleSize(actualImageWidth, actualImageHeight, desiredWidth, desiredHeight);

            Bitmap tempBitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, loadOptions);

            // If necessary, scale down to the exact desired dimensions.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                // For example, a 400x300 decode with a desired size of 200x150 is scaled to
                // exactly 200x150, and the 400x300 intermediate is recycled to free its pixels at
                // once.
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                // Either the decode is already within the desired bounds, or it is null because
                // decoding failed.
                bitmap = tempBitmap;
            }
        }

        return bitmap;
    }

}
