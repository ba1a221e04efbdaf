/*
 * Fetches a coupon image on a background thread and either shows it in an ImageView or, when a
 * CompleteListener is given, only stores it on disk. doInBackground maps the source URL to a local
 * file path through AppManager and tries that file first. Otherwise it downloads with HttpTask,
 * and parseResponse saves the bytes and passes them to resizeBitmap. onPostExecute runs on the UI
 * thread, sets the bitmap if one came back, and then notifies the listener.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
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

public class ECouponImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

	private static final String DEBUG_TAG = "ECouponImageDownloadTask";

	private Context                _context;
	private String                 _sourcePath;
	/**
	 * Held weakly so a running task does not keep a discarded view alive; every read checks for a
	 * cleared reference and falls back to a 0x0 size.
	 */
	private WeakReference<ImageView> _imageViewRef;
	/**
	 * A non-null listener switches the task to download-only mode: no bitmap is decoded or
	 * returned, and onDownloadComplete is called instead.
	 */
	private CompleteListener       _listener;

	public ECouponImageDownloadTask(Context context, String sourcePath, ImageView imageView, CompleteListener listener) {
		_context = context;
		_sourcePath = sourcePath;
		_imageViewRef = new WeakReference<ImageView>(imageView);
		_listener = listener;
	}

	public String getSourcePath() {
		return _sourcePath;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;

		// A null or empty path skips all work, so the result is null and only the listener, if
		// any, is called.
		if (BZUtils.isNullOrEmptyString(_sourcePath)) {
			// Do nothing
		} else {
			int ivWidth = 0;
			int ivHeight = 0;
			if (_imageViewRef != null) {
				ImageView imageView = _imageViewRef.get();
				if (imageView != null) {
					ivWidth = imageView.getWidth();
					ivHeight = imageView.getHeight();
				}
			}

			String filePath = AppManager.getInstance(_context).getMerchantCouponImagePath(_sourcePath);

			// Without a listener the stored file is decoded first, sized to the view; only a null
			// result falls through to the download below.
			if (_listener == null) {
				bitmap = BZImage.loadBitmap(_context, filePath, ivWidth, ivHeight);
				if (bitmap != null) {
					return bitmap;
				}
			} else {
				// With a listener we only download the file; skip if it is already stored
				Point bitmapSize = BZImage.getBitmapSize(_context, filePath);
				// A size of -1 in either axis is read as no usable stored file, and only then does
				// the download go ahead.
				if (bitmapSize != null && bitmapSize.x != -1 && bitmapSize.y != -1) {
					return null;
				}
			}

			HttpTask connection = new HttpTask();
			connection.setRequestMethod(HttpTask.RequestMethod.GET);
			connection.setUrlString(_sourcePath);

			HttpResult response = connection.connect();
			bitmap = parseResponse(response, filePath);
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (isCancelled()) {
			result = null;
		}

		if (_imageViewRef != null && result != null) {
			ImageView imageView = _imageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
			}
		}

		// Called whenever a listener is set, whether the file was already present, freshly saved,
		// or the download returned no data.
		if (_listener != null) {
			String filePath = AppManager.getInstance(_context).getMerchantCouponImagePath(_sourcePath);
			_listener.onDownloadComplete(filePath);
		}
	}

	private Bitmap parseResponse(HttpResult response, String filePath) {
		Bitmap bitmap = null;

		byte[] responseData = response.getResponseData();
		if (responseData != null) {
			boolean success = BZFile.saveFileToAppDataFolder(_context, responseData, filePath);
			if (!success) {
				Log.e(DEBUG_TAG, "### Failed to save image to: " + filePath);
			}

			int ivWidth = 0;
			int ivHeight = 0;
			if (_imageViewRef != null) {
				ImageView imageView = _imageViewRef.get();
				if (imageView != null) {
					ivWidth = imageView.getWidth();
					ivHeight = imageView.getHeight();
				}
			}

			bitmap = resizeBitmap(responseData, ivWidth, ivHeight);
		}

		return bitmap;
	}

	private Bitmap resizeBitmap(byte[] responseData, int ivWidth, int ivHeight) {
		Bitmap bitmap = null;

		if (_listener != null) {
			// We just perform download without resize or loading the bitmap into memory
			return bitmap;
		}

		Options options = new Options();

		// Both sizes are 0 when the view is gone or not yet laid out, so the image is decoded at
		// full size.
		if (ivWidth == 0 && ivHeight == 0) {
			Log.d(DEBUG_TAG, "resizeBitmap: " + _sourcePath);
			bitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);
		} else {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			int width = options.outWidth;
			int height = options.outHeight;

			int desiredWidth = BZImage.getResizedDimension(ivWidth, ivHeight, width, height);
			// The arguments are swapped relative to the line above, so the same helper yields the
			// height from the view and image heights.
			int desiredHeight = BZImage.getResizedDimension(ivHeight, ivWidth, height, width);

			options.inJustDecodeBounds = false;
			options.inSampleSize = BZImage.findBestSampleSize(width, height, desiredWidth, desiredHeight);
			Bitmap tempBitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			// The sampled decode can still exceed the target; for example, a 400x300 result with a
			// 200x150 target is scaled down and the larger copy recycled. A result already within
			// bounds is kept as is.
			if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
				bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
				tempBitmap.recycle();
			} else {
				bitmap = tempBitmap;
			}
		}

		return bitmap;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------
	// CompleteListener interface
	//--------------------------------------------------------------------------------------------------------------------------------------------

	public interface CompleteListener {
		void onDownloadComplete(String filePath);
	}

}
