/*
 * Shows a title-less screen for one e-coupon whose id arrives as an intent extra. onCreate loads
 * the coupon from DataManager and fills the message with the coupon title in the app language.
 * When the coupon has an image path, it also loads a bitmap downscaled to the screen width. The
 * close button finishes the activity, while the confirm button passes the coupon's merchant id to
 * MainActivity and then finishes. _ecoupon is set in onCreate and read later by showDetails, so
 * clicks rely on onCreate having loaded it.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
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
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.main.AppManager;

public class ECouponNotificationActivity extends Activity
        implements View.OnClickListener
{
    /**
     * Callers put the coupon id under this key, and onCreate reads it back with getIntExtra.
     */
    public static final String KEY_ECOUPON_ID = "ECouponId";
    private static final String DEBUG_TAG = "ECouponNotificationActivity";

    private ECoupon _ecoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        ///////////////////////////////////////////////////////////////////////
        // Initialization
        ///////////////////////////////////////////////////////////////////////
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecoupon_notification);

        String appLanguage = AppManager.getInstance(this).getAppLanauage().getName();
        // A missing extra yields 0, which is then looked up like any other id.
        int ecouponId = getIntent().getIntExtra(KEY_ECOUPON_ID, 0);

        ///////////////////////////////////////////////////////////////////////
        // Get the ecoupon
        ///////////////////////////////////////////////////////////////////////
        _ecoupon = DataManager.getInstance(this).getECouponById(ecouponId);

        ///////////////////////////////////////////////////////////////////////
        // Show content
        ///////////////////////////////////////////////////////////////////////

        // message
        String message = getString(R.string.MERCHANT_ECOUPON_NOTIFICATION_TITLE,
                _ecoupon.getTitle(appLanguage));
        TextView messageText = (TextView) findViewById(R.id.ecoupon_notification_text_message);
        messageText.setText(message);

        // close button
        ImageButton closeButton = (ImageButton) findViewById(R.id.ecoupon_notification_button_cancel);
        closeButton.setOnClickListener(this);

        // show detail button
        Button showDetailButton = (Button) findViewById(R.id.ecoupon_notification_button_confirm);
        showDetailButton.setOnClickListener(this);

        // image
        if(BZUtils.isNullOrEmptyString(_ecoupon.getImage()) == false) {
            String ecouponRelativePath = _ecoupon.getImage();
            String ecouponFullPath = AppManager.getInstance(this).getMerchantCouponImagePath(ecouponRelativePath);
            Bitmap ecouponImage = loadAndResizeBitmap(this, ecouponFullPath);
            ImageView ecouponPhotoImageView = (ImageView) findViewById(R.id.ecoupon_notification_image_content);
            ecouponPhotoImageView.setImageBitmap(ecouponImage);
            ecouponPhotoImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(DEBUG_TAG, "onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onClick(View v)
    {
        // Both buttons use this activity as their listener, so the view id decides the action;
        // other ids do nothing.
        switch(v.getId())
        {
            case R.id.ecoupon_notification_button_cancel:
            {
                finish();
                break;
            }

            case R.id.ecoupon_notification_button_confirm:
            {
                // Show the e-coupon details
                showDetails();
                break;
            }
        }
    }

    private void showDetails()
    {
        ///////////////////////////////////////////////////////////////////////
        // Open the merchant's e-coupon in the main activity and close the
        // current activity
        ///////////////////////////////////////////////////////////////////////
        int merchantId = _ecoupon.getMerchantId();

        Intent intent = new Intent(this, MainActivity.class);
        // Activities above an existing MainActivity in the task are closed, so no extra copy ends
        // up stacked on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intentLaunchOption", "launchOptionShowECoupon");
        intent.putExtra("intentMerhcnatId", merchantId);
        startActivity(intent);
        // Finishing here removes this screen, so pressing Back in MainActivity does not return to
        // the notification.
        finish();
    }
    private Bitmap loadAndResizeBitmap(Context context, String filename)
    {
        Bitmap adaptedBitmap = null;

        // Get the dimensions of the original bitmap
        Point originalImageSize = BZImage.getBitmapSize(context, filename);
        // A missing size, or a size of 0 by 0, yields null and leaves the image view without a
        // bitmap.
        if(originalImageSize == null || (originalImageSize.x == 0 && originalImageSize.y == 0)) {
            return adaptedBitmap;
        }

        // Get screen size
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        wm.getDefaultDisplay().getSize(screenSize);

        // The sample size is image width over screen width, rounded up: a 2000 px image on a 1080
        // px screen gives ceil(1.85) = 2, and any image no wider than the screen gives 1. Only
        // width is compared; height plays no part.
        int inSampleSize = (int) Math.ceil((float)originalImageSize.x / screenSize.x);
        adaptedBitmap = BZImage.loadBitmap(context, filename, inSampleSize);

        Log.d("ECouponNotificationActivity", "screen width: " + screenSize.x + " | image width: " + originalImageSize.x + " | sample size" + inSampleSize);

        return adaptedBitmap;
    }

}
