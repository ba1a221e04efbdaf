/*
 * Shows a QR payment scanner only when the user has at least one stored payment method and a
 * payment password flag equal to "1"; otherwise it shows an add-payment panel whose button opens
 * FragmentContainerActivity to add a card or set the password. The same three-way layout choice is
 * made when the view is built, on each resume and whenever a local "update_payment_method_size"
 * broadcast arrives. onStart registers that receiver and either requests the camera permission or
 * starts continuous decoding, and the permission callback starts decoding once granted. Each
 * decoded QR pauses the scanner. A valid "transactionCreate" payload opens the socket for that
 * transaction and starts PaymentDetailActivity, while every other outcome shows an error and
 * resumes scanning.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.nkzawa.socketio.client.Socket;
import com.google.zxing.ResultPoint;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.SocketIOManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanQRFragment extends Fragment {
    private static final String DEBUG_TAG = "ScanQRFragment";

    private SocketIOManager socketIO;
    private UserConfig userConfig;
    private AppManager appManager;

    /**
     * Every layout check compares this with "1", so any other value, including the "0" default,
     * keeps the scanner hidden behind the add-payment panel.
     */
    private String hasPaymentPwd;

    /**
     * Built once in onCreate, registered in onStart and unregistered in onStop, so layout updates
     * are delivered only while the fragment is started.
     */
    private MessageReceiver _messageReceiver;
    private IntentFilter _messageFilter;

    private CompoundBarcodeView barcodeView;
    private boolean _qrScanProcessing = false;

    RelativeLayout _addPayment;
    Button _addPaymentMethodBtn;
    FrameLayout _fragmentContainer;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        this.appManager = AppManager.getInstance(this.getActivity());
        this.userConfig = UserConfig.getInstance(this.getActivity());
        this.socketIO = SocketIOManager.getInstance();
        // Stored as a string flag where "1" means a payment password is set; defaults to "0". It
        // is read again in onResume.
        hasPaymentPwd = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "0", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        // The filter matches only the payment-method-count action that MessageReceiver reacts to.
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("update_payment_method_size");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_scanqr, null);

        _addPayment = (RelativeLayout) view.findViewById(R.id.layout_addpaymentmethod);
        barcodeView = (CompoundBarcodeView) view.findViewById(R.id.barcode_scanner);




        // Clears the scanner's built-in prompt text so nothing is drawn over the camera preview.
        barcodeView.setStatusText("");

        _fragmentContainer = (FrameLayout) view.findViewById(R.id.content_main_fragment_container);
        _addPaymentMethodBtn = (Button) view.findViewById(R.id.button_addpaymentmethod);
        // The click handler uses the same order as the layout: a missing payment method is handled
        // first, and the password setup is offered only once at least one method exists.
        _addPaymentMethodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add payment method
                // Check if user have added payment method or not. If not, force user add payment method before allow to make new payment.
                if( appManager.getPaymentMethodSize() == 0 ){
                    //Send user to add payment method
                    Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                    // These extras tell FragmentContainerActivity to open its credit card screen
                    // and that the request came from the scanner.
                    intent.putExtra("from", "credit_card");
                    intent.putExtra("key_data", "from_scan");
                    startActivity(intent);
                }
                else{
                    // If no payment Password is set, force to set payment password before continue.
                    if( !hasPaymentPwd.equals("1") ){
                        //Send user to setup payment password
                        Intent intent = new Intent(getActivity(), FragmentContainerActivity.class);
                        intent.putExtra("from", "payment_password");
                        startActivity(intent);
                    }
                }
            }
        });

        // Three states: no payment method shows the panel with the add-method label; a method
        // without the password flag shows the panel with the set-password label; both present show
        // only the scanner. updateLayout and onResume repeat this choice, so a change to the rules
        // must be made in all three places.
        if( appManager.getPaymentMethodSize() == 0 ){
            _addPaymentMethodBtn.setText(getResources().getString(R.string.payment_add_payment_method_btn));
            _addPayment.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.GONE);
            _fragmentContainer.setVisibility(View.GONE);
        }
        else{
            if( !hasPaymentPwd.equals("1") ){
                _addPaymentMethodBtn.setText(getResources().getString(R.string.setting_payment_password));
                _addPayment.setVisibility(View.VISIBLE);
                barcodeView.setVisibility(View.GONE);
                _fragmentContainer.setVisibility(View.GONE);
            }
            else{
                _addPayment.setVisibility(View.GONE);
                barcodeView.setVisibility(View.VISIBLE);
                _fragmentContainer.setVisibility(View.GONE);
            }
        }




        return view;
    }

    /**
     * Called when a payment method count update is broadcast. It looks at the payment method
     * count and the password flag.
     */
    public void updateLayout(){
        // Uses the password flag cached by onCreate or the last onResume; it does not read the
        // preference again.
        if( appManager.getPaymentMethodSize() == 0 ){
            _addPayment.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.GONE);
            _fragmentContainer.setVisibility(View.GONE);
        }
        else if( !hasPaymentPwd.equals("1") ){
            _addPaymentMethodBtn.setText(getResources().getString(R.string.setting_payment_password));
            _addPayment.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.GONE);
            _fragmentContainer.setVisibility(View.GONE);
        }
        else{
            _addPayment.setVisibility(View.GONE);
            barcodeView.setVisibility(View.VISIBLE);
            _fragmentContainer.setVisibility(View.GONE);
        }
    }

    public void initCameraScan(){
        // The callback fires for each decoded barcode until the view is paused. Pausing first
        // stops further results from arriving while this one is handled. Every branch either
        // resumes the scanner or leaves the screen.
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                barcodeView.pause();
                Log.i(DEBUG_TAG, "barcodeResult");
                // Expected shape, for example
                // {"from":"transactionCreate","status":"1","data":{"transaction_number":...,"shop_id":...,"company_id":...}}.
                // Any missing key throws a JSONException, which is handled by the catch below.
                if( result.getText() != null ) {
                    String qr_result = result.getText();
                    try {
                        JSONObject obj = new JSONObject(qr_result);
                        String from = obj.getString("from");
                        // "from" is matched without regard to case, but "status" must be exactly
                        // the string "1".
                        if( from.equalsIgnoreCase("transactionCreate") ){
                            String from_status = obj.getString("status");
                            if ( from_status.equals("1") ){
                                // The data field is read as a string and parsed again, so it can
                                // be either an embedded object or a JSON-encoded string.
                                String data = obj.getString("data");
                                JSONObject trans_obj = new JSONObject(data);
                                String transactionNumber = trans_obj.getString("transaction_number");
                                final String shopId = trans_obj.getString("shop_id");
                                final String companyId = trans_obj.getString("company_id");



                                // The socket is set up for this transaction number before
                                // getSocket is called, and the transaction number is then emitted
                                // as the first "client-message".
                                socketIO.setUpSocket(transactionNumber);
                                final Socket socket = socketIO.getSocket();
                                socket.emit("client-message", transactionNumber);


                                // The scanner stays paused on this path. It is resumed by onResume
                                // when the user returns to this fragment.
                                Intent i = new Intent(getActivity(), PaymentDetailActivity.class);
                                i.putExtra("transaction_number", transactionNumber);
                                i.putExtra("shop_id", shopId);
                                i.putExtra("company_id", companyId);
                                startActivity(i);

                            }
                            else{
                                // A non-"1" status carries an error object, read the same way,
                                // whose code and msg fill the alert.
                                String error = obj.getString("error");
                                JSONObject trans_obj = new JSONObject(error);
                                final String code = trans_obj.getString("code");
                                final String msg = trans_obj.getString("msg");
                                Log.i(DEBUG_TAG, "code: "+code);
                                Log.i(DEBUG_TAG, "msg: "+msg);

                                // Posting to the UI thread means the dialog is built there
                                // whichever thread delivers the callback.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        alert.setTitle("Error: " + code);
                                        alert.setMessage(msg);
                                        alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Scanning restarts only after the user dismisses
                                                // the error with Continue.
                                                barcodeView.resume();
                                            }
                                        });
                                        alert.show();
                                    }
                                });

                            }
                        }
                        else{
                            // The QR is valid JSON but not a transaction payload, so the scanner
                            // resumes at once.
                            Toast.makeText(getActivity(), getResources().getString(R.string.payment_scan_error), Toast.LENGTH_SHORT).show();
                            barcodeView.resume();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, or a missing key in either the success or the error
                        // branch, ends up here.
                        Toast.makeText(getActivity(), getResources().getString(R.string.payment_scan_error), Toast.LENGTH_SHORT).show();
                        barcodeView.resume();
                    }
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });
    }

    @Override
    public void onStart(){
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);

        // The list lets more permissions be requested in one call. Request code 5 must match the
        // case in onRequestPermissionsResult.
        List<String> reqList = new ArrayList<String>();
        if( !appManager.checkPermission("android.permission.CAMERA") ){
            Log.i(this.getClass().getName(), "PERMISSION_CAMERA has not permission");
            reqList.add("android.permission.CAMERA");
        }
        // When the camera permission is missing, decoding is not set up here but only after it is
        // granted in onRequestPermissionsResult.
        if( reqList.size() > 0 ){
            requestPermissions(
                    reqList.toArray(new String[reqList.size()]),
                    5);
        }
        else{
            initCameraScan();
        }

        super.onStart();
    }

    @Override
    public void onStop(){
        // Pairs with the registration in onStart, so broadcasts sent while stopped are not
        // delivered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        barcodeView.pause();
        super.onStop();
    }

    @Override
    public void onResume() {
        // Also restarts the scanner that a successful scan left paused before
        // PaymentDetailActivity was opened.
        barcodeView.resume();

        super.onResume();

        // Read again because the user may have set the password in FragmentContainerActivity while
        // this fragment was paused.
        hasPaymentPwd = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_HAS_PAYMENT_PWD), "0", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        // Same three-way choice as onCreateView, using the freshly read flag.
        if ( AppManager.getInstance(getActivity()).getPaymentMethodSize() == 0 ){
            // No Payment method, force user to add payment before continue
            _addPaymentMethodBtn.setText(getResources().getString(R.string.payment_add_payment_method_btn));
            _addPayment.setVisibility(View.VISIBLE);
            barcodeView.setVisibility(View.GONE);
            _fragmentContainer.setVisibility(View.GONE);
        }
        else{
            // No Payment Password set, force set payment password
            if ( !hasPaymentPwd.equals("1") ) {
                _addPaymentMethodBtn.setText(getResources().getString(R.string.setting_payment_password));
                _addPayment.setVisibility(View.VISIBLE);
                barcodeView.setVisibility(View.GONE);
                _fragmentContainer.setVisibility(View.GONE);
            }
            else{
                _addPayment.setVisibility(View.GONE);
                barcodeView.setVisibility(View.VISIBLE);
                _fragmentContainer.setVisibility(View.GONE);
            }
        }



    }

    @Override
    public void onPause() {
        barcodeView.pause();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that do not belong to
        // IntentIntegrator, and those results are passed to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        Log.i(DEBUG_TAG, "result: "+(result != null ? result.getContents() : null));
        if(result != null) {
            // Null contents means the external scan was cancelled.
            if(result.getContents() == null) {
                Log.d(DEBUG_TAG, "Cancel scan");
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Log.d(DEBUG_TAG, "Scanned");
                Toast.makeText(getActivity(), "Scanned " + result.getContents(), Toast.LENGTH_LONG).show();

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch ( requestCode ){
            // Camera permission request
            case 5:
                // grantResults is empty when the request is interrupted, which is treated like a
                // denial. On denial decoding is never started, and the next onStart asks again.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                    Log.i(this.getClass().getName(), "OnRequestPermissionsResultCallBack granted");
                    initCameraScan();

                }
                else{
                    Log.i(this.getClass().getName(), "OnRequestPermissionsResultCallBack fail");
                    Toast.makeText(getActivity(), "Camera error", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Non-static inner class, so it can call updateLayout on the fragment that owns it.
     */
    public class MessageReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            Log.i(DEBUG_TAG, "message receiver on receive");
            // Only one action is registered in the filter, but the check keeps other actions from
            // changing the layout.
            if( action.equalsIgnoreCase("update_payment_method_size") ){
                updateLayout();
            }
        }
    }
}
