/*
 * A base Activity that fetches the shared AppManager in onCreate and uses it for runtime
 * permission checks and requests. A subclass calls checkAppPermission with "phone" or "map", which
 * rebuilds strAskPermission as a comma-separated list of the missing permissions. It then passes
 * getStringPermission() to askPermission. That method sets the AppManager checking flag so
 * overlapping requests are blocked, and it may show an explanation dialog first. The flag is
 * cleared when a result arrives for request code 1 or when the dialog is cancelled.
 */
package com.lanvizo.groupbuyer.activities.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class GBActivity extends Activity {
    /**
     * Assigned in onCreate; checkAppPermission and askPermission dereference it, so they must not
     * run before onCreate.
     */
    AppManager appManager;

    /**
     * Rebuilt from empty on each checkAppPermission call, so it reflects only the most recent
     * check.
     */
    String strAskPermission = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = AppManager.getInstance(GBActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * When the last check found nothing missing, the string is empty and split returns a
     * one-element array holding an empty string, not an empty array.
     */
    public String[] getStringPermission() {
        // strAskPermission holds a comma-separated list of permissions
        return strAskPermission.split(",");
    }

    /**
     * Only "phone" and "map" are recognised. Any other type adds nothing and returns false. For
     * example, "map" with both location permissions missing returns true and leaves the fine and
     * coarse location permission names joined by a comma.
     */
    public boolean checkAppPermission(String type) {

        Boolean bnAskPermission = false;
        strAskPermission = "";

        //to check phone
        if (type.equals("phone")) {
            //to check phone state permission
            if (!appManager.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                bnAskPermission = true;
                // Each append first checks whether the string is empty, so the first entry gets no
                // leading comma. In the "map" branch this is how the coarse location permission
                // gets appended after the fine one.
                if (strAskPermission.equals("")) {
                    strAskPermission = Manifest.permission.READ_PHONE_STATE;
                } else {
                    strAskPermission = strAskPermission + "," + Manifest.permission.READ_PHONE_STATE;
                }
            }
        }
        //to check map
        if (type.equals("map")) {
            //to check fine location permission
            if (!appManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                bnAskPermission = true;
                if (strAskPermission.equals("")) {
                    strAskPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                } else {
                    strAskPermission = strAskPermission + "," + Manifest.permission.ACCESS_FINE_LOCATION;
                }
            }

            //to check coarse location permission
            if (!appManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                bnAskPermission = true;
                if (strAskPermission.equals("")) {
                    strAskPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                } else {
                    strAskPermission = strAskPermission + "," + Manifest.permission.ACCESS_COARSE_LOCATION;
                }
            }
        }
        Log.i(getClass().getName(), "bnAskPermission: " + bnAskPermission);
        return bnAskPermission;
    }

    /**
     * When bnShowRequest is true, an explanation dialog comes first. Its OK and Cancel buttons
     * both go on to request the permissions. Only dismissing it by back or an outside tap fires
     * the cancel listener, which clears the flag without making a request.
     */
    public void askPermission(final Activity activity, final String[] strPermission, Boolean bnShowRequest, final int intRequestCode) {
        // The AppManager flag stops overlapping requests. It is cleared in
        // onRequestPermissionsResult for request code 1 and when the explanation dialog is
        // cancelled, so requests made with any other code leave it set and block later requests.
        if (!appManager.getCheckingPermissionStatus()) {
            appManager.setCheckingPermissionStatus(true);
            if (bnShowRequest) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("Permission access needed");
                dialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {

                                ActivityCompat.requestPermissions(activity, strPermission, intRequestCode);

                            }
                        }
                );
                dialog.setMessage("Please confirm permission access");
                dialog.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            @TargetApi(Build.VERSION_CODES.M)
                            public void onClick(DialogInterface dialogInterface,
                                                int which) {
                                // Declining in the dialog still asks the system, so the system
                                // prompt makes the final decision whichever button is pressed.
                                ActivityCompat.requestPermissions(activity, strPermission, intRequestCode);
                            }
                        }
                );

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        appManager.setCheckingPermissionStatus(false);
                    }
                });
                dialog.show();
            } else {
                // Without the explanation dialog, the system request is made at once, and the flag
                // stays set until a result for code 1 arrives.
                ActivityCompat.requestPermissions(activity, strPermission, intRequestCode);
            }
        }
    }

    /**
     * For request code 1 the flag is cleared whether the first result is granted, denied or
     * absent. Results under any other code fall through and leave the flag untouched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    appManager.setCheckingPermissionStatus(false);
                } else {
                    appManager.setCheckingPermissionStatus(false);
                }
                return;
        }
    }

}
