/*
 * Shows a Facebook user's profile picture in an ImageView, fetching it in the background.
 * doInBackground asks AppManager for the user's local file path and decodes that file if it loads.
 * Otherwise it gets the request URL for the user id from AppManager and downloads it with
 * HttpTask, and parseResponse saves the bytes and resizes them through resizeBitmap. onPostExecute
 * sets the bitmap on the UI thread if the view is still held.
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
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.lang.ref.WeakReference;

public class FacebookProfileDownloadTask extends AsyncTask<Void, Void, Bitmap> {

	/**
	 * This is the same tag text as the feed image task, so log messages from both appear under one
	 * tag.
	 */
	private static final String DEBUG_TAG = "FacebookImageDownloadTask";

	private Context                _context;
	private String                 _userId;
	private WeakReference<ImageView> _imageViewRef;

	public FacebookProfileDownloadTask(Context context, String userId, ImageView imageView) {
		_context = context;
		_userId = userId;
		_imageViewRef = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;

		// Unlike the other tasks, there is no empty-input check; the user id alone decides the
		// file path and the URL.
		int ivWidth = 0;
		int ivHeight = 0;
		if (_imageViewRef != null) {
			ImageView imageView = _imageViewRef.get();
			if (imageView != null) {
				ivWidth = imageView.getWidth();
				ivHeight = imageView.getHeight();
			}
		}

		String filePath = AppManager.getInstance(_context).getFacebookProfileImagePath(_userId);
		bitmap = BZImage.loadBitmap(_context, filePath, ivWidth, ivHeight);
		if (bitmap == null) {
			// The download URL is built from the user id only here, after the stored file failed
			// to load.
			String sourcePath = AppManager.getInstance(_context).getFacebookProfileRequestPath(_userId);

			HttpTask connection = new HttpTask();
			connection.setRequestMethod(HttpTask.RequestMethod.GET);
			connection.setUrlString(sourcePath);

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

		// Nothing is set when the task was cancelled, no bitmap came back, or the view was
		// collected.
		if (_imageViewRef != null && result != null) {
			ImageView imageView = _imageViewRef.get();
			if (imageView != null) {
				imageView.setImageBitmap(result);
				imageView.setVisibility(View.VISIBLE);
			}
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

		Options options = new Options();

		// A 0x0 size means there is no measured view, so the image is decoded at full size.
		if (ivWidth == 0 && ivHeight == 0) {
			bitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);
		} else {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			int width = options.outWidth;
			int height = options.outHeight;

			// Target width and height come from one helper called twice, with the width and height
			// arguments swapped.
			int desiredWidth = BZImage.getResizedDimension(ivWidth, ivHeight, width, height);
			int desiredHeight = BZImage.getResizedDimension(ivHeight, ivWidth, height, width);

			options.inJustDecodeBounds = false;
			options.inSampleSize = BZImage.findBestSampleSize(width, height, desiredWidth, desiredHeight);
			Bitmap tempBitmap = BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);

			// For example, a 400x300 sampled decode with a 200x150 target is scaled to 200x150 and
			// the sampled copy recycled.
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
