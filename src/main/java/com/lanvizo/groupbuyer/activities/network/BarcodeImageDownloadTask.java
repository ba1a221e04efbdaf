/*
 * Fetches the barcode image for one coupon code on a background thread and keeps a PNG copy under
 * the app's files directory, optionally showing it in an ImageView. doInBackground first tries the
 * cached file, then calls the barcode API with the code as a parameter. parseResponse saves the
 * image and, only when no listener was given, decodes a bitmap sized to the view through
 * resizeBitmap. onPostExecute shows that bitmap and passes the cache path to a listener, so a
 * listener caller gets a path and never a bitmap.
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
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class BarcodeImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String DEBUG_TAG = "BarcodeImageDownloadTask";

    /**
     * Called from onPostExecute with the coupon's cache path, whether or not the download or save
     * succeeded.
     */
    public interface CompleteListener {
        public void onDownloadComplete(String imagePath);
    }

    private Context _context;
    private String _couponCode;
    private int _dealId;
    /**
     * When non-null, the task only fills the file, and no bitmap is decoded or shown.
     */
    private CompleteListener _listener = null;
    /**
     * Weak, so the pending task does not keep the view alive; once the view is collected, width
     * and height stay 0 and display is skipped.
     */
    private WeakReference<ImageView> _imageViewRef;

    public BarcodeImageDownloadTask(Context context, int dealId, String couponCode, ImageView imageView, CompleteListener listener) {
        _context = context;
        _dealId = dealId;
        _couponCode = couponCode;
        _imageViewRef = new WeakReference<ImageView>(imageView);
        _listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        int imageViewWidth = 0;
        int imageViewHeight = 0;

        if (_imageViewRef != null) {
            ImageView imageView = _imageViewRef.get();
            if (imageView != null) {
                imageViewWidth = imageView.getWidth();
                imageViewHeight = imageView.getHeight();
            }
        }

        Bitmap bmp = null;
        String targetFilename = AppManager.getInstance(_context).getCouponImagePath(_dealId, _couponCode);

        // Without a listener, a cached file that BZImage can load is returned directly and no
        // request is made.
        if (_listener == null) {
            bmp = BZImage.loadBitmap(_context, targetFilename, imageViewWidth, imageViewHeight);

            if (bmp != null) {
                return bmp;
            }
        }
        else {
            // With a listener, only the stored file's dimensions are read, and a point with
            // neither coordinate equal to -1 ends the task with null, skipping the download.
            Point point = BZImage.getBitmapSize(_context, targetFilename);

            if (point != null) {
                if (point.x != -1 && point.y != -1) {
                    return null;
                }
            }
        }

        String url = AppManager.getInstance(_context).getApiUrlString("API_CONSTANT_PATH_GET_BARCODE_IMAGE");
        HttpTask task = new HttpTask();
        task.setUrlString(url);
        task.setRequestMethod(HttpTask.RequestMethod.GET);

        task.addParameter("barcode", _couponCode);

        HttpResult result = task.connect();

        // The query string is appended after the request, giving the full address that
        // saveImageToAppDataFolder fetches again to write the file.
        url += "?barcode="+ _couponCode;

        bmp = parseResponse(result, targetFilename, url);

        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // Drops the bitmap of a cancelled task so the view is left unchanged; the listener call
        // below does not depend on this.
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
            // Recomputed from the same deal id and coupon code as in doInBackground, so it names
            // the file that was checked or written.
            String sourcePath = AppManager.getInstance(_context).getCouponImagePath(_dealId, _couponCode);
            _listener.onDownloadComplete(sourcePath);
        }
    }

    /**
     * Returns null when the response has no data or a listener is set. A failed save is only
     * logged, and the response bytes are still decoded for display.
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
     * Uses data and targetFilename only for the null check. The file content comes from a new GET
     * of _sourcePath, decoded and re-encoded as PNG at quality 100 under getFilesDir(). Returns
     * false if any step throws, including a decode that leaves bitmap null.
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
            // Creates missing parent folders so nested names from getCouponImagePath can be
            // written.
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
            // A failure closing fos marks the save as failed, while one closing input does not.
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
        // A listener only needs the saved file, so decoding is skipped entirely.
        if (_listener != null) {
            // No need to resize the image
            return null;
        }

        Bitmap ret = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // With no known view size, the image is decoded at its full dimensions.
        if (viewWidth == 0 && viewHeight == 0) {
            ret = BitmapFactory.decodeByteArray(respData, 0, respData.length, options);
        }
        else {
            // First decode with inJustDecodeBounds=true to check dimensions
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(respData, 0, respData.length, options);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = BZImage.getResizedDimension(viewWidth, viewHeight, actualWidth, actualHeight);
            // The arguments are swapped relative to the line above so the same helper yields the
            // height.
            int desiredHeight = BZImage.getResizedDimension(viewHeight, viewWidth, actualHeight, actualWidth);

            // Decode with the best matching sample size.
            options.inJustDecodeBounds = false;

            options.inSampleSize = BZImage.findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);

            Bitmap tempBitmap = BitmapFactory.decodeByteArray(respData, 0, respData.length, options);
            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                // Example: if the sampled decode gives 400x300 and the desired size is 200x150, it
                // is scaled to exactly 200x150 and the intermediate is recycled. A null decode
                // falls through to the else branch and returns null.
                ret = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                ret = tempBitmap;
            }
        }

        return ret;
    }
}
