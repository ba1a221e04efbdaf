package com.lanvizo.groupbuyer.activities;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZFile;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.database.ECouponNotification;
import com.lanvizo.groupbuyer.activities.database.MerchantBeacon;
import com.lanvizo.groupbuyer.activities.database.MerchantBeaconParser;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.HttpResult;
import com.lanvizo.groupbuyer.activities.network.HttpTask;

import java.util.Collection;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

@ReportsCrashes(
                formUri = "http://api.crash-reports.example/stamp/submit_crash_log.php")

public class MyApplication extends Application implements BootstrapNotifier, RangeNotifier {

    private static final String	DEBUG_TAG = "MyApplication";
	
    private Region _rangingRegion;
    private RegionBootstrap _regionBootstrap;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run after super.attachBaseContext and before any class from a secondary dex file is
		// loaded, so it cannot move into onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        // Crash reports are sent to the formUri above only after this call.
        ACRA.init(this);

        // Must run before the scan starts, so the merchant beacon parser is registered before any
        // beacon is parsed.
        setupBeaconManager();

        // Start background scan
        AppManager.getInstance(this).startBackgroundBeaconScan();

    }


	@Override
	public void onTerminate() {
		super.onTerminate();
	}


    public void setupBeaconManager() {

        // Beacon setup is skipped entirely on devices without Bluetooth LE.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true) {

            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

            // Set a parser for merchant beacons
            beaconManager.getBeaconParsers().add(new MerchantBeaconParser());

            // Set the ranging period used when the app is in the foreground
            beaconManager.setForegroundBetweenScanPeriod(500);              // Sleep for 0.5 seconds between ranging periods

            // Set the ranging period used while the app is in the background
            beaconManager.setBackgroundBetweenScanPeriod(30 * 1000);

        }

    } // End of setupBeaconManager


    public void startBackgroundBeaconScan() {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true) {

            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

            beaconManager.setBackgroundMode(true);
            beaconManager.setRangeNotifier(this);

            // All identifiers are left null so that the region matches any beacon
            Region region = new Region(getPackageName(), null, null, null);

            // This class is the BootstrapNotifier, so entering the region calls didEnterRegion,
            // which starts ranging again for the same region.
            _regionBootstrap = new RegionBootstrap(this, region);

            startScanningBeacons(region);

        } // End of if: Check for BLE available

    } // End of startBackgroundBeaconScan


    public void stopBackgroundBeaconScan() {

        // Null when ranging never started successfully, in which case only the bootstrap is
        // disabled.
        if (_rangingRegion != null) {

            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);

            beaconManager.setBackgroundMode(false);
            beaconManager.setRangeNotifier(null);

            stopScanningBeacons(_rangingRegion);

        } // End of if

        if (_regionBootstrap != null) {

            _regionBootstrap.disable();
            // Cleared so a repeated call does not disable the same bootstrap twice.
            _regionBootstrap = null;

        } // End of if

    } // stopBackgroundBeaconScan


    private void startScanningBeacons(Region region) {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true) {

            try {

                Log.w(DEBUG_TAG, "startScanningBeacons");

                BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
                beaconManager.startRangingBeaconsInRegion(region);

                // Set only after ranging starts without a RemoteException, so
                // stopBackgroundBeaconScan stops ranging only for a region that actually started.
                _rangingRegion = region;

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } // End of if: Check for BLE available

    } // End startScanningBeacons


    private void stopScanningBeacons(Region region) {

        try {

            Log.w(DEBUG_TAG, "stopScanningBeacons");

            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.stopRangingBeaconsInRegion(region);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    } // End stopScanningBeacons


    @Override
    public void didDetermineStateForRegion(int state, Region region) {

        Log.i(DEBUG_TAG, "didDetermineStateForRegion: " + region.getId1() + " (" + state + ")");

    } // End of didDetermineStateForRegion


    @Override
    public void didEnterRegion(Region region) {

        // Start ranging beacons in this region
        Log.i(DEBUG_TAG, "didEnterRegion: " + region.getId1());

        startScanningBeacons(region);

    } // End of didEnterRegion


    @Override
    public void didExitRegion(Region region) {

        Log.i(DEBUG_TAG, "didExitRegion: " + region.getId1());

    } // End of didExitRegion


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

        Log.i(DEBUG_TAG, "didRangeBeaconsInRegion: " + beacons.size() + " @ Region: "
                + region.getUniqueId());

        // If the redeem process is in progress, then do NOT create any popup
        if (AppManager.getInstance(getApplicationContext()).isRedeemInProgressing() != true &&
                AppManager.getInstance(getApplicationContext()).isDealDataUpdating() != true &&
                region.getUniqueId().equals(getPackageName()) &&
                beacons.size() > 0) {

            boolean enableDebugNotification = false;
            // Debug notifications depend on the version string containing "debug" or "demo", in
            // any case.
            String versionString = BZDevice.getAppVersionString(getApplicationContext(), "%s");

            // For DEBUG and DEMO build type, enable debug notification
            if (versionString.toLowerCase().contains("debug") == true ||
                    versionString.toLowerCase().contains("demo") == true) {

                enableDebugNotification = true;
            }

            // Iterate BLE beacons
            String debugMessage = "";
            for (Beacon beacon: beacons) {

                Log.i(DEBUG_TAG, "Beacons: {" + beacon.getId1() + "} " + beacon.getId2() + "-" + beacon.getId3() +
                        " / Distance: " + beacon.getDistance());

                if (enableDebugNotification == true) {

                    // The message grows with each beacon, so the one notification lists every
                    // beacon seen so far in this callback, for example "[5/1.23] [7/0.80] ".
                    debugMessage += String.format("[%s/%.2f] ", beacon.getId3(), beacon.getDistance());
                    createDebugNotification(getApplicationContext(), debugMessage);

                } // End of if: enable debug notification

                // Prepare search parameters
                String uuidString;
                uuidString = beacon.getId1().toUuidString();
                int majorInt = -1;
                int minorInt = -1;
                // If either id is not a decimal number, the lookup runs with -1 for that id and
                // every id after it.
                try {

                    majorInt = Integer.parseInt(beacon.getId2().toString(), 10);
                    minorInt = Integer.parseInt(beacon.getId3().toString(), 10);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Search for the merchant corresponding to the scanned beacon
                MerchantBeacon merchantBeacon = AppManager.getInstance(getApplicationContext()).
                        getMerchantBeacon(uuidString, majorInt, minorInt, MerchantBeacon.TYPE_ECOUPON);

                if (merchantBeacon != null) {

                    // Created coupon alert
                    boolean isECouponFound = showECouponAlert(merchantBeacon);
                    if (isECouponFound == true) {

                        // A coupon alert has been shown, quit
                        break;

                    }

                } // End of if: Check if merchantBeacon found

            } // End of for: Iterating found beacons

        } // End of if: check redeem in-progressing

    } // End of didRangeBeaconsInRegion


    private boolean showECouponAlert(final MerchantBeacon merchantBeacon) {

        boolean isECouponFound = false;

        int merchantId = merchantBeacon.getMerchantId();
        Log.d(DEBUG_TAG, "showECouponAlert: " + merchantId);

        AppManager appManager = AppManager.getInstance(getApplicationContext());
        List<ECoupon> ecouponList = appManager.loadAvailableMerchantCoupons(merchantId);
        if (ecouponList != null && ecouponList.size() != 0) {

            // Only the first available coupon for the merchant is shown.
            ECoupon ecoupon = ecouponList.get(0);
            Log.d(DEBUG_TAG, "coupon count: " + ecouponList.size());

            // Check if the notification has been created today
            boolean isToday = DataManager.getInstance(getApplicationContext()).
                    isECouponNotificationNotifiedToady(merchantId);
            Log.d(DEBUG_TAG, "Notified today");

            // If NOT created today, then create one and show the alert window
            if (isToday != true) {

                // Create one
                ECouponNotification ecouponNotification = new ECouponNotification();
                ecouponNotification.setMerchantId(merchantId);
                // The record is written before the popup, so later beacon sightings of this
                // merchant fail the check above and show no second popup.
                DataManager.getInstance(getApplicationContext()).
                        insertECouponNotificationRecord(ecouponNotification);

                // Create pop-up
                createPopup(getApplicationContext(), ecoupon);
                isECouponFound = true;

            } // End of if: Check if notification has been created today

        } // End of if: Check coupon list

        // True only when a popup was started; false for a null or empty coupon list or when the
        // merchant was already notified.
        return isECouponFound;

    } // End of showECouponAlert


    private void createPopup(final Context context, final ECoupon ecoupon) {

        Vibrator vb = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        // Vibrates for 1000 ms, that is one second.
        vb.vibrate(1000);

        // First of all, check if the image exist in the application image folder.
        // If not, then download it!
        Log.d(DEBUG_TAG, "createPopup: " + ecoupon.getImage());
        // The image file is checked and, if needed, fetched off the main thread before the
        // activity that shows it starts.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Download the image and cache it
                String ecouponImagePath = AppManager.getInstance(context).
                        getMerchantCouponImagePath(ecoupon.getImage());

                boolean exist = BZFile.isFileExistInAppDataFolder(context, ecouponImagePath);
                Log.d(DEBUG_TAG, "exist: " + exist);
                if (exist == false) {

                    // Not exist, download it......

                    HttpTask httpTask = new HttpTask();
                    httpTask.setUrlString(ecoupon.getImage());
                    httpTask.setRequestMethod(HttpTask.RequestMethod.GET);

                    HttpResult httpResult = httpTask.connect();
                    byte[] responseData = httpResult.getResponseData();

                    // On a null response nothing is written, and the popup still opens without a
                    // cached image.
                    if (responseData != null) {

                        // Write file
                        boolean isWritten = BZFile.saveFileToAppDataFolder(context, responseData, ecouponImagePath);
                        if (isWritten != true) {

                            Log.e(DEBUG_TAG, "### Failed to save image to: " + ecouponImagePath);

                        } // End of if: check write result

                    } // End of if: Check response data

                } // End of if: check exist

                return null;
            }


            // Runs on the main thread after the download attempt, whether or not it succeeded.
            @Override
            protected void onPostExecute(Void params) {


                // Show popup window here using new activity
                Intent intent = new Intent();
                intent.setClass(context, ECouponNotificationActivity.class);

                // NEW_TASK is required to start an activity from a non-activity context; with
                // CLEAR_TASK any existing task for the activity is cleared first.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                intent.putExtra("ECouponId", ecoupon.getId());

                context.startActivity(intent);

            } // End of onPostExecute


        }.execute();    // End of AsyncTask


    } // end of createPopup


    private void createDebugNotification(Context context, String message) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(context.getString(R.string.APP_NAME));
        mBuilder.setContentText(message);

        NotificationManager mNotificationManager = (NotificationManager) context
                            .getSystemService(context.NOTIFICATION_SERVICE);

        int debugId = 70700;

        // The same ID is reused so that the debug notification is updated in place
        mNotificationManager.notify(debugId, mBuilder.build());


    } // End of createDebugNotification

                
} // End of class: MyApplication
