/*
 * Fetches a mission image over HTTP on a background thread and saves it under a local path derived
 * from the source URL. It then either shows the image in an ImageView or reports the saved path to
 * a listener. With no listener, doInBackground first tries to load the saved file at the view's
 * size and downloads only if that fails; parseResponse saves the bytes and resizeBitmap decodes
 * them for onPostExecute to display. With a listener, no bitmap is ever decoded: the task only
 * makes sure the file is on disk, and onPostExecute hands over the path.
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

public class MissionImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

	private static final String DEBUG_TAG = "MissionImageDownloadTask";
	
	public interface CompleteListener {
		
		void onDownloadComplete(String path);
		
	}
	
	private Context _context;
	/**
	 * Held weakly so a pending task does not keep a discarded view alive; a collected view means a
	 * 0x0 size and nothing displayed.
	 */
	private WeakReference<ImageView> _imageViewRef;
	private String _sourcePath;
	private CompleteListener _listener;
	
	public MissionImageDownloadTask(Context context, String sourcePath, ImageView imageView, CompleteListener listener) {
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
		if (BZUtils.isNullOrEmptyString(_sourcePath)) {
			return null;
		}
		
		// These stay at 0 when the view is gone or not laid out yet; resizeBitmap treats 0x0 as a
		// decode at full size.
		int requestWidth = 0;
		int requestHeight = 0;
		
		if (_imageViewRef != null) {
			ImageView imageView = _imageViewRef.get();
			
			if (imageView != null) {
				requestWidth = imageView.getWidth();
				requestHeight = imageView.getHeight();
			}
		}
		
		String savingPath = AppManager.getInstance(_context).getMissionImagePath(_sourcePath);
		
		if (_listener == null) {
			Bitmap bitmap = BZImage.loadBitmap(_context, savingPath, requestWidth, requestHeight);
			
			if (bitmap != null) {
				return bitmap;
			}
		} else {
			Point point = BZImage.getBitmapSize(_context, savingPath);
			
			// A -1 in either dimension is taken to mean no usable saved file, and only then does
			// the download go ahead.
			if (point != null && point.x != -1 && point.y != -1) {
				// We already have the image file ready for use
				return null;
			}
		}
		
		HttpTask httpTask = new HttpTask();
		
		httpTask.setRequestMethod(HttpTask.RequestMethod.GET);
		httpTask.setUrlString(_sourcePath);
		
		HttpResult httpResult = httpTask.connect();
		
		// A failed request still reaches parseResponse, which returns null when the response
		// carries no data.
		return parseResponse(httpResult, savingPath);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task drops its bitmap so nothing is shown; the listener below is still
		// called.
		if (isCancelled()) {
			bitmap = null;
		}
		
		if (_imageViewRef != null && bitmap != null) {
			ImageView imageView = _imageViewRef.get();
			
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
			}
		}
		
		// Called whether the file was already there, freshly saved, failed to save or never
		// downloaded, so the listener should check the file at this path itself.
		if (_listener != null) {
			String imagePath = AppManager.getInstance(_context).getMissionImagePath(_sourcePath);
			_listener.onDownloadComplete(imagePath);
		}
	}
	
	// Private methods
	
	private Bitmap parseResponse(HttpResult httpResult, String savingPath) {
		Bitmap bitmap = null;
		byte[] responseData = httpResult.getResponseData();
		
		if (responseData != null) {
			// A failed save is only logged; the bytes are still passed on to be decoded.
			boolean ret = BZFile.saveFileToAppDataFolder(_context, responseData, savingPath);
			
			if (!ret) {
				Log.e(DEBUG_TAG, "### Failed to save image to: " + savingPath);
			}
			
			int requestWidth = 0;
			int requestHeight = 0;
			
			if (_imageViewRef != null) {
				ImageView imageView = _imageViewRef.get();
				
				if (imageView != null) {
					requestWidth = imageView.getWidth();
					requestHeight = imageView.getHeight();
				}
			}
			
			bitmap = resizeBitmap(responseData, requestWidth, requestHeight);
		}
		
		return bitmap;
	}
	
	private Bitmap resizeBitmap(byte[] bytes, int requestWidth, int requestHeight) {
		// Listener mode needs only the saved file, so decoding is skipped and null reaches
		// onPostExecute.
		if (_listener != null) {
			return null;
		}
		
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		if (requestWidth == 0 && requestHeight == 0) {
			// If the thumbnail's width and height are not given, just use the original image
			Log.d(DEBUG_TAG, "resizeBitmap: " + _sourcePath);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} else {
			// The first pass reads only the image bounds without allocating pixels. The real
			// decode then subsamples by inSampleSize. Any result still larger than the desired
			// size is scaled down exactly, and the intermediate bitmap is recycled.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			
			int actualWidth = options.outWidth;
			int actualHeight = options.outHeight;
			
			int desiredWidth = BZImage.getResizedDimension(requestWidth, requestHeight, actualWidth, actualHeight);
			int desiredHeight = BZImage.getResizedDimension(requestHeight, requestWidth, actualHeight, actualWidth);
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = BZImage.findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
			Bitmap resizedBitmap  = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			
			if (resizedBitmap != null && (resizedBitmap.getWidth() > desiredWidth || resizedBitmap.getHeight() > desiredHeight)) {
				bitmap = Bitmap.createScaledBitmap(resizedBitmap, desiredWidth, desiredHeight, true);
				resizedBitmap.recycle();
			} else {
				bitmap = resizedBitmap;
			}
		}
		
		return bitmap;
	}
	
}
