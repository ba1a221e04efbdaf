/*
 * Hosts three tabs in a radio group and swaps a content fragment into a container below them. The
 * hot-merchant and my-stamp tabs each build a new MerchantsFragment with its own mode, and the
 * mission tab shows a MissionsFragment. Every swap is reported to the host activity, which must
 * implement OnTabChangeListener. The host also drives the fragment through onLocationButtonClick,
 * which toggles and remembers the merchant list's display mode, and through searchMerchant. A
 * get-stamp button opens StampRedeemActivity and, after a successful redeem, opens that merchant's
 * details, while a local language-change broadcast relabels the buttons.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;

public class MerchantTabFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private static final String DEBUG_TAG = "MerchantTabFragment";

    /**
     * Argument key whose value must be a serialized TabType; onCreate reads it to pick the tab
     * selected when the view is first built.
     */
    public static final String INTENT_TAB_TYPE = "intentTabType";

    // No tab selected yet
    private static final int BUTTON_RE_CHECK = 0;

    // Listener
    private OnTabChangeListener _listener;

    // Broadcast message
    private MessageReceiver _messageReceiver;
    private IntentFilter _messageFilter;

    // Tab button
    private RadioGroup _radioGroup;
    /**
     * Id of the last radio button handled by onCheckedChanged; it starts at BUTTON_RE_CHECK (0) so
     * the first call always loads content, and a repeat call with the same id is ignored.
     */
    private int _selectedResId;
    /**
     * Tab selected by onCreateView, HOT_MERCHANT unless the arguments say otherwise.
     */
    private TabType _currentTab;

    // Current content fragment
    private Fragment _currentContentFragment;
    /**
     * Display mode handed to every new MerchantsFragment; onLocationButtonClick updates it, so
     * switching tabs keeps the user's last list or map choice.
     */
    private MerchantsFragment.DisplayMode _lastDisplayMode;

    public enum TabType {
        HOT_MERCHANT,
        MY_STAMP,
        MISSION
    }

    /**
     * The host activity must implement this, or onAttach throws ClassCastException; it receives
     * each new content fragment after the replace is committed.
     */
    public interface OnTabChangeListener {

        public void onTabChange(Fragment fragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");

        if (activity instanceof OnTabChangeListener) {
            _listener = (OnTabChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet OnTabChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        _selectedResId = BUTTON_RE_CHECK;
        _currentTab = TabType.HOT_MERCHANT; // default
        _lastDisplayMode = MerchantsFragment.DisplayMode.LIST;

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(INTENT_TAB_TYPE)) {
                // The cast assumes the stored value is a TabType; if the key is absent the
                // HOT_MERCHANT default stays.
                _currentTab = (TabType) args.getSerializable(INTENT_TAB_TYPE);
            }
        }

        // Setup message receiver
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        // Same action string that MessageReceiver checks before relabelling the buttons.
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_merchant_tab, container, false);

        // Setup RadioGroup
        _radioGroup = (RadioGroup) view.findViewById(R.id.merchant_tab_group_button);
        _radioGroup.setOnCheckedChangeListener(this);

        // Setup button
        Button button = (Button) view.findViewById(R.id.merchant_tab_button_get_stamp);
        button.setOnClickListener(this);

        // Default selection
        int defaultResId = R.id.merchant_tab_button_hot;
        // Maps the starting tab to its radio button id; any unmatched case keeps the hot button.
        switch (_currentTab) {
            case HOT_MERCHANT:
                defaultResId = R.id.merchant_tab_button_hot;
                break;
            case MY_STAMP:
                defaultResId = R.id.merchant_tab_button_my_stamp;
                break;
            case MISSION:
                defaultResId = R.id.merchant_tab_button_mission;
                break;
            default:
                break;
        }
        RadioButton radioButton = (RadioButton) _radioGroup.findViewById(defaultResId);
        radioButton.setChecked(true);
        // Called directly so content appears even when setChecked fires no callback because the
        // button was already checked; if it did fire, the _selectedResId check makes this second
        // call do nothing.
        onCheckedChanged(_radioGroup, defaultResId);

        // Mission button animation
        RadioButton missionButton = (RadioButton) _radioGroup.findViewById(R.id.merchant_tab_button_mission);
        // Index 2 of a TextView's compound drawables is the right-hand one, and the cast requires
        // the mission button's drawable there to be an AnimationDrawable.
        AnimationDrawable animation = (AnimationDrawable) missionButton.getCompoundDrawables()[2];
        animation.start();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");

        // Register broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(DEBUG_TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
    }

    /**
     * Unregisters before super.onStop, pairing with the registration in onStart, so language
     * broadcasts sent while the fragment is stopped are not handled here.
     */
    @Override
    public void onStop() {
        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);

        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(DEBUG_TAG, "onDestroyView");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results of startActivityForResult calls made by this fragment arrive here; only
        // STAMP_REDEEM is handled, and other codes go to the superclass.
        switch (requestCode) {
            case ActivityCode.STAMP_REDEEM:
                Log.d(DEBUG_TAG, "resultCode: " + resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    // Details open only when the result is RESULT_OK and the returned type is
                    // REDEEM; the merchant id falls back to 0 if the extra is missing.
                    StampRedeemActivity.RedeemType type = (StampRedeemActivity.RedeemType) intent.getSerializableExtra("IntentRedeemType");
                    if (type == StampRedeemActivity.RedeemType.REDEEM) {
                        int merchantId = intent.getIntExtra("IntentMerchantId", 0);
                        // Passes true so the details screen is told to blink the newest stamp.
                        showMerchantDetails(merchantId, true);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(DEBUG_TAG, "onCheckedChanged: " + checkedId);

        // Check valid button
        if ((_selectedResId == BUTTON_RE_CHECK) || (_selectedResId != checkedId)) {
            _selectedResId = checkedId; // update selection

            // Change contents
            switch (checkedId) {
                case R.id.merchant_tab_button_hot:
                    showMerchantList(MerchantsFragment.Mode.ALL_MERCHANTS, null);
                    break;

                case R.id.merchant_tab_button_my_stamp:
                    showMerchantList(MerchantsFragment.Mode.MY_STAMP, null);
                    break;

                case R.id.merchant_tab_button_mission:
                    showMissionList();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.merchant_tab_button_get_stamp:
                showGetStamp();
                break;

            default:
                break;
        }
    }

    /*
     * Public Methods 
     * 
     */
    public void showMerchantList(MerchantsFragment.Mode mode, String keyword) {
        // Public because searchMerchant also calls it; each call builds a fresh MerchantsFragment,
        // even for a mode already showing.
        Log.d(DEBUG_TAG, "Mode: " + mode);

        // Show stamp/hot merchant list
        MerchantsFragment fragment = new MerchantsFragment();

        // Pass parameters
        Bundle args = new Bundle();
        args.putSerializable("intentMode", mode);
        args.putSerializable("intentDisplayMode", _lastDisplayMode);
        // Null for the tab lists; only the SEARCH path passes user text.
        args.putSerializable("intentSearchKeyword", keyword);
        fragment.setArguments(args);

        // Replace fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Tagged with the class name so the fragment manager can look it up by that name.
        transaction.replace(R.id.merchant_tab_fragment_container, fragment, MerchantsFragment.class.getName());
        transaction.commit();
        // Remembered so showMissionList and onLocationButtonClick can tell which kind of content
        // is showing.
        _currentContentFragment = fragment;

        // Notify host
        if (_listener != null) {
            _listener.onTabChange(_currentContentFragment);
        }
    }

    /*
     * Private Methods 
     * 
     */
    private void showMerchantDetails(int merchantId, boolean blinkLatestStamp) {
        // Load merchant details
        AppManager appManager = AppManager.getInstance(getActivity());
        // If no merchant is found for the id, nothing is opened.
        MerchantDetails merchant = appManager.loadMerchantById(merchantId);

        if (merchant != null) {
            Intent intent = new Intent(getActivity(), MerchantDetailsActivity.class);
            intent.putExtra("intentMerchant", merchant);
            intent.putExtra("intentBlinkLatestStamp", blinkLatestStamp);
            startActivity(intent);
        }
    }

    /**
     * Unlike showMerchantList, does nothing when a MissionsFragment is already showing, so the
     * host is not notified again.
     */
    private void showMissionList() {
        // Show missions if current fragment is NOT MissionFragment
        if ((_currentContentFragment instanceof MissionsFragment) == false) {
            // Create new fragment
            MissionsFragment fragment = new MissionsFragment();

            // Replace fragment
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.merchant_tab_fragment_container, fragment, MissionsFragment.class.getName());
            transaction.commit();
            _currentContentFragment = fragment;

            // Notify host
            if (_listener != null) {
                _listener.onTabChange(_currentContentFragment);
            }
        }
    }

    private void showGetStamp() {
        Intent intent = new Intent(getActivity(), StampRedeemActivity.class);
        intent.putExtra("IntentRedeemType", StampRedeemActivity.RedeemType.REDEEM);
        // The result comes back through onActivityResult under STAMP_REDEEM.
        startActivityForResult(intent, ActivityCode.STAMP_REDEEM);
    }

    private void onAppLanguageChanged() {
        // Update UI
        View view = getView();
        // Labels are reloaded from string resources so they take on the newly applied language.
        RadioButton hotButton = (RadioButton) view.findViewById(R.id.merchant_tab_button_hot);
        hotButton.setText(R.string.MERCHANT_HOT_MERCHANT);

        RadioButton myStampButton = (RadioButton) view.findViewById(R.id.merchant_tab_button_my_stamp);
        myStampButton.setText(R.string.MERCHANT_MY_STAMP);

        RadioButton missionButton = (RadioButton) view.findViewById(R.id.merchant_tab_button_mission);
        missionButton.setText(R.string.MERCHANT_MISSION);

        Button getStampButton = (Button) view.findViewById(R.id.merchant_tab_button_get_stamp);
        getStampButton.setText(R.string.MERCHANT_GET_STAMP);
    }

    /*
     * Callback methods for Host 
     * 
     */
    public void onLocationButtonClick() {
        // Toggle display mode (list or map)
        if (_currentContentFragment instanceof MerchantsFragment) {
            MerchantsFragment fragment = (MerchantsFragment) _currentContentFragment;
            // toggleMode returns the new mode, which is stored for later lists; when missions are
            // showing, the click does nothing.
            _lastDisplayMode = fragment.toggleMode();
        }
    }

    public void searchMerchant(String keyword) {
        // Select hot tab without triggering the listener
        _radioGroup.setOnCheckedChangeListener(null);
        RadioButton hotButton = (RadioButton) _radioGroup.findViewById(R.id.merchant_tab_button_hot);
        hotButton.setChecked(true);
        // Set by hand because the listener is detached, keeping the guard in onCheckedChanged in
        // step with the checked button.
        _selectedResId = R.id.merchant_tab_button_hot;
        _radioGroup.setOnCheckedChangeListener(this);

        // Show search results
        showMerchantList(MerchantsFragment.Mode.SEARCH, keyword);
    }

    /*
     * Message Receiver 
     * 
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared case-insensitively against the one action added to the
            // filter.
            if (intent.getAction().equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
                onAppLanguageChanged();
            }
        }
    }
}
