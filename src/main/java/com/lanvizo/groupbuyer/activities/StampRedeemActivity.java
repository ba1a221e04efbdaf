/*
 * Runs a stamp redeem or void flow driven by proximity to a merchant beacon. The user first enters
 * a stamp count. Confirming it runs detectConnections, which checks login, BLE support, Bluetooth
 * and network in turn, then binds the AltBeacon manager and ranges for beacons. The first
 * stamp-type merchant beacon within the distance threshold triggers a redeem or void request
 * through AppManager, and the outcome comes back only as a local broadcast to MessageReceiver,
 * which shows a dialog and finishes with a result intent. Devices without BLE instead confirm a
 * stamp sync, whose completion broadcast is handled the same way.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class StampRedeemActivity extends Activity
  implements HeaderFragment.OnButtonClickListener, BeaconConsumer, View.OnClickListener
{
  /**
   * REDEEM and VOID pick which AppManager call onBeaconDetect makes; UPDATE_BY_CMS is only ever
   * written into result intents for the caller and never drives the flow inside this activity.
   */
  public static enum RedeemType
  {
    REDEEM, VOID, UPDATE_BY_CMS;
  }

  private static final String DEBUG_TAG = "StampRedeemActivity";
  /**
   * onCreate and the result intents use these keys as literal strings, so changing a constant's
   * value alone would not change what is read or written.
   */
  public static final String INTENT_MERCHANT_ID = "IntentMerchantId";
  public static final String INTENT_REDEEM_TYPE = "IntentRedeemType";
  public static final String INTENT_STAMP_ID = "IntentStampId";
  private BeaconManager _beaconManager;
  private IntentFilter _bluetoothFilter;
  private View _blackOverlayView;
  private ImageView _bluetoothImageView;
  /**
   * Set only when BluetoothAdapter.enable() accepts the request; MessageReceiver resumes
   * detectConnections on the next STATE_ON and clears it, so adapter changes this activity did not
   * ask for are ignored.
   */
  private boolean _bluetoothTurningOn;
  private ImageView _internetImageView;
  private MediaPlayer _mediaPlayer;
  private IntentFilter _messageFilter;
  private MessageReceiver _messageReceiver;
  private Region _rangingRegion;
  /**
   * Set by syncUserStamp; onSyncStampCompleted does nothing until it is true, so a sync broadcast
   * arriving before the user confirmed the fallback dialog leaves the screen untouched.
   */
  private boolean _redeemingByCMS;
  private RedeemType _redeemType;
  private TextView _statusTextView;
  /**
   * Comes from the launching intent (0 when absent) and is only used by voidStamp.
   */
  private int _stampId;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.d("StampRedeemActivity", "onCreate");
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_stamp_redeem);
    // Sound played when a matching beacon is found; released in onDestroy, so it must not be
    // started after that.
    this._mediaPlayer = MediaPlayer.create(this, R.raw.beacon_detect);
    this._redeemType = RedeemType.REDEEM;
    this._stampId = 0;
    Intent intent = getIntent();
    if (intent != null){
      if (intent.hasExtra("IntentRedeemType")) {
        // The extra must hold a RedeemType, because the cast assumes that type.
        this._redeemType = ((RedeemType)intent.getSerializableExtra("IntentRedeemType"));
      }
      this._stampId = intent.getIntExtra("IntentStampId", 0);
    }

    View connStatusView = findViewById(R.id.stamp_redeem_layout_content);
    this._statusTextView = ((TextView)connStatusView.findViewById(R.id.beacon_detect_text_conn_status));
    this._internetImageView = ((ImageView)connStatusView.findViewById(R.id.beacon_detect_image_status_internet));
    this._bluetoothImageView = ((ImageView)connStatusView.findViewById(R.id.beacon_detect_image_status_bluetooth));
    ImageButton button = (ImageButton)connStatusView.findViewById(R.id.beacon_detect_button_close);
    button.setOnClickListener(this);

    this._blackOverlayView = findViewById(R.id.stamp_redeem_overlay);
    ImageView animImageView = (ImageView)connStatusView.findViewById(R.id.beacon_detect_image_conn);
    AnimationDrawable drawable = (AnimationDrawable)animImageView.getDrawable();
    // Starts the looping connection animation shown while detection runs.
    drawable.start();

    this._messageReceiver = new MessageReceiver();
    // Local broadcasts carry the three completion actions. The Bluetooth state change is a system
    // broadcast, so it gets its own filter and a Context registration, though both use the same
    // receiver object.
    this._messageFilter = new IntentFilter();
    this._messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_REDDEM_STAMP_COMPLETED");
    this._messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_VOID_STAMP_COMPLETED");
    this._messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");
    this._bluetoothFilter = new IntentFilter();
    this._bluetoothFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
    // The count is static, so this reset also clears any value left by an earlier instance; it
    // stays 0 until the confirm button stores a value from 1 to 50.
    _redeemStampCount = 0;

    Button stampcount_confirm=(Button)findViewById(R.id.beacon_detect_stampcount_confirm);
    if (stampcount_confirm!=null){
    	stampcount_confirm.setOnClickListener(this);
    }
    ImageButton stampcount_close=(ImageButton)findViewById(R.id.beacon_detect_stampcount_button_close);
    if (stampcount_close!=null){
    	stampcount_close.setOnClickListener(this);
    }
    
    // VOID mode changes only the prompt label; count entry and detection work the same as for
    // REDEEM.
    if (this._redeemType == RedeemType.VOID){
    	TextView stamp_count_text=(TextView)findViewById(R.id.beacon_detect_stamp_count_text);
    	if (stamp_count_text!=null){
    		stamp_count_text.setText(R.string.MERCHANT_STAMP_VOID_COUNT);
        }
    }
  }

  protected void onStart()
  {
    super.onStart();
    Log.d("StampRedeemActivity", "onStart");
    String key = getString(R.string.FLURRY_API_KEY);
    FlurryAgent.onStartSession(this, key);
    EasyTracker.getInstance(this).activityStart(this);
    // Both registrations are undone in onStop, so a completion broadcast sent while the activity
    // is stopped is not delivered here.
    LocalBroadcastManager.getInstance(this).registerReceiver(this._messageReceiver, this._messageFilter);
    registerReceiver(this._messageReceiver, this._bluetoothFilter);
  }

  protected void onResume()
  {
    super.onResume();
    Log.d("StampRedeemActivity", "onResume");
    // Marks a redeem as in progress only while this screen is in the foreground; onPause and
    // onDestroy clear it.
    AppManager.getInstance(this).redeemInProgressing(true);
  }

  protected void onPause()
  {
    super.onPause();
    Log.d("StampRedeemActivity", "onPause");
    AppManager.getInstance(this).redeemInProgressing(false);
  }

  protected void onStop()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this._messageReceiver);
    unregisterReceiver(this._messageReceiver);
    FlurryAgent.onEndSession(this);
    EasyTracker.getInstance(this).activityStop(this);
    super.onStop();
    Log.d("StampRedeemActivity", "onStop");
  }

  public void onDestroy()
  {
    // Unbinds beacon ranging and hands scanning back to background mode before the player is
    // released.
    stopDetectBeacon();
    this._mediaPlayer.release();
    super.onDestroy();
    Log.d("StampRedeemActivity", "onDestroy");
    AppManager.getInstance(this).redeemInProgressing(false);
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    Log.w("StampRedeemActivity", "onActivityResult: " + requestCode);
    // Each login-related result first hides the overlay that showLogin, showRegister or
    // showForgetPassword displayed, then routes on the tag the child returned; a missing result
    // intent counts as BACK.
    LoginActivity.Tag tag;
    RegisterActivity.Tag registerTag;
    switch (requestCode)
    {
    case ActivityCode.LOGIN:
      this._blackOverlayView.setVisibility(View.GONE);
      tag = LoginActivity.Tag.BACK;
      if (intent != null) {
    	  tag = (LoginActivity.Tag)intent.getSerializableExtra("intentTag");
      }
      switch (tag){
      case LOG_IN_SUCCEEDED:
        detectConnections();
        break;
      case REGISTER:
        showRegister();
        break;
      case FORGET_PASSWORD:
        showForgetPassword();
        break;
      // BACK or any other tag brings the login prompt back, so without logging in the only way out
      // is that prompt's Back button.
      default:
        askLogin();
        break;
      }
      break;
      
    case ActivityCode.REGISTER:
      this._blackOverlayView.setVisibility(View.GONE);
      registerTag = RegisterActivity.Tag.BACK;
      if (intent != null){
        registerTag = (RegisterActivity.Tag)intent.getSerializableExtra("intentTag");
      }
      switch (registerTag) {
      case CREATE_SUCCEEDED:
        detectConnections();
        break;
      case LOGIN:
        showLogin();
        break;
      default:
        askLogin();
        break;
      }
      break;
      
    case ActivityCode.FORGET_PASSWORD:
      this._blackOverlayView.setVisibility(View.GONE);
      askLogin();
      break;
    // On RESULT_OK the whole check chain reruns; any other result leaves the no-connection status
    // text.
    case ActivityCode.REQUEST_ENABLE_BT:
      Log.d("StampRedeemActivity", "result: " + resultCode);
      if (resultCode == RESULT_OK){
        detectConnections();
      }
      else{
        this._statusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_NO_CONNECTION);
      }
        
      break;
    
    default:
      // An unknown request code also falls back to the login prompt.
      askLogin();
    }
  }

  public void onHeaderButtonClick(int id)
  {
    switch (id) {
    // The header's more button acts as Back; it then falls into default, which only breaks.
    case R.id.header_button_more:
      onBackPressed();
    default:
      break;
    }
  }

  public void onBeaconServiceConnect()
  {
    // Each ranging pass comes through this notifier. redeemStamp and voidStamp post their view
    // updates with runOnUiThread because this callback path reaches them.
    this._beaconManager.setRangeNotifier(new RangeNotifier()
    {
      public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
      {
        Log.i("StampRedeemActivity", "didRangeBeaconsInRegion: " + beacons.size() + " @Region: " + region.getUniqueId());
        // Only the region created in startScanningBeacons, whose unique id is the package name, is
        // processed; passes for any other region are ignored.
        if (!region.getUniqueId().equals(StampRedeemActivity.this.getPackageName())) {
          Log.i("StampRedeemActivity", "### Not match with our ranging regions / no beacons scanned in this region..." + StampRedeemActivity.this.getPackageName());
          return;
        }
        
        if (beacons.size() > 0)
        {
          // Ranging pauses while the batch is examined. It restarts after the loop if nothing
          // matched, and stays off for good once a match is handed to onBeaconDetect.
          StampRedeemActivity.this.stopScanningBeacons();

          for (Beacon beacon : beacons) {
            Log.i("StampRedeemActivity", "Beacons: {" + beacon.getId1() + "} " + beacon.getId2() + "-" + beacon.getId3() + " / Distance: " + beacon.getDistance());

            // Only beacons held right next to the phone count
            if (beacon.getDistance() > AppSetting.BEACON_SCAN_DISTANCE_THRESHOLD) {
            	continue;
            }
            // Major and minor are parsed as decimal; for ids "100" and "7" the lookup uses 100 and
            // 7. If parsing major fails, both stay -1; if only minor fails, major keeps its value
            // and minor stays -1.
            String uuid = beacon.getId1().toUuidString();
            int major = -1;
            int minor = -1;
            try {
              major = Integer.parseInt(beacon.getId2().toString(), 10);
              minor = Integer.parseInt(beacon.getId3().toString(), 10);
            } catch (NumberFormatException ex) {
              ex.printStackTrace();
            }
            // Only stamp-type merchant beacons count; the first one found in the collection's
            // iteration order wins, even if a closer one follows.
            MerchantBeacon merchantBeacon = AppManager.getInstance(StampRedeemActivity.this).getMerchantBeacon(uuid, major, minor, MerchantBeacon.TYPE_STAMP);
            if (merchantBeacon != null)
            {
              try {
                // A failure to play the sound is caught so it cannot stop the redeem.
                StampRedeemActivity.this._mediaPlayer.start();
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }

              // Detection is torn down before the request is sent, so later ranging callbacks
              // cannot start a second redeem for the same visit.
              StampRedeemActivity.this.stopDetectBeacon();
              StampRedeemActivity.this.onBeaconDetect(merchantBeacon);
              return;
            }
          }
          // Reached when every beacon was too far away or unknown; ranging resumes. An empty batch
          // falls through to the log below without stopping, so ranging continues then too.
          StampRedeemActivity.this.startScanningBeacons();
          return;
        }
        Log.i("StampRedeemActivity", "### Beacon size zero...");
      }
    });
    // First ranging start; it relies on detectBeacon having set _beaconManager before bind led to
    // this callback.
    startScanningBeacons();
  }

  /**
   * Gates run in order: logged-in user, then BLE hardware, then Bluetooth on, then network. For
   * example, Bluetooth on but no network shows the no-connection text without scanning, while
   * Bluetooth off asks to enable it whatever the network state. The "again" and "try again" dialog
   * buttons also reenter here.
   */
  private void detectConnections(){
    User user = AppManager.getInstance(this).getLoggedInUser();
    if (user == null){
      askLogin();
      return;
    }

    // Both a default adapter and the BLE feature are needed; lacking either sends the user to the
    // stamp-sync fallback instead of scanning.
    boolean support = (BluetoothAdapter.getDefaultAdapter() != null)
        && (getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"));
    if (!(support)){
      askMerchantToRedeemByCMS();
      return;
    }

    this._statusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_CHECKING_CONNECTION);
    ConnectivityManager manager = (ConnectivityManager)getSystemService("connectivity");
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    final boolean isConnected = (networkInfo != null) && (networkInfo.isConnectedOrConnecting());

    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final boolean isEnabled = (adapter != null) && (adapter.isEnabled());
    Log.e("StampRedeemActivity", "### isEnabled: " + isEnabled);
    // Icon visibility is posted to the UI thread, because this method is also reached from the
    // Bluetooth state broadcast and from dialog callbacks.
    runOnUiThread(new Runnable()
    {
      public void run(){
        StampRedeemActivity.this._internetImageView.setVisibility(isConnected ? View.VISIBLE : View.INVISIBLE);
        StampRedeemActivity.this._bluetoothImageView.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
      } 
    });
    if (!isEnabled){
      askTurnOnBluetooth();
    }
    else if ((isConnected) && (isEnabled)){
      detectBeacon();
    }
    else{
      this._statusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_NO_CONNECTION);
    } 
  }

  private void askTurnOnBluetooth(){
    // Once "always" has been chosen, Bluetooth is enabled without showing the dialog.
    boolean autoEnableBluetooth = AppManager.getInstance(this).getBooleanPreferenceForKey("APP_SETTING_AUTO_ENABLE_BLUETOOTH", false);
    if (autoEnableBluetooth){
      turnOnBluetooth();
    }
    else{
      AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
      builder.setTitle(R.string.MERCHANT_BLUETOOTH_TITLE);
      builder.setMessage(R.string.MERCHANT_BLUETOOTH_MESSAGE);

      builder.setPositiveButton(R.string.MERCHANT_BLUETOOTH_ALWAYS, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          AppManager.getInstance(StampRedeemActivity.this).savePreferenceForKey("APP_SETTING_AUTO_ENABLE_BLUETOOTH", true);
          StampRedeemActivity.this.turnOnBluetooth();
        }
      });
      builder.setNeutralButton(R.string.MERCHANT_BLUETOOTH_ONCE, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          StampRedeemActivity.this.turnOnBluetooth();
        }
      });
      // No listener is attached, so "no" only closes the dialog; no scan starts until the user
      // retries.
      builder.setNegativeButton(R.string.COMMON_NO, null);

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  private void turnOnBluetooth(){
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // enable() only starts the switch-on; a true result sets the flag so that the STATE_ON
    // broadcast reruns detectConnections. The adapter is non-null here because detectConnections
    // checked it before calling askTurnOnBluetooth.
    boolean ret = adapter.enable();
    if (ret)
      this._bluetoothTurningOn = true;
  }

  private void askLogin(){
    // The dialog cannot be cancelled, so the user must either open the login screen or leave with
    // RESULT_CANCELED.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.APP_NAME);
    builder.setMessage(R.string.MERCHANT_STAMP_REDEEM_REQUIRE_LOGIN);

    builder.setPositiveButton(R.string.LOGIN_MEMBER_LOGIN, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which){
        dialog.dismiss();
        StampRedeemActivity.this.showLogin();
      }
    });
    builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which){
        dialog.dismiss();

        Intent intent = StampRedeemActivity.this.getIntent();
        // The launching intent is reused as the result, so its original extras also go back to the
        // caller.
        intent.putExtra("intentTag", ContentActivity.Tag.BACK);
        StampRedeemActivity.this.setResult(RESULT_CANCELED, intent);
        StampRedeemActivity.this.finish();
      }
    });
    builder.setCancelable(false);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private void showLogin(){
    // The overlay darkens this screen while the child activity runs; onActivityResult hides it
    // again.
    this._blackOverlayView.setVisibility(View.VISIBLE);
    Intent intent = new Intent(this, LoginActivity.class);
    startActivityForResult(intent, ActivityCode.LOGIN);
  }

  private void showRegister(){
    this._blackOverlayView.setVisibility(View.VISIBLE);
    Intent intent = new Intent(this, RegisterActivity.class);
    startActivityForResult(intent, ActivityCode.REGISTER);
  }

  private void showForgetPassword(){
    this._blackOverlayView.setVisibility(View.VISIBLE);
    Intent intent = new Intent(this, ForgetPasswordActivity.class);
    startActivityForResult(intent, ActivityCode.FORGET_PASSWORD);
  }

  private void askMerchantToRedeemByCMS(){
    // Only reached after detectConnections found a logged-in user, so the email lookup has a user
    // to read.
    User user = AppManager.getInstance(this).getLoggedInUser();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.APP_NAME);
    builder.setMessage(getResources().getString(R.string.MERCHANT_STAMP_REDEEM_BLE_NOT_SUPPORT, new Object[] { user.getEmail() }));

    builder.setPositiveButton(R.string.COMMON_CONFIRM, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        StampRedeemActivity.this.syncUserStamp();
      }
    });
    builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = StampRedeemActivity.this.getIntent();
        intent.putExtra("intentTag", ContentActivity.Tag.BACK);
        // UPDATE_BY_CMS in a cancelled result tells the caller the user backed out of the sync
        // fallback.
        intent.putExtra("IntentRedeemType", StampRedeemActivity.RedeemType.UPDATE_BY_CMS);
        StampRedeemActivity.this.setResult(RESULT_CANCELED, intent);
        StampRedeemActivity.this.finish();
      }
    });
    builder.setCancelable(false);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * UPDATE_BY_CMS leaves the status text unchanged. bind returns at once; onBeaconServiceConnect
   * is called once the service connects, and that is where ranging starts. Foreground mode is set
   * so ranging does not run at background scan rates.
   */
  private void detectBeacon(){
    if (this._redeemType == RedeemType.REDEEM){
      this._statusTextView.setText(R.string.MERCHANT_GIFT_REDEEM_PASS_TO_STAFF);
    }
    else if (this._redeemType == RedeemType.VOID){
      this._statusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_VOID);
    }
    this._beaconManager = BeaconManager.getInstanceForApplication(this);
    this._beaconManager.setBackgroundMode(false);
    this._beaconManager.bind(this);
  }

  private void stopDetectBeacon(){
    // The bound check lets this run from both the ranging callback and onDestroy without acting
    // twice. The background scan is restarted even when this activity never bound.
    if ((this._beaconManager != null) && (this._beaconManager.isBound(this))){
      stopScanningBeacons();
      this._beaconManager.setBackgroundMode(true);
      this._beaconManager.unbind(this);
    }
    AppManager.getInstance(this).startBackgroundBeaconScan();
  }

  private void startScanningBeacons(){
    // The region is built once with null identifiers, so it matches any beacon; its unique id is
    // what the notifier compares with the package name.
    if (this._rangingRegion == null){
      this._rangingRegion = new Region(getPackageName(), null, null, null);
    }
    try{
      Log.w("StampRedeemActivity", "startScanningBeacons");
      this._beaconManager.startRangingBeaconsInRegion(this._rangingRegion);
    } catch (RemoteException ex){
      ex.printStackTrace();
    }
  }

  private void stopScanningBeacons(){
    try{
      Log.w("StampRedeemActivity", "stopScanningBeacons");
      this._beaconManager.stopRangingBeaconsInRegion(this._rangingRegion);
    } catch (RemoteException ex){
      ex.printStackTrace();
    }
  }

  /**
   * The initial 1 is replaced with 0 in onCreate, so every detection uses the count confirmed on
   * the entry panel.
   */
  private static int _redeemStampCount =1;
  public void onClick(View v){
	  Log.e("StampRedeemActivity", "onclick="+v.getId());
    switch (v.getId()){
    case R.id.beacon_detect_button_close:
      onBackPressed();
      break;
      
    case R.id.beacon_detect_stampcount_button_close:
    	
    	onBackPressed();
    	break;
    
    case R.id.beacon_detect_stampcount_confirm:
    	
    	// Reset first so that empty or non-numeric input stays 0. For example, "" gives 0 and is
    	// rejected, "12" proceeds, and "51" is rejected; a rejected entry returns silently and the
    	// panel stays up.
    	_redeemStampCount = 0;
    	try{
    		EditText et=(EditText)findViewById(R.id.beacon_detect_stamp_count);
    		String str=et.getText().toString();
    		if (str!=null){
    			_redeemStampCount = Integer.parseInt(str);
    		}    		
    	}catch (Exception e) {
			
		}
    	Log.e("StampRedeemActivity", "_redeemStampCount="+_redeemStampCount);
	    if (_redeemStampCount<1 || _redeemStampCount>50){
	    	return ;
	    }
    	
	    // Swaps the count panel for the status panel before detection starts; the panel is not
	    // shown again, so later retries reuse the same count.
	    LinearLayout layout_stamp=(LinearLayout)findViewById(R.id.stamp_redeem_layout_stampcount);
	    layout_stamp.setVisibility(View.GONE);
	    LinearLayout content_layout=(LinearLayout)findViewById(R.id.stamp_redeem_layout_content);
	    content_layout.setVisibility(View.VISIBLE);
	    
	    detectConnections();
    	break;
    }
  }

  /**
   * Passes the static count along; UPDATE_BY_CMS matches no case and does nothing.
   */
  private void onBeaconDetect(MerchantBeacon merchantBeacon){
    switch (this._redeemType){
    case REDEEM:
      redeemStamp(merchantBeacon, _redeemStampCount);
      break;
    case VOID:
      voidStamp(merchantBeacon, _redeemStampCount);
      break;
    }
  }

  private void redeemStamp(MerchantBeacon merchantBeacon, int count)
  {
    Log.d("StampRedeemActivity", "redeemStamp: " + merchantBeacon + " /count="+count);
    runOnUiThread(new Runnable()
    {
      public void run(){
        StampRedeemActivity.this._statusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_CONNECTED);
      }
    });
    DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
    // The result is not returned here; onRedeemCompleted runs when the completed-redeem broadcast
    // reaches MessageReceiver.
    AppManager.getInstance(this).redeemStampWithCount(merchantBeacon, count);
  }

  /**
   * Success offers another redeem, which reruns the full check chain with the same count, or a
   * return with RESULT_OK that carries the merchant id and redeem type. Failure offers a retry or
   * a cancelled return.
   */
  private void onRedeemCompleted(boolean success, ApiError error, final int merchantId){
    Log.d("StampRedeemActivity", "onRedeemCompleted: " + success);
    DialogUtils.hideProgressDialog();

    if (success){
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.APP_NAME);
      builder.setMessage(R.string.MERCHANT_STAMP_REDEEM_SUCCEEDED);
      builder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_AGAIN, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          StampRedeemActivity.this.detectConnections();
        }
      });
      builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          Intent intent = StampRedeemActivity.this.getIntent();
          intent.putExtra("intentTag", ContentActivity.Tag.BACK);
          intent.putExtra("IntentMerchantId", merchantId);
          intent.putExtra("IntentRedeemType", StampRedeemActivity.this._redeemType);
          StampRedeemActivity.this.setResult(RESULT_OK, intent);
          StampRedeemActivity.this.finish();
        }
      });
      builder.setCancelable(false);

      AlertDialog dialog = builder.create();
      dialog.show();
    }
    else {
      String lang = AppManager.getInstance(this).getAppLanauage().getName();

      // The failure branch builds the message from the broadcast's error in the app's current
      // language, so it depends on that error being present.
      String errorMsg = error.getMessage(lang);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.APP_NAME);
      builder.setMessage(getResources().getString(R.string.MERCHANT_STAMP_REDEEM_FAILED, new Object[] { errorMsg }));
      builder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_TRY_AGAIN, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          StampRedeemActivity.this.detectConnections();
        }
      });
      builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
          Intent intent = StampRedeemActivity.this.getIntent();
          intent.putExtra("intentTag", ContentActivity.Tag.BACK);
          intent.putExtra("IntentRedeemType", StampRedeemActivity.this._redeemType);
          StampRedeemActivity.this.setResult(RESULT_CANCELED, intent);
          StampRedeemActivity.this.finish();
        } 
      });
      builder.setCancelable(false);

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  /**
   * One-stamp shortcut for voidStamp.
   */
  private void voidStamp(MerchantBeacon merchantBeacon)
  {
	  voidStamp(merchantBeacon, 1);
  }
  private void voidStamp(MerchantBeacon merchantBeacon, int count)
  {
    Log.d("StampRedeemActivity", "voidStamp: " + merchantBeacon);
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        StampRedeemActivity.this._statusTextView.setText(R.string.MERCHANT_STAMP_REDEEM_CONNECTED);
      }
    });
    DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
    // The stamp id from the launching intent goes with the count; the outcome comes back as the
    // completed-void broadcast.
    AppManager.getInstance(this).voidStamp(merchantBeacon, this._stampId, count);
  }

  /**
   * Unlike a redeem, a successful void only offers to go back, with RESULT_OK and the merchant id;
   * failure offers a retry through detectConnections or a cancelled return.
   */
  private void onVoidCompleted(boolean success, ApiError error, final int merchantId){
    Log.d("StampRedeemActivity", "onVoidCompleted: " + success);
    DialogUtils.hideProgressDialog();

    if (success){
      DialogUtils.showConfirmDialog(this, R.string.APP_NAME, R.string.MERCHANT_STAMP_VOID_SUCCEEDED, R.string.MERCHANT_STAMP_REDEEM_BACK, 
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = StampRedeemActivity.this.getIntent();
            intent.putExtra("intentTag", ContentActivity.Tag.BACK);
            intent.putExtra("IntentMerchantId", merchantId);
            intent.putExtra("IntentRedeemType", StampRedeemActivity.this._redeemType);
            StampRedeemActivity.this.setResult(RESULT_OK, intent);
            StampRedeemActivity.this.finish();
          }
        });
    }
    else
    {
      String lang = AppManager.getInstance(this).getAppLanauage().getName();

      String errorMsg = error.getMessage(lang);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.APP_NAME);
      builder.setMessage(getResources().getString(R.string.MERCHANT_STAMP_VOID_FAILED, new Object[] { errorMsg }));
      builder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_TRY_AGAIN, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which) {
          StampRedeemActivity.this.detectConnections();
        }
      });
      builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which){
          Intent intent = StampRedeemActivity.this.getIntent();
          intent.putExtra("intentTag", ContentActivity.Tag.BACK);
          intent.putExtra("IntentRedeemType", StampRedeemActivity.this._redeemType);
          StampRedeemActivity.this.setResult(RESULT_CANCELED, intent);
          StampRedeemActivity.this.finish();
        }
      });
      builder.setCancelable(false);

      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  private void syncUserStamp()
  {
    // The flag must be set before the request, so that the completion broadcast is not dropped by
    // onSyncStampCompleted.
    this._redeemingByCMS = true;
    DialogUtils.showProgressDialog(this, R.string.COMMON_EMPTY_STRING, R.string.COMMON_UPDATING, null);
    AppManager.getInstance(this).syncUserStamp();
  }

  private void onSyncStampCompleted(boolean success){
    if (this._redeemingByCMS){
      DialogUtils.hideProgressDialog();

      // Success finishes at once with UPDATE_BY_CMS and RESULT_OK; failure offers to retry the
      // sync or to leave cancelled.
      if (success){
        Intent intent = getIntent();
        intent.putExtra("intentTag", ContentActivity.Tag.BACK);
        intent.putExtra("IntentRedeemType", RedeemType.UPDATE_BY_CMS);
        setResult(RESULT_OK, intent);
        finish();
      }
      else{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.APP_NAME);
        builder.setMessage(R.string.MERCHANT_STAMP_REDEEM_SYNC_FAIL);
        builder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_TRY_AGAIN, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which){
            StampRedeemActivity.this.syncUserStamp();
          }
        });
        builder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which){
            Intent intent = StampRedeemActivity.this.getIntent();
            intent.putExtra("intentTag", ContentActivity.Tag.BACK);
            intent.putExtra("IntentRedeemType", StampRedeemActivity.RedeemType.UPDATE_BY_CMS);
            StampRedeemActivity.this.setResult(RESULT_CANCELED, intent);
            StampRedeemActivity.this.finish();
          }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
  }

  /**
   * Handles both the local completion broadcasts and the system Bluetooth broadcast, matching the
   * action case-insensitively. The merchant id defaults to 0 and the error to null when the sender
   * leaves those extras out.
   */
  private class MessageReceiver extends BroadcastReceiver
  {
    private MessageReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      Log.e("StampRedeemActivity", "action: " + action);
      if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_REDDEM_STAMP_COMPLETED")){
        boolean success = intent.getBooleanExtra("intentSuccess", false);
        ApiError error = (ApiError)intent.getParcelableExtra("intentError");
        int merchantId = intent.getIntExtra("intentDataObject", 0);
        StampRedeemActivity.this.onRedeemCompleted(success, error, merchantId);
      }
      else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_VOID_STAMP_COMPLETED")){
        boolean success = intent.getBooleanExtra("intentSuccess", false);
        ApiError error = (ApiError)intent.getParcelableExtra("intentError");
        int merchantId = intent.getIntExtra("intentDataObject", 0);
        StampRedeemActivity.this.onVoidCompleted(success, error, merchantId);
      }
      else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED")) {
        boolean success = intent.getBooleanExtra("intentSuccess", false);
        StampRedeemActivity.this.onSyncStampCompleted(success);
      }
      else if (action.equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")){
        // The state defaults to -1 when absent, so only an explicit STATE_ON, and only while an
        // enable request is pending, resumes detection.
        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
        if ((StampRedeemActivity.this._bluetoothTurningOn) && (state == BluetoothAdapter.STATE_ON)){
          // detectConnections now sees Bluetooth on and moves on to the network check and
          // scanning; the flag is cleared so a later STATE_ON does not restart detection.
          StampRedeemActivity.this.detectConnections();
          StampRedeemActivity.this._bluetoothTurningOn = false;
        }
      }
    }
  }
}
