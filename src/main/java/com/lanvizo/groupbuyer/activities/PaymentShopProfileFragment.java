/*
 * Shows a shop's address, phone, website, HTML description and image album, filled from profile
 * JSON that the host PaymentShopDetailActivity holds. onStart asks the activity to fetch the shop
 * detail and registers MessageReceiver; an update_payment_shop_profile_fragment broadcast then
 * calls updateDetail, which reads the JSON back from the activity and fills the views. Tapping the
 * phone number opens a dialog whose call button requests CALL_PHONE when it is missing, and
 * callPhone dials the number in shopPhone either directly or from onRequestPermissionsResult. The
 * fragment casts its activity to PaymentShopDetailActivity, so it works only inside that activity.
 */
package com.lanvizo.groupbuyer.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentShopProfileFragment extends Fragment {
    public static final String DEBUG_TAG = PaymentShopProfileFragment.class
            .getSimpleName();
    private AppManager appManager;
    private UserConfig userConfig;
    /**
     * Shared Universal Image Loader instance from AppManager, used to load each album image into
     * its own ImageView.
     */
    ImageLoader imgLoader;
    private TextView _addressTextView;
    private TextView _phoneTextView;
    private TextView _websiteTextView;
    private TextView _descTextView;
    private LinearLayout _imageLayout;
    private IntentFilter _messageFilter;
    private MessageReceiver _messageReceiver;
    /**
     * Raw JSON last read from the activity, kept in a field but used only inside updateDetail.
     */
    private String profile_json;
    /**
     * Number dialed by callPhone, set on each updateDetail so a permission result that arrives
     * later still has it.
     */
    private String shopPhone;

    public PaymentShopProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        this.appManager = AppManager.getInstance(getActivity());
        this.userConfig = UserConfig.getInstance(getActivity());
        this.imgLoader = AppManager.getInstance(getActivity()).getImageLoader();
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("update_payment_shop_profile_fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_payment_shop_profile,
                null);

        _addressTextView = (TextView) result.findViewById(R.id.shop_info_text_address);
        _phoneTextView = (TextView) result.findViewById(R.id.shop_info_text_phone);
        _websiteTextView = (TextView) result.findViewById(R.id.shop_info_text_website);
        _descTextView = (TextView) result.findViewById(R.id.shop_info_text_description);
        _imageLayout = (LinearLayout) result.findViewById(R.id.shop_info_layout_image);

        return result;
    }

    public void updateDetail() {
        // The JSON comes from the activity rather than from the broadcast, so the activity must
        // already hold it when the broadcast arrives.
        profile_json = ((PaymentShopDetailActivity)getActivity()).getPaymentShopProfile();


        try {
            JSONObject profile = new JSONObject(profile_json);
            // These reads discard their values, but getString throws when a key is missing, so
            // each of these keys must be present or none of the views below are filled.
            profile.getString("shop_id");
            profile.getString("shop_Company_id");
            String shop_address = profile.getString("shop_information_address");
            profile.getString("shop_map");
            final String shop_tel = profile.getString("shop_tel");
            profile.getString("shop_status");
            String company_website = profile.getString("company_website");
            String company_description = profile.getString("company_description");
            String company_description_album = profile.getString("company_description_album");

            shopPhone = shop_tel;
            _addressTextView.setText(shop_address);

            // Each field is hidden when its string is empty and shown otherwise, so a later update
            // can bring a hidden field back.
            if (shop_address.equals("")) {
                _addressTextView.setVisibility(View.GONE);
            } else {
                _addressTextView.setVisibility(View.VISIBLE);
            }

            _phoneTextView.setText(shop_tel);
            // The listener captures shop_tel for the dialog text, while the call itself dials
            // shopPhone.
            _phoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(shop_tel);
                    alert.setPositiveButton(R.string.callto, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            List<String> reqList = new ArrayList<>();

                            // Only CALL_PHONE is checked; when it is missing the request goes out
                            // with code 0, which onRequestPermissionsResult handles by dialing
                            // once it is granted.
                            if(!appManager.checkPermission(Manifest.permission.CALL_PHONE)){
                                Log.i(getClass().getName(),"PERMISSION_CALL_PHONE has not permission");
                                reqList.add(Manifest.permission.CALL_PHONE);

                            }

                            if (reqList.size()>0) {
                                requestPermissions(reqList.toArray(new String[reqList.size()]), 0);
                            } else {
                                callPhone();
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.STATUS_CANCEL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });
                    alert.show();
                }
            });

            if (shop_tel.equals("")) {
                _phoneTextView.setVisibility(View.GONE);
            } else {
                _phoneTextView.setVisibility(View.VISIBLE);
            }

            _websiteTextView.setText(company_website);

            if (company_website.equals("")) {
                _websiteTextView.setVisibility(View.GONE);
            } else {
                _websiteTextView.setVisibility(View.VISIBLE);
            }

            // FROM_HTML_MODE_LEGACY on N and later matches the one-argument fromHtml used on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                _descTextView.setText(Html.fromHtml(company_description,Html.FROM_HTML_MODE_LEGACY));
            } else {
                _descTextView.setText(Html.fromHtml(company_description));
            }

            if (company_description.equals("")) {
                _descTextView.setVisibility(View.GONE);
            } else {
                _descTextView.setVisibility(View.VISIBLE);
            }

            // The album is itself a JSON array string of image URIs; a bad value throws after the
            // text fields are set, and the previous images stay in place.
            JSONArray album = new JSONArray(company_description_album);
            String[] album_array = new String[album.length()];
            for (int index=0; index<album.length(); index++) {
                album_array[index] = album.getString(index);
            }

            // Old images are removed first so repeated updates do not stack duplicates.
            _imageLayout.removeAllViews();
            for(int index = 0; index < album_array.length; index++){
                ImageView descImg = new ImageView(getActivity());
                // setAdjustViewBounds lets each image keep its aspect ratio when the layout sizes
                // it.
                descImg.setAdjustViewBounds(true);
                imgLoader.displayImage(album_array[index], descImg);
                _imageLayout.addView(descImg);
            }
        }
        catch (JSONException e) {
            Log.i(DEBUG_TAG, "ERROR - setup shop detail profile", e);
        }

    }


    public void callPhone() {

        // ACTION_CALL places the call directly and requires the CALL_PHONE permission, which is
        // why the dialog checks it first.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+shopPhone));
        startActivity(intent);
    }

    /**
     * Each start asks the activity to fetch the detail again, so the views refresh whenever the
     * fragment is started; onStop removes the receiver.
     */
    @Override
    public void onStart() {
        ((PaymentShopDetailActivity)getActivity()).getPaymentShopDetail();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 0, the call permission asked for from the phone dialog, is handled.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(getClass().getName(),"OnRequestPermissionsResultCallBack granted"  );
                    callPhone();

                } else {
                    Log.i(getClass().getName(),"OnRequestPermissionsResultCallBack fail"  );
                    // A denial only shows a toast; the next tap on the call button checks and
                    // requests again.
                    Toast.makeText(getActivity(), "Permission denied",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(DEBUG_TAG, "message receiver on receive");

            if (action.equalsIgnoreCase("update_payment_shop_profile_fragment")) {
                updateDetail();
            }
        }
    }
}
