/*
 * Lets the signed-in member add a friend either by scanning a QR code or by typing a search
 * keyword, and offers share, Facebook and skip entries that open other screens. A scanned QR text
 * is parsed as JSON by showScanResult, while a keyword goes to AppManager.searchFriends and comes
 * back through onServerResponse, which routes on the response's "from" field to showSearchResult
 * or to a toast for the add result. Both kinds of result become a single row in the result area
 * whose button calls addFriend. search and addFriend each create _progressDialog and register this
 * activity as the server listener before sending, and onServerResponse dismisses that dialog.
 * Which section is on screen is held only in layout visibility, which onBackPressed reads to step
 * back one section at a time.
 */
package com.lanvizo.groupbuyer.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives header button clicks and AppManager server callbacks; the server callbacks only arrive
 * here after search or addFriend has registered this instance.
 */
public class FriendAddActivity extends Activity implements HeaderFragment.OnButtonClickListener, OnServerResponseListener {
    public static final String DEBUG_TAG = FriendAddActivity.class.getSimpleName();
    private HeaderFragment _headerFragment;
    private AppManager appManager;
    private UserConfig userConfig;
    /**
     * Read from shared preferences in onCreate with "" as the default, and sent as the requesting
     * member to addFriends.
     */
    private String _memberId;
    private String _friendId;
    private CompoundBarcodeView barcodeView;

    private LinearLayout qrCodeInviteLayout;
    private LinearLayout _facebook_invite;
    private LinearLayout _searchByEmailLayout;
    private LinearLayout shareInviteLayout;
    private LinearLayout _skipButton;
    private LinearLayout _addLayout;
    private LinearLayout _scanLayout;
    private LinearLayout _searchLayout;
    private LinearLayout _searchResultLayout;
    private LinearLayout _otherSearchLayout;
    private LinearLayout _friendDetailLayout;

    private TextView _friendName;

    private EditText _searchText;
    private Button _scanQRCode;
    private Button _searchEmailBtn;
    private Button _friendAddBtn;

    /**
     * Optional "key_data" intent extra, "" when absent; the value "from_register" shows the skip
     * button, passes false for both header buttons and makes back always open ContentActivity.
     */
    private String _keyData;

    /**
     * Created by search and addFriend and dismissed in onServerResponse when a friendsAdd or
     * friendsSearch reply is handled.
     */
    private ProgressDialog _progressDialog;

    /**
     * The Facebook id and token are read from preferences with "" as the default; an empty token
     * makes the Facebook invite show a toast instead of opening FriendFacebookActivity.
     */
    private String _fb_mem_id;
    private String _fb_mem_access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, which is why these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_friend_add);

        userConfig = UserConfig.getInstance(this);
        appManager = AppManager.getInstance(this);
        _memberId = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        _keyData = "";
        Bundle bundle = getIntent().getExtras();
        // getExtras() can be null when the activity is started without extras, so _keyData keeps
        // its "" default in that case.
        if(bundle != null && bundle.containsKey("key_data")){
            _keyData = bundle.getString("key_data");
        }

        _headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        _headerFragment.setHeaderTitle(getResources().getString(R.string.add_friend_circle));

        _fb_mem_id = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        _fb_mem_access_token = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_TOKEN), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        _addLayout = (LinearLayout) findViewById(R.id.add_layout);

        _scanLayout = (LinearLayout)findViewById(R.id.scan_layout);
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText("");


        _searchLayout = (LinearLayout)findViewById(R.id.search_layout);

        _searchResultLayout = (LinearLayout)findViewById(R.id.search_result);
        // The result area stays hidden until a scan or a search fills it with a row.
        _searchResultLayout.setVisibility(View.GONE);
        _otherSearchLayout = (LinearLayout)findViewById(R.id.other_search_layout);

        LinearLayout _facebook_invite = (LinearLayout) findViewById(R.id.facebook_invite);
        // This row is hidden at start; when clicked it checks the stored Facebook token.
        _facebook_invite.setVisibility(View.GONE);
        _facebook_invite.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(_fb_mem_access_token.equals("")){
                    Toast.makeText(FriendAddActivity.this, getResources().getString(R.string.no_login_facebook), Toast.LENGTH_SHORT).show();
                }else{
                    Intent intent = new Intent(FriendAddActivity.this, FriendFacebookActivity.class);
                    startActivity(intent);
                }
            }
        });
        qrCodeInviteLayout = (LinearLayout) findViewById(R.id.qrCode_invite);
        qrCodeInviteLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Goes through the camera permission check first, so scanning only starts once the
                // permission is held or granted.
                initCamera();
            }
        });

        _searchText= (EditText)findViewById(R.id.et_search);
        _searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            Log.i(DEBUG_TAG, "enter pressed: " + _searchText.getText());
                            search(_searchText.getText().toString());
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        shareInviteLayout = (LinearLayout) findViewById(R.id.share_invite);
        shareInviteLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendAddActivity.this, ShareCodeActivity.class);
                startActivity(intent);
            }
        });

        _skipButton = (LinearLayout) findViewById(R.id.skip_button);
        _skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendAddActivity.this, ContentActivity.class);
                // With CLEAR_TOP, an existing ContentActivity in the task has the activities above
                // it removed, and finish() also drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        if(_keyData.equals("from_register")){
            _skipButton.setVisibility(View.VISIBLE);
            _headerFragment.setButtonsEnable(false, false);
        }
        else{
            _skipButton.setVisibility(View.GONE);
        }
    }

    public void initCamera() {
        // Collects only the permissions still missing; camera is the only one checked, so the list
        // ends up with zero or one entry.
        List<String> reqList = new ArrayList<String>();
        if (!appManager.checkPermission(Manifest.permission.CAMERA)) {
            Log.i(getClass().getName(), "PERMISSION_CAMERA has not permission");
            reqList.add(Manifest.permission.CAMERA);
        }

        if (reqList.size() > 0) {
            // Request code 4 must match the case in onRequestPermissionsResult, which starts the
            // scan on grant.
            ActivityCompat.requestPermissions(this, reqList.toArray(new String[reqList.size()]),
                    4);
        } else {
            initCameraScan();
        }
    }

    /**
     * Swaps the add section for the scanner and asks for one decode; decodeSingle reports a single
     * result, so scanning again needs another call to this method.
     */
    public void initCameraScan(){
        _addLayout.setVisibility(View.GONE);
        _scanLayout.setVisibility(View.VISIBLE);
        barcodeView.setVisibility(View.VISIBLE);
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // A result without text is ignored and the scanner stays on screen.
                if (result.getText() != null) {
                    final String qr_result = result.getText();
                    // The decode callback may come off the main thread, so the view changes are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The row is built before the result area is shown, and the search box
                            // and other options are hidden so only the scanned member is visible.
                            showScanResult(qr_result);
                            _addLayout.setVisibility(View.VISIBLE);
                            _scanLayout.setVisibility(View.GONE);
                            barcodeView.setVisibility(View.GONE);
                            _searchLayout.setVisibility(View.GONE);
                            _searchResultLayout.setVisibility(View.VISIBLE);
                            _otherSearchLayout.setVisibility(View.GONE);
                        }
                    });

                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initCameraScan();
                } else {
                    Toast.makeText(this, "Camera error", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows a progress dialog from ProgressDialog.show, registers for the reply and sends the
     * keyword unchanged, even when empty; the reply arrives in onServerResponse as a
     * "friendsSearch" response.
     */
    public void search(String keyword){
        _progressDialog = ProgressDialog.show(FriendAddActivity.this, "", getString(R.string.loading_data_from_server), true);
        appManager.setOnServerResponseListener(this);
        appManager.searchFriends(keyword);
    }

    /**
     * Same pattern as search, sending the signed-in member id with the chosen member id; the reply
     * arrives as a "friendsAdd" response.
     */
    public void addFriend(String id){
        _progressDialog = ProgressDialog.show(FriendAddActivity.this, "", getString(R.string.loading_data_from_server), true);
        appManager.setOnServerResponseListener(this);
        appManager.addFriends(_memberId, id);
    }

    @Override
    public void onHeaderButtonClick(int buttonId) {
        switch (buttonId) {
            case R.id.header_button_more:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public void onStop() {
        // The scanner camera is paused in both onPause and onStop and resumed in onResume,
        // following the activity lifecycle.
        barcodeView.pause();
        super.onStop();
    }
    @Override
    public void onResume() {
        barcodeView.resume();
        super.onResume();
    }
    @Override
    public void onPause() {
        barcodeView.pause();
        super.onPause();
    }

    /**
     * Expects JSON such as {"member_id":"42","member_name":"Ann"}, which shows "Ann" and makes the
     * button add member 42. If the text is not JSON or lacks either key, the error is only logged,
     * and the row is still added but without a click listener.
     */
    public void showScanResult(final String scan_result){
        final View view = View.inflate(this, R.layout.item_add_friend,null);
        ImageView view_img = (ImageView)view.findViewById(R.id.img_friend_icon);
        TextView text = (TextView)view.findViewById(R.id.tv_friend_name);
        final Button addButton = (Button)view.findViewById(R.id.addBtn);

        try{
            JSONObject scan_result_json = new JSONObject(scan_result);
            final String mem_id = scan_result_json.getString("member_id");
            String mem_name = scan_result_json.getString("member_name");
            text.setText(mem_name);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label switches to pending before the request is sent and is not changed
                    // back by the server reply.
                    addButton.setText(getResources().getString(R.string.friend_pedning));
                    addFriend(mem_id);
                }
            });
        }catch(JSONException e){
            Log.i(DEBUG_TAG, "ERROR - show scan result", e);
        }

        // Clearing first keeps at most one row in the result area.
        _searchResultLayout.removeAllViews();
        _searchResultLayout.addView(view);
    }
    public void showSearchResult(String mem_detail){
        final View view = View.inflate(this, R.layout.item_add_friend,null);
        ImageView icon_img = (ImageView)view.findViewById(R.id.img_friend_icon);
        TextView text = (TextView)view.findViewById(R.id.tv_friend_name);
        final Button addButton = (Button)view.findViewById(R.id.addBtn);
        // A data value of "0" is treated as no match: the row shows the not-found text without
        // icon or button.
        if(mem_detail.equals("0")){
            text.setText(getResources().getString(R.string.search_notfound));
            icon_img.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }else {
            try {
                // Six keys are read, but only the name is displayed; because getString throws on a
                // missing key, all six must be present for the add button to get its listener.
                JSONObject mem_detail_json = new JSONObject(mem_detail);
                final String friend_id = mem_detail_json.getString("mem_id");
                String mem_name = mem_detail_json.getString("mem_name");
                String mem_email = mem_detail_json.getString("mem_mail");
                String mem_firstname = mem_detail_json.getString("mem_fname");
                String mem_lastname = mem_detail_json.getString("mem_lname");
                String mem_gender = mem_detail_json.getString("mem_gender");
                //Display search result
                text.setText(mem_name);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addButton.setText(getResources().getString(R.string.friend_pedning));
                        addFriend(friend_id);
                    }
                });
            } catch (JSONException e) {
                Log.i(DEBUG_TAG, "ERROR - show search result", e);
            }
        }

        _searchResultLayout.removeAllViews();
        _searchResultLayout.addView(view);
    }


    @Override
    public void onServerResponse(byte[] byteArray) {
        Log.i(DEBUG_TAG, "onServerResponse");
        // The bytes are decoded with the platform default charset.
        String response = new String(byteArray);
        Log.d(DEBUG_TAG, response);
        try {
            final JSONObject jsonObj = new JSONObject(response);
            // A reply without "from" throws here, so only the log runs and the progress dialog
            // stays open.
            String from = jsonObj.getString("from");
            if(from.equalsIgnoreCase("friendsAdd")){
                _progressDialog.dismiss();
                // A status of "1" counts as success; a toast appears only when data is "true" and
                // an alert is present. The alert's "msg" is parsed again as JSON and read under
                // the key given by the app language's name.
                if(jsonObj.getString("status").equals("1")){
                    final String msg;
                    String data = jsonObj.getString("data");
                    if(data.equals("true") && jsonObj.has("alert")) {
                        String alert = jsonObj.getString("alert");
                        JSONObject alert_obj = new JSONObject(alert);
                        JSONObject msg_obj = new JSONObject(alert_obj.getString("msg"));
                        msg = msg_obj.getString(appManager.getAppLanauage().getName());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendAddActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // On failure, "error" holds a JSON object with a code and a per-language msg,
                    // shown together as "code: msg".
                    final String code;
                    JSONObject error_obj;
                    Log.i(DEBUG_TAG, "error: " + jsonObj.getString("error"));
                    error_obj = new JSONObject(jsonObj.getString("error"));
                    code = error_obj.getString("code");
                    JSONObject msg_obj = new JSONObject(error_obj.getString("msg"));
                    final String msg = msg_obj.getString(appManager.getAppLanauage().getName());
                    Log.i(DEBUG_TAG, "lang: " + appManager.getAppLanauage().getName());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FriendAddActivity.this, code + ": " +msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            if(from.equalsIgnoreCase("friendsSearch")){
                _progressDialog.dismiss();
                if(jsonObj.getString("status").equals("1")){
                    final String data = jsonObj.getString("data");
                    Log.d(DEBUG_TAG, "friendssearch -- data: " + data);

                    // An empty data string means the server sent only an alert message, which is
                    // shown as a toast; any other data, including "0", goes to showSearchResult.
                    if(data.equals("")){
                        String alert = jsonObj.getString("alert");

                        JSONObject alert_obj = new JSONObject(alert);
                        JSONObject msg_obj = new JSONObject(alert_obj.getString("msg"));
                        final String msg = msg_obj.getString(appManager.getAppLanauage().getName());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendAddActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        // data is passed as raw text because showSearchResult does its own parsing
                        // and handles the "0" case.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSearchResult(data);
                                _searchResultLayout.setVisibility(View.VISIBLE);
                                _otherSearchLayout.setVisibility(View.GONE);
                            }
                        });
                    }
                }

            }
        } catch (JSONException e) {
            Log.i(DEBUG_TAG, "ERROR", e);
        }
    }

    @Override
    public void onServerError() {
        // The strings are read here, and the dialog is built on the UI thread because this
        // callback may arrive off it.
        final String title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
        final String message = getResources().getString(R.string.COMMON_NETWORK_ERROR);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(FriendAddActivity.this);
                alert.setTitle(title);
                alert.setMessage(message);
                // The continue button has an empty handler, so clicking it only closes the dialog.
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.i(DEBUG_TAG, _searchResultLayout.getVisibility()==View.VISIBLE?"VISIBLE":"GONE");
        Log.i(DEBUG_TAG, _scanLayout.getVisibility()==View.VISIBLE?"VISIBLE":"GONE");
        // After registration, back always opens ContentActivity and finishes this screen; unlike
        // the skip button, no CLEAR_TOP flag is set.
        if(_keyData.equals("from_register")){
            Intent intent = new Intent(FriendAddActivity.this, ContentActivity.class);
            startActivity(intent);
            finish();
        }
        else if(_searchResultLayout.getVisibility() == View.VISIBLE){
            _searchLayout.setVisibility(View.VISIBLE);
            _searchResultLayout.setVisibility(View.GONE);
            _otherSearchLayout.setVisibility(View.VISIBLE);
        }
        else if(_scanLayout.getVisibility() == View.VISIBLE){
            _scanLayout.setVisibility(View.GONE);
            barcodeView.setVisibility(View.GONE);
            _addLayout.setVisibility(View.VISIBLE);
        }else{
            super.onBackPressed();
        }
    }
}
