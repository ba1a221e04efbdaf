/*
 * Shows one merchant gift with the user's stamp progress and terms, and lets the user redeem it by
 * holding the phone near a merchant's stamp beacon. The redeem button calls detectConnections,
 * which checks Bluetooth LE support, network and Bluetooth state. If Bluetooth is off it turns
 * Bluetooth on, and the Bluetooth state broadcast re-runs the check. Once both are on,
 * detectBeacon binds the BeaconManager, onBeaconServiceConnect starts ranging, and the first
 * nearby known stamp beacon triggers redeemGift. Redeem and stamp-sync results come back as local
 * broadcasts to MessageReceiver, which is registered only between onStart and onStop. Devices
 * without BLE instead ask the merchant to redeem on the CMS and then sync the user's stamps.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements the header callback, its own click handling and the BeaconConsumer binding callback.
 * All screen state lives in the fields below and is changed only on these callbacks and the
 * broadcast receiver.
 */
public class MerchantGiftRedeemActivity extends Activity implements HeaderFragment.OnButtonClickListener, View.OnClickListener, BeaconConsumer {
	
	private static final String DEBUG_TAG = "MerchantGiftRedeemActivity";
	
	/**
	 * REDEEM allows redeeming once enough stamps exist. REDEEM_COMPLETED is switched to after a
	 * successful redeem so the button shows as redeemed. HISTORY shows a past redemption from
	 * _redeemHistory with the button disabled and progress hidden.
	 */
	public static enum Mode {
		REDEEM,
		REDEEM_COMPLETED,
		HISTORY
	}
	/**
	 * Extra keys read in onCreate: the mode (Serializable), the gift and history record
	 * (Parcelable) and the stamp list (Parcelable ArrayList). INTENT_GIFT_REDEEMED is the result
	 * extra written in onBackPressed.
	 */
	public static final String INTENT_MODE = "intentMode";
	public static final String INTENT_GIFT = "intentGift";
	public static final String INTENT_REDEEM_HISTORY = "intentRedeemHistory";
	public static final String INTENT_USER_STAMP = "intentUserStamp";
	public static final String INTENT_GIFT_REDEEMED = "intentGiftRedeemed";
	
	private HeaderFragment _headerFragment;
	
	private ImageView _giftImageView;
	private View _buttonView;
	private ImageButton _redeemButton;
	
	private TextView _nameTextView;
	private TextView _stampRequiredTextView;
	private SeekBar _progressSeekBar;
	private TextView _stampRedeemdedTextView;
	private TextView _giftRedeemDateTextView;
	private TextView _tncTextView;
	
	private View _overlayView;
	private View _connStatusView;
	private TextView _connStatusTextView;
	private ImageView _internetImageView;
	private ImageView _bluetoothImageView;
	
	/**
	 * One receiver handles both the app's local broadcasts and the system Bluetooth broadcast. It
	 * needs two filters because the two are registered with different managers.
	 */
	private MessageReceiver _messageReceiver;
	private IntentFilter _messageFilter;
	private IntentFilter _bluetoothFilter;
	
	private ImageLoader imgLoader;
	private MediaPlayer _mediaPlayer;
	
	private BeaconManager _beaconManager;
	private Region _rangingRegion;
	
	private MerchantGift _gift;
	private MerchantGiftRedeem _redeemHistory;
	/**
	 * Comes from the intent at first and is replaced by a reload in setGiftInfo(true).
	 */
	private List<StampRedeem> _userStampList;
	/**
	 * Returned to the caller on back; set true after a successful redeem or stamp sync.
	 */
	private boolean _giftRedeemed;
	private Mode _mode;

	/**
	 * Set only when BluetoothAdapter.enable() accepts the request, so only a turn-on started here
	 * makes the receiver re-run detectConnections.
	 */
	private boolean _bluetoothTurningOn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_merchant_gift_redeem);
		
		imgLoader = AppManager.getInstance(this).getImageLoader();
		// If the mode extra is absent this is null, which setGiftInfo treats like REDEEM because
		// it only tests for HISTORY and REDEEM_COMPLETED.
		_mode = (Mode)getIntent().getSerializableExtra(INTENT_MODE);
		_gift = (MerchantGift)getIntent().getParcelableExtra(INTENT_GIFT);
		_redeemHistory = (MerchantGiftRedeem)getIntent().getParcelableExtra(INTENT_REDEEM_HISTORY);
		_userStampList = getIntent().getParcelableArrayListExtra(INTENT_USER_STAMP);
		
		// Created once and played on each beacon match; released in onDestroy.
		_mediaPlayer = MediaPlayer.create(this, R.raw.beacon_detect);
		_giftRedeemed = false;
		
		_headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.mer_gift_redeem_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
		
		_giftImageView = (ImageView)findViewById(R.id.mer_gift_redeem_image_gift);
		_buttonView = findViewById(R.id.mer_gift_redeem_layout_button);
		_redeemButton = (ImageButton)findViewById(R.id.mer_gift_redeem_button_redeem);
		_redeemButton.setOnClickListener(this);
		_nameTextView = (TextView)findViewById(R.id.mer_gift_redeem_text_name);
		_stampRequiredTextView = (TextView)findViewById(R.id.mer_gift_redeem_text_stamp_required);
		_progressSeekBar = (SeekBar)findViewById(R.id.mer_gift_redeem_seek_bar_progress);
		// Disabled so the seek bar only displays progress and cannot be dragged.
		_progressSeekBar.setEnabled(false);
		_stampRedeemdedTextView = (TextView)findViewById(R.id.mer_gift_redeem_text_stamp_redeemed);
		_giftRedeemDateTextView = (TextView)findViewById(R.id.mer_gift_redeem_text_redeem_date);
		_tncTextView = (TextView)findViewById(R.id.mer_gift_redeem_text_tnc);
		
		_overlayView = findViewById(R.id.mer_gift_redeem_overlay);
		_connStatusView = findViewById(R.id.mer_gift_redeem_layout_connection);
		_connStatusTextView = (TextView)_connStatusView.findViewById(R.id.beacon_detect_text_conn_status);
		_internetImageView = (ImageView)_connStatusView.findViewById(R.id.beacon_detect_image_status_internet);
		_bluetoothImageView = (ImageView)_connStatusView.findViewById(R.id.beacon_detect_image_status_bluetooth);
		ImageButton imageButton = (ImageButton)_connStatusView.findViewById(R.id.beacon_detect_button_close);
		imageButton.setOnClickListener(this);
		
		ImageView animImageView = (ImageView) _connStatusView.findViewById(R.id.beacon_detect_image_conn);
		AnimationDrawable animationDrawable = (AnimationDrawable) animImageView.getDrawable();
		animationDrawable.start();
		
		int buttonPadding = _buttonView.getPaddingTop();
		// make redeem button vertical center align with image
		int imgHeight = _redeemButton.getDrawable().getIntrinsicHeight();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_buttonView.getLayoutParams(); 
		// The negative margin lifts the button by half its padded height. For example, padding 10
		// and drawable height 90 give -(100)/2 = -50.
		layoutParams.topMargin = -(buttonPadding + imgHeight) / 2; 
		_buttonView.setLayoutParams(layoutParams);
		
		if (_mode == Mode.HISTORY) {
			// INVISIBLE rather than GONE keeps the layout space, so the other views do not shift
			// in history mode.
			_progressSeekBar.setVisibility(View.INVISIBLE);
			_stampRedeemdedTextView.setVisibility(View.INVISIBLE);
		}
		
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		// These action strings must match the ones compared in MessageReceiver.onReceive.
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_REDDEM_MERCHANT_GIFT_COMPLETED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");
		_bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		// Uses the stamp list from the intent, with no reload.
		setGiftInfo(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(DEBUG_TAG, "onStart");
		
		String flurryKey = getString(R.string.FLURRY_API_KEY);
		FlurryAgent.onStartSession(this, flurryKey); 
		EasyTracker.getInstance(this).activityStart(this);
		
		// Local registration receives redeem and sync results; the system registration receives
		// Bluetooth state changes. onStop must undo both, in the same pairing.
		LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, _messageFilter);
		registerReceiver(_messageReceiver, _bluetoothFilter);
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
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
		unregisterReceiver(_messageReceiver);
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}
	
	@Override
	public void onDestroy() {
		// Unbinds foreground ranging and restarts the app-wide background scan before the sound
		// player is released.
		stopDetectBeacon();
		_mediaPlayer.release();
		
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}
	
	@Override
	public void onBackPressed() {
		// While the connection panel is up, back only cancels beacon detection and closes the
		// panel; a second back leaves the screen.
		if (_connStatusView.getVisibility() == View.VISIBLE) {
			stopDetectBeacon();
			hideConnectionStatusView(R.string.COMMON_EMPTY_STRING);
		} else {
			Intent intent = new Intent();
			// The caller learns whether anything was redeemed or synced here.
			intent.putExtra(INTENT_GIFT_REDEEMED, _giftRedeemed);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ActivityCode.REQUEST_ENABLE_BT:
			Log.d(DEBUG_TAG, "result: " + resultCode);
			// On approval the whole check is run again. On refusal the panel stays open with the
			// no-connection text.
			if (resultCode == RESULT_OK)
				detectConnections();
			else
				_connStatusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_NO_CONNECTION);
			break;
		}
	}
	
	/*********************************************
	 * HeaderFragment.OnButtonClickListener
	 *********************************************/
	/**
	 * Callback when the more button on header is being clicked
	 */
	@Override
	public void onHeaderButtonClick(int buttonId) {
		// The header's button is the only one enabled, shown with the back icon, and it acts as
		// back.
		switch (buttonId) {
		case R.id.header_button_more:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Callback when a button on this screen is being clicked
	 * @param view - the button being clicked
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.beacon_detect_button_close:
			// Goes through onBackPressed, so with the panel visible it stops detection and hides
			// the panel.
			onBackPressed();
			break;
		case R.id.mer_gift_redeem_button_redeem:
			detectConnections();
			break;
		default:
			Log.w(DEBUG_TAG, "### Unknown button ID: " + view.getId());
			break;
		}
	}
	
	/************************************************
	 * BeaconConsumer
	 ************************************************/
	public void onBeaconServiceConnect() {
    	// Called once the BeaconManager bind from detectBeacon completes. The notifier is set
    	// before ranging starts so the first results are not missed.
    	_beaconManager.setRangeNotifier(new RangeNotifier() {
    		@Override 
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
    			Log.i(DEBUG_TAG, "didRangeBeaconsInRegion: " + beacons.size() + " @ Region: " + region.getUniqueId());
				
				String packageName = getPackageName();
				
				// Only the region created in startScanningBeacons, whose unique id is the package
				// name, is handled.
				if (region.getUniqueId().equals(packageName)) {
					if (beacons.size() > 0) {
						// once the region is detected, stop further scanning
						stopScanningBeacons();
						
						for (Beacon beacon : beacons) {
							Log.i(DEBUG_TAG, "Beacons: {" + beacon.getId1() + "} " + beacon.getId2() + "-" + beacon.getId3() + " / Distance: " + beacon.getDistance());
							
							// only accept beacons which are close enougth, i.e. distance <= 0.1
							if (beacon.getDistance() > AppSetting.BEACON_SCAN_DISTANCE_THRESHOLD)
								continue;
							
							String uuid = beacon.getId1().toUuidString();
							int major = -1;
							int minor = -1;
							try {
								// If either identifier fails to parse, both keep -1 or the parsed
								// major with minor -1 for the lookup below.
								major = Integer.parseInt(beacon.getId2().toString(), 10);
								minor = Integer.parseInt(beacon.getId3().toString(), 10);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							
							// Only beacons that AppManager knows as stamp-type merchant beacons
							// are accepted; a null result means the search continues with the next
							// beacon.
							MerchantBeacon merchantBeacon = AppManager.getInstance(MerchantGiftRedeemActivity.this).getMerchantBeacon(uuid, major, minor, MerchantBeacon.TYPE_STAMP);
							if (merchantBeacon != null) {
								// play the sfx to indicate beacon is detected
								try {
									_mediaPlayer.start();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// Detection is stopped before redeeming so later ranging results
								// cannot start a second redeem; the return skips the restart
								// below.
								stopDetectBeacon();
								redeemGift(merchantBeacon);
								return;
							}
						}
						
						// continue to find the right beacon
						startScanningBeacons();
					}
				}
			}
    	});
    	
    	// First ranging run after binding; later runs come from the restart inside the callback.
    	startScanningBeacons();
	}
	
	/**
	 * Set gift info based on the MerchantGift passed through intent
	 * @param reloadData
	 */
	private void setGiftInfo(boolean reloadData) {
		// The language picks the localized gift name and terms.
		String language = AppManager.getInstance(this).getAppLanauage().getName();
		
		boolean redeemEnable = false;
        boolean isRedeemed = false;
		
		// Reloaded after a redeem or sync so the count reflects the server's latest stamps for
		// this gift's campaign.
		if (reloadData)
			_userStampList = AppManager.getInstance(this).loadUserRedeemedStampForCampaign(_gift.getCampaignId(), true);
		
		String iconImg = _gift.getIconImg();
		String name = _gift.getName(language);
		int stampRequired = _gift.getStampRequired();
		int stampCurrent = 0;
		// Only stamps with status 1 are counted; a null list counts as zero.
		if (_userStampList != null) {
			for (StampRedeem redeem : _userStampList) {
				int status = redeem.getStatus();
				switch (status) {
				case 1:
					++stampCurrent;
					break;
				}
			}
		}
		
		// Percentage truncated to int. For example, 3 of 8 gives 37.5, stored as 37, and 10 of 8
		// gives 125, capped to 100. With stampRequired 0, float division gives NaN (0 stamps, cast
		// to 0) or Infinity (cast to Integer.MAX_VALUE, capped to 100).
		int progress = (int)(stampCurrent / (float)stampRequired * 100.0f);
		if (progress > 100) progress = 100;
		String textStampRequired = getResources().getQuantityString(R.plurals.MERCHANT_GIFT_REDEEM_STAMP_REQUIRED, stampRequired, stampRequired);
		String textStampRedeemed = ""; 
		String textGiftRedeemDate = "";
		
		// Reaching the required count enables the button and replaces the "x of y" text with the
		// redeemable message.
		if (stampCurrent >= stampRequired) {
			textStampRedeemed = getString(R.string.MERCHANT_GIFT_REDEEM_REDEEMABLE);
			redeemEnable = true;
		} else {
			textStampRedeemed = getString(R.string.MERCHANT_GIFT_REDEEM_STAMP_REDEEMED, stampCurrent, stampRequired);
		}
		
		// History mode overrides the stamp check: the button is disabled, marked as redeemed, and
		// dated from the history record.
		if (_mode == Mode.HISTORY) {
			redeemEnable = false;
	        isRedeemed = true;
	        textGiftRedeemDate = getString(R.string.MERCHANT_GIFT_REDEEM_REDEEM_DATE, _redeemHistory.getCreationTime());
		} else {
			// The latest redemption's date is prepared in the other modes, but it is shown only
			// when isRedeemed is set, which here happens only in REDEEM_COMPLETED.
			MerchantGiftRedeem merchantGiftRedeem = AppManager.getInstance(this).loadUserLatestRedeemedGift(_gift.getId());
			if (merchantGiftRedeem != null) {
				textGiftRedeemDate = getString(R.string.MERCHANT_GIFT_REDEEM_REDEEM_DATE, merchantGiftRedeem.getCreationTime());
				if (_mode == Mode.REDEEM_COMPLETED)
					isRedeemed = true;
			}
		}
		
		_redeemButton.setEnabled(redeemEnable);
        // Selected marks the button as already redeemed, independent of whether it is enabled.
        _redeemButton.setSelected(isRedeemed);
		_nameTextView.setText(name);
		_stampRequiredTextView.setText(textStampRequired);
		_progressSeekBar.setProgress(progress);
		_stampRedeemdedTextView.setText(textStampRedeemed);
		_giftRedeemDateTextView.setText(textGiftRedeemDate);
        _giftRedeemDateTextView.setVisibility(isRedeemed ? View.VISIBLE : View.GONE);
		_tncTextView.setText(constructTncString(_gift.getTnc(language)));
        // Loads asynchronously through the app's shared image loader.
        imgLoader.displayImage(iconImg, _giftImageView);
	}
	
	private void redeemGift(MerchantBeacon merchantBeacon) {
		Log.d(DEBUG_TAG, "redeemGift: " + merchantBeacon);
		
		// The text change is posted with runOnUiThread so it is applied on the UI thread whichever
		// thread calls this.
		runOnUiThread(new Runnable() {
			public void run() {
				_connStatusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_CONNECTED);
			}
		});
		
		DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
		
		// Returns before the result is known. The progress dialog stays up until onRedeemCompleted
		// receives the completion broadcast.
		AppManager.getInstance(this).redeemGift(_gift, merchantBeacon);
	}
	
	/**
	 * Handle onRedeemCompleted
	 * @param success
	 */
	private void onRedeemCompleted(boolean success, ApiError error) {
		Log.d(DEBUG_TAG, "onRedeemCompleted: " + success);
		
		DialogUtils.hideProgressDialog();
		
		if (success) {
			// Set before the dialog is confirmed so back reports the redemption even if the dialog
			// is never tapped.
			_giftRedeemed = true;
			DialogUtils.showConfirmDialog(this, R.string.APP_NAME, R.string.MERCHANT_GIFT_REDEEM_SUCCEEDED, R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_connStatusView.setVisibility(View.GONE);
					_overlayView.setVisibility(View.GONE);
					// Switching to REDEEM_COMPLETED and reloading marks the button as redeemed and
					// shows the redemption date.
					_mode = Mode.REDEEM_COMPLETED;	// to prevent user from redeeming again
					setGiftInfo(true);
				}
			});
		} else {
			String language = AppManager.getInstance(this).getAppLanauage().getName();
			// The failure text comes from the ApiError in the app language. "Try again" re-runs
			// the full connection check, and "Back" only closes the panel.
			String msgFailed = error.getMessage(language);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.APP_NAME);
            builder.setMessage(getResources().getString(R.string.MERCHANT_GIFT_REDEEM_FAILED, msgFailed));
            
            builder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_TRY_AGAIN, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    detectConnections();
                }
            });
            builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _connStatusView.setVisibility(View.GONE);
                    _overlayView.setVisibility(View.GONE);
                }
            });
            // Not cancelable, so the user must pick one of the two buttons.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
		}
	}
	
	/**
	 * Ask the merchant to redeem the gift on CMS
     * when BLE is not supported by this device
     */
    private void askMerchantToRedeemByCMS() {
    	// The message includes the logged-in user's email. Confirming closes the panel and syncs
    	// stamps to pick up a redemption made on the CMS.
    	User user = AppManager.getInstance(this).getLoggedInUser();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.APP_NAME);
        builder.setMessage(getResources().getString(R.string.MERCHANT_GIFT_REDEEM_BLE_NOT_SUPPORT, user.getEmail()));
        
        builder.setPositiveButton(R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _connStatusView.setVisibility(View.GONE);
                _overlayView.setVisibility(View.GONE);
                syncUserStamp();
            }
        });
        builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _connStatusView.setVisibility(View.GONE);
                _overlayView.setVisibility(View.GONE);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * sync the stamp information for the logged in user when BLE is not supported
     */
    private void syncUserStamp() {
    	// The result arrives as the stamp-synced broadcast and is handled in onSyncStampCompleted.
    	DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_UPDATING, null);
		AppManager.getInstance(this).syncUserStamp();
    }
    
    private void onSyncStampCompleted(boolean success) {
    	DialogUtils.hideProgressDialog();
    	
    	// A successful sync counts as redeemed for the caller and refreshes the screen from
    	// reloaded stamps. A failed sync offers a retry, and "Back" just closes the dialog.
    	if (success) {
    		_giftRedeemed = true;
    		setGiftInfo(true);
    	} else {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.APP_NAME);
            builder.setMessage(R.string.MERCHANT_STAMP_REDEEM_SYNC_FAIL);
            
            builder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_TRY_AGAIN, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    syncUserStamp();
                }
            });
            builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// do nothing
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
    	}
    }
	
	private void detectConnections() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	boolean isBluetoothLeSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    	// Without a Bluetooth adapter or the BLE feature, the CMS path is used and the connection
    	// panel is never shown.
    	if (mBluetoothAdapter == null || !isBluetoothLeSupported) {
    		askMerchantToRedeemByCMS();
    		return;
    	}
    	
		// The panel is shown before the checks so its icons and text reflect this attempt.
		_connStatusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_CHECKING_CONNECTION);
		_connStatusView.setVisibility(View.VISIBLE);
		_overlayView.setVisibility(View.VISIBLE);
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		final boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		final boolean bluetoothOn = (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) ? true : false;
		
		runOnUiThread(new Runnable() {
			public void run() {
				_internetImageView.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
				_bluetoothImageView.setVisibility(bluetoothOn ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		// When Bluetooth is off, the user is asked to turn it on, and the STATE_ON broadcast later
		// re-runs this method. Past that branch Bluetooth is on, so the second branch is reached
		// only with no network, and ranging starts only with both available.
		if (!bluetoothOn) {
			askTurnOnBluetooth();
		} else if (!isConnected || !bluetoothOn) {
			_connStatusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_NO_CONNECTION);
		} else {
			detectBeacon();
		}
	}
	
	private void askTurnOnBluetooth() {
		// The saved "always" choice skips the dialog. "Once" enables without saving, and "No"
		// leaves the panel open with the Bluetooth icon hidden.
		boolean alwaysEnable = AppManager.getInstance(this).getBooleanPreferenceForKey("APP_SETTING_AUTO_ENABLE_BLUETOOTH", false);
		
		if (alwaysEnable) {
			turnOnBluetooth();
			
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
	        builder.setTitle(R.string.MERCHANT_BLUETOOTH_TITLE);
	        builder.setMessage(R.string.MERCHANT_BLUETOOTH_MESSAGE);
	        
	        builder.setPositiveButton(R.string.MERCHANT_BLUETOOTH_ALWAYS, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	AppManager.getInstance(MerchantGiftRedeemActivity.this).savePreferenceForKey("APP_SETTING_AUTO_ENABLE_BLUETOOTH", true);
	            	turnOnBluetooth();
	            }
	        });
	        builder.setNeutralButton(R.string.MERCHANT_BLUETOOTH_ONCE, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	turnOnBluetooth();
	            }
	        });
	        builder.setNegativeButton(R.string.COMMON_NO, null);
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
	}
	
	private void turnOnBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only starts turning Bluetooth on. When it returns false the flag stays clear
		// and nothing re-runs the check.
		boolean result = bluetoothAdapter.enable();
		if (result)
			_bluetoothTurningOn = true;
	}
	
	private void detectBeacon() {
		// Binding leads to onBeaconServiceConnect; background mode is switched off so ranging uses
		// foreground scan settings while this screen waits.
		_connStatusTextView.setText(R.string.MERCHANT_GIFT_REDEEM_PASS_TO_STAFF);
		_beaconManager = BeaconManager.getInstanceForApplication(this);
    	_beaconManager.setBackgroundMode(false);
    	_beaconManager.bind(this);
	}
	
	/**
	 * Stop detecting iBeacons and unbind the BeaconManager
	 */
    private void stopDetectBeacon() {
    	// Unbinding happens only when bound. The app-wide background scan is restarted in every
    	// case, including when detection never started.
    	if (_beaconManager != null && _beaconManager.isBound(this)) {
			stopScanningBeacons();
    		 
    		_beaconManager.setBackgroundMode(true);
    		_beaconManager.unbind(this);
    	}
    	AppManager.getInstance(this).startBackgroundBeaconScan();
    }
    
    /**
     * Start scanning the iBeacons
     */
    private void startScanningBeacons() {
    	// The region is created lazily and reused, so stopScanningBeacons stops the same region.
    	// Null identifiers match any beacon, and the package-name id is what the range callback
    	// checks.
    	if (_rangingRegion == null)
			_rangingRegion = new Region(getPackageName(), null, null, null);
    	
    	try {
    		Log.w(DEBUG_TAG, "startScanningBeacons");
    		_beaconManager.startRangingBeaconsInRegion(_rangingRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Stop scanning the iBeacons
     */
    private void stopScanningBeacons() {
    	try {
    		Log.w(DEBUG_TAG, "stopScanningBeacons");
    		_beaconManager.stopRangingBeaconsInRegion(_rangingRegion);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    private String constructTncString(String[] tncArray) {
    	// Builds the title followed by each term on its own formatted line; for ["A","B"] the
    	// result is title, then format(A), then format(B). An empty array yields just the title.
    	String tncString = getString(R.string.MERCHANT_COMMON_TNC_TITLE);
    	
    	for (String tnc : tncArray) {
    		tnc = getString(R.string.MERCHANT_COMMON_TNC_FORMAT, tnc);
    		tncString += "\n" + tnc;
    	}
    	
    	return tncString;
    }
    
    private void hideConnectionStatusView(int rid) {
    	// Sets the status text before hiding the panel, so the text is already in place the next
    	// time the panel is shown.
    	_connStatusTextView.setText(rid);
		_connStatusView.setVisibility(View.GONE);
		_overlayView.setVisibility(View.GONE);
    }
	
	/**
	 * Dispatches on the broadcast action. For both app actions, a missing success extra counts as
	 * failure.
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_REDDEM_MERCHANT_GIFT_COMPLETED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				ApiError error = (ApiError)intent.getParcelableExtra("intentError");
				onRedeemCompleted(success, error);
				
			} else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onSyncStampCompleted(success);
				
			} else if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing state extra gives -1, which never equals STATE_ON.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (_bluetoothTurningOn && state == BluetoothAdapter.STATE_ON) {
					detectConnections();
					// Cleared after the retry so later Bluetooth turn-ons started outside this
					// screen do not trigger detection.
					_bluetoothTurningOn = false;
				}
			}
		}
	}
}
