package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.LocationMonitorService;

/**
 * Started by LocationMonitorService when location permissions are missing. It asks for the
 * permissions in the "permission" extra under the request code in "reqcode". When every one is
 * granted the service is started again; a refusal turns the location notification setting off.
 * Either way the activity then closes.
 */
public class GrantPermissionActivity extends Activity {
    private static final String DEBUG_TAG = "GrantPermissionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        String[] permissions = getIntent().getStringArrayExtra("permission");
        int requestCode = getIntent().getIntExtra("reqcode", 1);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Log.i(DEBUG_TAG, "onRequestPermissionsResult: " + requestCode + " granted: " + granted);

        AppManager appManager = AppManager.getInstance(getApplicationContext());
        if (granted) {
            startService(new Intent(getApplicationContext(), LocationMonitorService.class));
        } else {
            appManager.savePreferenceForKey("APP_SETTING_LOCATION_NOTIFICATION", false);
        }
        finish();
    }
}
