package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lanvizo.groupbuyer.activities.config.UserConfig;

/**
 * Opened from ShareCodeActivity. Shows the member's affiliation link as a QR code, drawn the same
 * way as MemberQRActivity draws the member QR. The back header button closes the screen.
 */
public class MerchantQRActivity extends Activity implements HeaderFragment.OnButtonClickListener {
	public static final String	DEBUG_TAG = MerchantQRActivity.class.getSimpleName();

	/**
	 * Side length in pixels of the square QR bitmap.
	 */
	private static final int	WIDTH = 500;

	private HeaderFragment		_headerFragment;
	private ImageView			_merchantQRImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_merchant_qr);

		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
		_headerFragment.setHeaderTitle(getResources().getString(R.string.show_qr_code));
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		// The same link that ShareCodeActivity shares as text; "" when it is not stored.
		String affLink = (String) UserConfig.getInstance(this).getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_LINK), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

		_merchantQRImg = (ImageView) findViewById(R.id.merchant_qr);
		try {
			_merchantQRImg.setImageBitmap(encodeAsBitmap(affLink, WIDTH));
		} catch (WriterException e) {
			Log.i(DEBUG_TAG, "WriterException", e);
		}
	}

	/**
	 * Returns null when the encoder rejects the input (for example an empty link). Otherwise a
	 * width × width bitmap in which set cells are crBlack and the rest crWhite.
	 */
	private Bitmap encodeAsBitmap(String contents, int width) throws WriterException {
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, width, null);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		int black = getResources().getColor(R.color.crBlack);
		int white = getResources().getColor(R.color.crWhite);
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? black : white;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	@Override
	public void onHeaderButtonClick(int id) {
		switch (id) {
		case R.id.header_button_more:
			finish();
			break;

		default:
			break;
		}
	}
}
