/*
 * Fetches a gift image in the background, shows it in an ImageView, and can report the stored file
 * path to a CompleteListener. doInBackground maps the gift id and URL to a local file through
 * AppManager and decodes it if it loads. Otherwise HttpTask downloads the URL, parseResponse saves
 * the bytes, and resizeBitmap decodes them to the view's size. onPostExecute sets the bitmap and
 * then calls the listener with the same path, recomputed from _giftId and _sourcePath.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZImage;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.lang.ref.WeakReference;

public class GiftImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

	private static final String DEBUG_TAG = "GiftImageDownloadTask";

	private Context                _context;
	private int                    _giftId;
	private String                 _sourcePath;
	private WeakReference<ImageView> _imageViewRef;
	/**
	 * A listener here does not stop the bitmap from being loaded and shown; it only adds the
	 * completion callback.
	 */
	private CompleteListener       _listener;

	public GiftImageDownloadTask(Context context, int giftId, String sourcePath, ImageView imageView, CompleteListener listener) {
		_context = context;
		_giftId = giftId;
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

		// A null or empty URL yields a null result, though the listener is still called in
		// onPostExecute.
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

			String filePath = AppManager.getInstance(_context).getGiftImagePath(_giftId, _sourcePath);

			// The stored file is tried first; the network is used only when this returns null.
			bitmap = BZImage.loadBitmap(_context, filePath, ivWidth, ivHeight);
			if (bitmap == null) {
				HttpTask connection = new HttpTask();
				connection.setRequestMethod(HttpTask.RequestMethod.GET);
				connection.setUrlString(_sourcePath);

				HttpResult response = connection.connect();
				bitmap = parseResponse(response, filePath);
			}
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

		// Called on every completion where a listener is set, even when the result is null.
		if (_listener != null) {
			String filePath = AppManager.getInstance(_context).getGiftImagePath(_giftId, _sourcePath);
			_listener.onDownloadComplete(filePath);
		}
	}

	private Bitmap parseResponse(HttpResult response, String filePath) {
		Bitmap bitmap = null;

		byte[] responseData = response.getResponseData();
		if (responseData != null) {
			// A failed save is only logged; the downloaded bytes are still decoded and returned.
			boolean success = BZFile.saveFileToAppDataFolder(_context, responseData, filePath);
			if (!success) {
				Log.e(DEBUG_TAG, "### Failed to save image to: " + filePath);
			}

			// The view is read again here rather than reusing doInBackground's values, so the size
			// reflects the view's state after the download.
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

		Options options = new Options();

		// A 0x0 size means there is no measured view, so the image is decoded at full size.
		if (ivWidth == 0 && ivHeight == 0) {
			bitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);
		} else {
			// A bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			int width = options.outWidth;
			int height = options.outHeight;

			int desiredWidth = BZImage.getResizedDimension(ivWidth, ivHeight, width, height);
			int desiredHeight = BZImage.getResizedDimension(ivHeight, ivWidth, height, width);

			options.inJustDecodeBounds = false;
			options.inSampleSize = BZImage.findBestSampleSize(width, height, desiredWidth, desiredHeight);
			Bitmap tempBitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			// For example, a 400x300 sampled decode with a 200x150 target is scaled down and the
			// sampled copy recycled; a decode already within bounds is returned unchanged.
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
