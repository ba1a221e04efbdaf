/*
 * Shows one stored location notification and lets the user dismiss it or follow it. onCreate looks
 * it up in DataManager by the intent's id, sets its message in the app's language and, when it
 * names an image file, shows that file loaded with a sample size from the screen width. Cancel
 * closes the screen. Confirm opens the notification's URL through ACTION_VIEW, or MainActivity on
 * its deal when there is no URL, and then closes.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beyondz.android.library.BZImage;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.LocationNotification;
import com.lanvizo.groupbuyer.activities.main.AppManager;

public class LocationNotificationActivity extends Activity
implements View.OnClickListener {
	private static final String	DEBUG_TAG          = "LocationNotificationActivity";

	/** INTENT PARAM */
	public static final String KEY_NOTIFICATION_ID = "NotificationId";

	private LocationNotification _notification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location_notification);

		// The language name picks which text getMessage returns.
		String lang = AppManager.getInstance(this).getAppLanauage().getName();

		// Get persisted notification.
		Intent intent = getIntent();
		// A missing extra falls back to id 0.
		int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, 0);
		DataManager store = DataManager.getInstance(this);
		_notification = store.getLocationNotificationById(notificationId);

		// Message text view.
		TextView message = (TextView) findViewById(R.id.location_notification_text_message);
		message.setText(_notification.getMessage(lang));

		// Cancel button.
		ImageButton buttonCancel = (ImageButton) findViewById(R.id.location_notification_button_cancel);
		buttonCancel.setOnClickListener(this);

		// Confirm button.
		Button buttonConfirm = (Button) findViewById(R.id.location_notification_button_confirm);
		buttonConfirm.setOnClickListener(this);

		// The image view is made visible only when a file name is set; the bitmap set on it can
		// still be null if its size cannot be read.
		if (!BZUtils.isNullOrEmptyString(_notification.getImageFile())) {
			String imagePath = AppManager.getInstance(this).getLocationNotificationImagePath(_notification.getImageFile());
			Bitmap bitmap = loadAndResizeBitmap(this, imagePath);
			ImageView imageContent = (ImageView) findViewById(R.id.location_notification_image_content);
			imageContent.setImageBitmap(bitmap);
			imageContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(DEBUG_TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.location_notification_button_cancel:
				finish();
				break;

			case R.id.location_notification_button_confirm:
				showDetails();
				break;

			default:
				break;
		}
	}

	private void showDetails() {
		int dealId = _notification.getDealId();
		String url = _notification.getUrl();

		// A non-empty URL wins over the deal id and is handed to whatever app handles ACTION_VIEW
		// for it.
		if (!BZUtils.isNullOrEmptyString(url)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} else {
			// Show deal.
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP closes any activities above an existing MainActivity in the task before
			// the deal extras are delivered.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("intentLaunchOption", "launchOptionShowDealDetail");
			intent.putExtra("intentDealId", dealId);
			startActivity(intent);
		}

		// Finish this activity.
		finish();
	}

	private Bitmap loadAndResizeBitmap(Context context, String filePath) {
		Bitmap bitmap = null;

		Point imageSize = BZImage.getBitmapSize(context, filePath);
		// No size, or a 0x0 size, returns null without loading anything.
		if (imageSize == null || (imageSize.x == 0 && imageSize.y == 0)) {
			return bitmap;
		}

		WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
		Point screenSize = new Point();
		wm.getDefaultDisplay().getSize(screenSize);

		// Calculate sample size.
		int sampleSize = (int) Math.ceil((float) imageSize.x / screenSize.x);

		// Load resized bitmap.
		bitmap = BZImage.loadBitmap(context, filePath, sampleSize);
		Log.d(DEBUG_TAG, "screen width: " + screenSize.x + " | image width: " + imageSize.x + " | sample size" + sampleSize);
		return bitmap;
	}
}
