/*
 * Loads a Facebook feed image into an ImageView off the UI thread and then redraws one page of a
 * FlipViewController. doInBackground derives a local file path from the feed id and URL through
 * AppManager and decodes that file if it loads. Otherwise it downloads with HttpTask, and
 * parseResponse saves the bytes and has resizeBitmap decode them to the view's size. onPostExecute
 * sets the bitmap and asks the controller to refresh the page at _pageIndex.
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

import com.aphidmobile.flip.FlipViewController;
import com.beyondz.android.library.BZFile;
import com.beyondz.android.library.BZImage;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.lang.ref.WeakReference;

public class FacebookImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

	private static final String DEBUG_TAG = "FacebookImageDownloadTask";

	private Context                _context;
	private String                 _feedId;
	private String                 _sourcePath;
	private WeakReference<ImageView> _imageViewRef;
	/**
	 * Weak like the view reference, so the task never keeps a flip controller alive; a cleared
	 * reference just skips the refresh.
	 */
	private final WeakReference<FlipViewController> _controllerRef;
	/**
	 * Index of the page passed to refreshPage once a bitmap has been produced.
	 */
	private final int _pageIndex;

	public FacebookImageDownloadTask(Context context, String feedId, String sourcePath, ImageView imageView, FlipViewController controller, int pageIndex) {
		_context = context;
		_feedId = feedId;
		_sourcePath = sourcePath;
		_imageViewRef = new WeakReference<ImageView>(imageView);
		_controllerRef = new WeakReference<FlipViewController>(controller);
		_pageIndex = pageIndex;
	}

	public String getSourcePath() {
		return _sourcePath;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;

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

			String filePath = AppManager.getInstance(_context).getFacebookImagePath(_feedId, _sourcePath);

			// The stored copy is tried first; a null result, whether the file is missing or
			// unreadable, triggers the download.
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
		// Nulling the result on cancellation leaves both the view and the flip page untouched.
		if (isCancelled()) {
			result = null;
		}

		if (_imageViewRef != null && result != null) {
			ImageView imageView = _imageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
			}

			// The page is refreshed even if the view reference was cleared, but only when a bitmap
			// came back.
			final FlipViewController controller = _controllerRef.get();
			if (controller != null) {
				controller.refreshPage(_pageIndex);
			}
		}
	}

	private Bitmap parseResponse(HttpResult response, String filePath) {
		Bitmap bitmap = null;

		// Null data means nothing is saved and the task ends with no bitmap.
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

		Options options = new Options();

		// A 0x0 size means there is no measured view, so the image is decoded at full size.
		if (ivWidth == 0 && ivHeight == 0) {
			bitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);
		} else {
			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight, so the
			// image size is known before any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			int width = options.outWidth;
			int height = options.outHeight;

			int desiredWidth = BZImage.getResizedDimension(ivWidth, ivHeight, width, height);
			int desiredHeight = BZImage.getResizedDimension(ivHeight, ivWidth, height, width);

			options.inJustDecodeBounds = false;
			// The sample size chosen from the full and target sizes shrinks the decode itself,
			// before any exact scaling below.
			options.inSampleSize = BZImage.findBestSampleSize(width, height, desiredWidth, desiredHeight);
			Bitmap tempBitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
				bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
				tempBitmap.recycle();
			} else {
				bitmap = tempBitmap;
			}
		}

		return bitmap;
	}

}
