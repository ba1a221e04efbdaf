/*
 * Downloads a deal image from the URL given to the constructor on a background thread, keeps a PNG
 * copy in the app's files directory and can show a view-sized bitmap. doInBackground returns a
 * cached bitmap when one loads, or with a listener returns early once a stored file reports
 * dimensions. Otherwise it issues a GET to the URL and hands the result to parseResponse.
 * parseResponse writes the file and, only without a listener, decodes through resizeBitmap.
 * onPostExecute displays any bitmap and then reports the cache path to the listener, if one was
 * given.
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

import com.beyondz.android.library.BZImage;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class DealImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String DEBUG_TAG = "DealImageDownloadTask";

    /**
     * Receives the cache path computed from the deal id and URL, even when the download or save
     * failed.
     */
    public interface CompleteListener {
        public void onDownloadComplete(String imagePath);
    }

    private Context _context;
    private String _sourcePath;
    private int _dealId;
    /**
     * A non-null listener puts the task in file-only mode, so resizeBitmap returns null and
     * nothing is displayed.
     */
    private CompleteListener _listener = null;
    /**
     * Held weakly so the running task does not keep the view in memory, and a cleared reference
     * just means zero sizes and no display.
     */
    private WeakReference<ImageView> _imageViewRef;

    public DealImageDownloadTask(Context context, int dealId, String sourcePath, ImageView imageView, CompleteListener listener) {
        _context = context;
        _dealId = dealId;
        _sourcePath = sourcePath;
        _imageViewRef = new WeakReference<ImageView>(imageView);
        _listener = listener;
    }

    public String getSourcePath() {
        return _sourcePath;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A null or empty URL ends the task before any cache lookup or request, but onPostExecute
        // still notifies a listener.
        if (BZUtils.isNullOrEmptyString(_sourcePath)) {
            return null;
        }

        int imageViewWidth = 0;
        int imageViewHeight = 0;

        if (_imageViewRef != null) {
            ImageView imageView = _imageViewRef.get();
            if (imageView != null) {
                imageViewWidth = imageView.getWidth();
                imageViewHeight = imageView.getHeight();
            }
        }

        // The cache file name depends on both the deal id and the URL, so a changed URL for the
        // same deal maps to the path getDealImagePath returns for the new pair.
        String targetFilename = AppManager.getInstance(_context).getDealImagePath(_dealId, _sourcePath);

        Bitmap bmp = null;

        // The view-sized cached copy wins when present, avoiding any network traffic.
        if (_listener == null) {
            bmp = BZImage.loadBitmap(_context, targetFilename, imageViewWidth, imageViewHeight);

            if (bmp != null) {
                return bmp;
            }
        }
        else {
            Point point = BZImage.getBitmapSize(_context, targetFilename);

            if (point != null) {
                // Both coordinates must differ from -1 to count as an existing file; otherwise the
                // code falls through to the download.
                if (point.x != -1 && point.y != -1) {
                    return null;
                }
            }
        }

        HttpTask task = new HttpTask();
        task.setRequestMethod(HttpTask.RequestMethod.GET);
        // The request carries no parameters, and the same URL is fetched a second time by
        // saveImageToAppDataFolder to write the file.
        task.setUrlString(_sourcePath);

        HttpResult result = task.connect();

        bmp = parseResponse(result, targetFilename, _sourcePath);

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // A cancelled task shows nothing, yet the listener call below still runs.
        if (isCancelled()) {
            bmp = null;
        }

        if (_imageViewRef != null && bmp != null) {
            ImageView imageView = _imageViewRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(bmp);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        if (_listener != null) {
            // Recomputed exactly as in doInBackground, so the listener gets the same file path
            // that was checked or written.
            String sourcePath = AppManager.getInstance(_context).getDealImagePath(_dealId, _sourcePath);
            _listener.onDownloadComplete(sourcePath);
        }
    }

    /**
     * Returns null when there is no response data. A save failure is only logged, and display
     * still uses the in-memory bytes.
     */
    private Bitmap parseResponse(HttpResult result, String filename, String _sourcePath) {
        byte[] respData = result.getResponseData();
        Bitmap bmpResult = null;

        if (respData != null) {
            boolean ret = saveImageToAppDataFolder(_context, respData, filename, _sourcePath);

            if (!ret) {
                Log.e(DEBUG_TAG, "### Failed to save image to: " + filename);
            }

            int imageViewWidth = 0;
            int imageViewHeight = 0;

            if (_imageViewRef != null) {
                ImageView imageView = _imageViewRef.get();
                if (imageView != null) {
                    imageViewWidth = imageView.getWidth();
                    imageViewHeight = imageView.getHeight();
                }
            }

            bmpResult = resizeBitmap(respData, imageViewWidth, imageViewHeight);
        }

        return bmpResult;
    }

    /**
     * Only the null checks use data; the stored PNG is produced from a separate GET of
     * _sourcePath, decoded and recompressed at quality 100. Any exception, including a null bitmap
     * from a failed decode, yields false.
     */
    public static boolean saveImageToAppDataFolder(Context context, byte[] data,  String targetFilename, String _sourcePath) {
        // Check arguments
        if (data == null || targetFilename == null) {
            return false;
        }

        boolean success = true;
        FileOutputStream fos = null;
        HttpURLConnection connection = null;
        InputStream input = null;

        try {
            // Create a file inside data directory.
            File dir = context.getFilesDir();
            File outputFile = new File(dir, targetFilename);
            // Builds any missing directories so names containing folders from getDealImagePath can
            // be created.
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();

            // Download Image from URL
            URL url = new URL(_sourcePath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();

            // Decode Bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(input);

            // Write the bitmap into the file
            fos = new FileOutputStream(outputFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush();
            fos.close();

            input.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        finally {
            // Closes the streams again on paths where an exception skipped the close in the try,
            // and releases the connection.
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            }
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    private Bitmap resizeBitmap(byte[] respData, int viewWidth, int viewHeight) {
        // In listener mode only the saved file matters, so no bitmap is built.
        if (_listener != null) {
            // No need to resize the image
            return null;
        }

        Bitmap ret = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (viewWidth == 0 && viewHeight == 0) {
            // Reached when the view's size is unknown or zero, and the image is then decoded at
            // full size.
            Log.d(DEBUG_TAG, "resizeBitmap: "+ _sourcePath);
            ret = BitmapFactory.decodeByteArray(respData, 0, respData.length, options);
        }
        else {
            // First decode with inJustDecodeBounds=true to check dimensions
            options.inJustDecodeBounds = true;

            // This pass fills outWidth and outHeight only, without allocating pixels.
            BitmapFactory.decodeByteArray(respData, 0, respData.length, options);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = BZImage.getResizedDimension(viewWidth, viewHeight, actualWidth, actualHeight);
            // Swapping the view and image arguments lets the same helper compute the height.
            int desiredHeight = BZImage.getResizedDimension(viewHeight, viewWidth, actualHeight, actualWidth);

            // Decode with the best matching sample size.
            options.inJustDecodeBounds = false;

            // Sampling at decode time cuts memory before any exact scaling.
            options.inSampleSize = BZImage.findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);

            Bitmap tempBitmap = BitmapFactory.decodeByteArray(respData, 0, respData.length, options);
            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                // Example: if the sampled decode is 800x600 and the desired size is 400x300, the
                // bitmap is scaled to 400x300 and the larger one recycled. A bitmap already within
                // bounds is kept, and a null decode returns null.
                ret = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                ret = tempBitmap;
            }
        }

        return ret;
    }
}
