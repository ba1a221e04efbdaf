/*
 * Displays and edits the logged-in member's profile inside a host activity that must implement
 * ProfileAcctionListener. The view has a login panel and an info panel. onCreateView picks one
 * based on the user read in onCreate. Later broadcasts for login, logout, data updates,
 * information updates, language changes and stamp syncs switch or refresh the panels through
 * MessageReceiver, which is registered only between onStart and onStop. Navigation buttons are
 * passed to the host by view id, while refresh, name edits, gender and age group go to AppManager.
 * Requests that open a progress dialog rely on the matching broadcast handler to hide it.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.User;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

/**
 * The fragment is its own click, touch and spinner listener, so each listener method dispatches on
 * the id of the view that fired.
 */
public class ProfileFragment extends BackableFragment implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener {

    private static final String DEBUG_TAG = "ProfileFragment";

    /**
     * Host activity, set in onAttach; it receives the ids of the buttons this fragment does not
     * handle itself.
     */
    private ProfileAcctionListener _listener;
    private MessageReceiver _messageReceiver;
    /**
     * Built once in onCreate with the six actions the receiver dispatches on, and reused on every
     * onStart registration.
     */
    private IntentFilter _messageFilter;

    private View _loginView;
    private View _infoView;
    private TextView _nickNameTextView;
    private TextView _firstNameTextView;
    private TextView _lastNameTextView;
    private TextView _emailTextView;
    private Spinner _genderSpinner;
    private Spinner _ageGroupSpinner;

    private Button _myGroupDollarButton;

    /**
     * Overlay for editing names; its visibility is what canGoBack reports, and both back and a
     * successful update hide it.
     */
    private View _editDetailView;
    private EditText _nickNameEditText;
    private EditText _firstNameEditText;
    private EditText _lastNameEditText;

    /**
     * Cached logged-in user, null while logged out; reloaded from AppManager after login and after
     * successful updates, and read by every refresh method.
     */
    private User _user;

    public interface ProfileAcctionListener {
        void onProfileActionSelect(int id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");
        // Fails at attach time if the host lacks the interface, so onClick can call _listener
        // without a null or type check.
        if (!(activity instanceof ProfileAcctionListener)) {
            throw new ClassCastException(activity.toString() + " must implemenet OnProfileOptionSelectListener");
        }
        _listener = (ProfileAcctionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_DATA_UPDATED");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_UPDATE_INFORMATION");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED");

        // Read here so that onCreateView can choose the login or info panel as soon as the view is
        // built.
        _user = AppManager.getInstance(getActivity()).getLoggedInUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        _loginView = rootView.findViewById(R.id.profile_layout_login);
        Button loginButton = (Button) rootView.findViewById(R.id.profile_button_login);
        loginButton.setOnClickListener(this);

        _infoView = rootView.findViewById(R.id.profile_layout_info);
        _nickNameTextView = (TextView) rootView.findViewById(R.id.profile_text_nick_name);
        _firstNameTextView = (TextView) rootView.findViewById(R.id.profile_text_first_name);
        _lastNameTextView = (TextView) rootView.findViewById(R.id.profile_text_last_name);
        _emailTextView = (TextView) rootView.findViewById(R.id.profile_text_email);

        _genderSpinner = (Spinner) rootView.findViewById(R.id.profile_spinner_gender);
        _genderSpinner.setOnItemSelectedListener(this);

        _ageGroupSpinner = (Spinner) rootView.findViewById(R.id.profile_spinner_age_group);
        _ageGroupSpinner.setOnItemSelectedListener(this);

        View nickNameItem = rootView.findViewById(R.id.profile_layout_nick_name);
        nickNameItem.setOnTouchListener(this);

        View firstNameItem = rootView.findViewById(R.id.profile_layout_first_name);
        firstNameItem.setOnTouchListener(this);

        View lastNameItem = rootView.findViewById(R.id.profile_layout_last_name);
        lastNameItem.setOnTouchListener(this);

        Button myFriendButton = (Button) rootView.findViewById(R.id.profile_button_my_friend);
        myFriendButton.setOnClickListener(this);

        Button transactionHistoryButton = (Button) rootView.findViewById(R.id.profile_button_transaction_history);
        transactionHistoryButton.setOnClickListener(this);

        Button rebateHistoryButton = (Button) rootView.findViewById(R.id.profile_button_rebate_history);
        rebateHistoryButton.setOnClickListener(this);

        Button myCouponButton = (Button) rootView.findViewById(R.id.profile_button_my_coupon);
        myCouponButton.setOnClickListener(this);

        Button couponExpireButton = (Button) rootView.findViewById(R.id.profile_button_coupon_expire);
        couponExpireButton.setOnClickListener(this);

        _myGroupDollarButton = (Button) rootView.findViewById(R.id.profile_button_my_group_dollar);
        _myGroupDollarButton.setOnClickListener(this);

        Button groupDollarRecordButton = (Button) rootView.findViewById(R.id.profile_button_group_dollar_record);
        groupDollarRecordButton.setOnClickListener(this);

        Button groupDollarRechargeButton = (Button) rootView.findViewById(R.id.profile_button_group_dollar_recharge);
        groupDollarRechargeButton.setOnClickListener(this);

        // ================ Edit member details view ================ //

        _editDetailView = rootView.findViewById(R.id.profile_layout_member_detail);

        _nickNameEditText = (EditText) rootView.findViewById(R.id.profile_edit_nick_name);
        _firstNameEditText = (EditText) rootView.findViewById(R.id.profile_edit_first_name);
        _lastNameEditText = (EditText) rootView.findViewById(R.id.profile_edit_last_name);

        Button updateButton = (Button) rootView.findViewById(R.id.profile_button_update);
        updateButton.setOnClickListener(this);

        // Adapters must be in place before onMemberLogin, because refreshMemberInfo selects the
        // user's gender and age group by position.
        setupGenderOptions();
        setupAgeGroupOptions();

        // Passing true applies the panel switch for the current state at once, without waiting for
        // a broadcast.
        if (_user == null) {
            onMemberLogout(true);
        } else {
            onMemberLogin(true);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
        // Paired with the unregister in onStop, so broadcasts sent while the fragment is stopped
        // do not reach it and the handlers always find a view.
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

    @Override
    public void onStop() {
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

    // ============================================== //
    // ========== Implements Backable Methods ========== //
    // ============================================== //

    @Override
    public boolean canGoBack() {
        // True only while the edit overlay is showing, so the first back press closes the overlay
        // instead of leaving the screen.
        return (_editDetailView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Only hides the overlay; the typed text stays in the fields and nothing is sent.
        _editDetailView.setVisibility(View.GONE);
    }

    // ============================================== //
    // ========== Implements Click Listeners ========== //
    // ============================================== //

    @Override
    public void onClick(View view) {
        // Eight buttons share one branch and are reported to the host by view id; the group dollar
        // button reloads member data and the update button submits the edit fields.
        int id = view.getId();
        switch (id) {
            case R.id.profile_button_login:
            case R.id.profile_button_my_coupon:
            case R.id.profile_button_coupon_expire:
            case R.id.profile_button_rebate_history:
            case R.id.profile_button_transaction_history:
            case R.id.profile_button_my_friend:
            case R.id.profile_button_group_dollar_record:
            case R.id.profile_button_group_dollar_recharge:
                _listener.onProfileActionSelect(id);
                break;
            case R.id.profile_button_my_group_dollar:
                refreshUserData();
                break;
            case R.id.profile_button_update:
                updateMemberDetail();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A touch on any name row opens the editor on ACTION_DOWN and returns true, consuming the
        // rest of the gesture; other actions return false.
        boolean handled = false;
        int eventAction = motionEvent.getAction();
        if (eventAction == MotionEvent.ACTION_DOWN) {
            showMemberDetailEdit();
            handled = true;
        }
        return handled;
    }

    // ========================================== //
    // ========== Spinner Item Listeners ========== //
    // ========================================== //

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The tag holds the last applied position, so programmatic selections are not sent again
        int currentPosition = -1;
        if (parent.getTag() != null) {
            currentPosition = ((Integer) parent.getTag()).intValue();
        }
        Log.i(DEBUG_TAG, "onItemSelected: " + position + " tag: " + currentPosition);
        // Example: refreshMemberInfo tags the gender spinner with 1 and selects 1, so this
        // callback sees 1 == 1 and sends nothing. If the user then picks 2, the tag becomes 2 and
        // updateUserGender(2) is called. With no tag, currentPosition is -1, so any position
        // counts as a change.
        if (currentPosition != position) {
            parent.setTag(position);
            int spinnerId = parent.getId();
            switch (spinnerId) {
                case R.id.profile_spinner_gender:
                    // The spinner position itself is stored as the value, so the order of
                    // PROFILE_GENDER_ARRAY must match the values User.getGender returns, since
                    // refreshMemberInfo selects by that value.
                    AppManager.getInstance(getActivity()).updateUserGender(position);
                    break;
                case R.id.profile_spinner_age_group:
                    AppManager.getInstance(getActivity()).updateUserAgeGroup(position);
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    // ========================== //
    // ========== Others ========== //
    // ========================== //

    private void setupGenderOptions() {
        // Rebuilding the adapter reloads the entries from resources in the current language;
        // setSelection(0) resets the choice until refreshMemberInfo restores the user's value.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.PROFILE_GENDER_ARRAY, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _genderSpinner.setAdapter(adapter);
        _genderSpinner.setSelection(0);
    }

    private void setupAgeGroupOptions() {
        // Same as setupGenderOptions, for the age group list, whose positions are likewise used as
        // age group values.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.PROFILE_AGE_GROUP_ARRAY, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _ageGroupSpinner.setAdapter(adapter);
        _ageGroupSpinner.setSelection(0);
    }

    private void refreshUserData() {
        // The dialog stays up until onMemberDataUpdated hides it when ACTION_MEMBER_DATA_UPDATED
        // arrives.
        DialogUtils.showProgressDialog(getActivity(), R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
        AppManager.getInstance(getActivity()).memberRefreshData();
    }

    private void showMemberDetailEdit() {
        // Reads _user without a null check, so it needs _user to be set whenever a name row is
        // touched.
        String nickName = _user.getName();
        String firstName = _user.getFirstName();
        String lastName = _user.getLastName();
        if (BZUtils.isNullOrEmptyString(nickName)) {
            nickName = "";
        }
        if (BZUtils.isNullOrEmptyString(firstName)) {
            firstName = "";
        }
        if (BZUtils.isNullOrEmptyString(lastName)) {
            lastName = "";
        }
        // When all three names are empty, the nick name field is prefilled with the default name.
        // For example, a user with id 42 gets PROFILE_DEFAULT_USERNAME formatted with "42", and
        // submitting it unchanged saves that text as the nick name.
        if (BZUtils.isNullOrEmptyString(nickName) && BZUtils.isNullOrEmptyString(firstName) && BZUtils.isNullOrEmptyString(lastName)) {
            nickName = getString(R.string.PROFILE_DEFAULT_USERNAME, Integer.toString(_user.getId()));
        }
        _nickNameEditText.setText(nickName);
        _firstNameEditText.setText(firstName);
        _lastNameEditText.setText(lastName);

        _editDetailView.setVisibility(View.VISIBLE);
    }

    private void updateMemberDetail() {
        // Values are trimmed, so a field holding only spaces is sent as an empty string; all three
        // names are sent together even if only one changed.
        String nickName = _nickNameEditText.getText().toString().trim();
        String firstName = _firstNameEditText.getText().toString().trim();
        String lastName = _lastNameEditText.getText().toString().trim();
        if (BZUtils.isNullOrEmptyString(nickName)) {
            nickName = "";
        }
        if (BZUtils.isNullOrEmptyString(firstName)) {
            firstName = "";
        }
        if (BZUtils.isNullOrEmptyString(lastName)) {
            lastName = "";
        }
        // Closed by onMemberInformationUpdated, which hides the edit overlay on success and leaves
        // it open with the typed text on failure.
        DialogUtils.showProgressDialog(getActivity(), R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
        AppManager.getInstance(getActivity()).memberUpdateInformation(nickName, firstName, lastName);
    }

    private void refreshMemberInfo() {
        // Does nothing while logged out, leaving whatever the views last showed.
        if (_user != null) {
            String nickName = _user.getName();
            String firstName = _user.getFirstName();
            String lastName = _user.getLastName();
            String email = _user.getEmail();
            int gender = _user.getGender();
            int ageGroup = _user.getAgeGroup();

            if (BZUtils.isNullOrEmptyString(nickName)) {
                nickName = "";
            }
            if (BZUtils.isNullOrEmptyString(firstName)) {
                firstName = "";
            }
            if (BZUtils.isNullOrEmptyString(lastName)) {
                lastName = "";
            }
            if (BZUtils.isNullOrEmptyString(email)) {
                email = "";
            }

            // Same default-name rule as showMemberDetailEdit, so the displayed and prefilled nick
            // names agree.
            if (BZUtils.isNullOrEmptyString(nickName) && BZUtils.isNullOrEmptyString(firstName) && BZUtils.isNullOrEmptyString(lastName)) {
                nickName = getString(R.string.PROFILE_DEFAULT_USERNAME, Integer.toString(_user.getId()));
            }

            Log.i(DEBUG_TAG, "gender: " + _user.getGender() + "/ age: " + _user.getAgeGroup());

            _nickNameTextView.setText(nickName);
            _firstNameTextView.setText(firstName);
            _lastNameTextView.setText(lastName);
            _emailTextView.setText(email);

            // The tag is set before the selection, so the onItemSelected callback it triggers sees
            // an unchanged position and does not write the value back to AppManager.
            _genderSpinner.setTag(gender);
            _genderSpinner.setSelection(gender);
            _ageGroupSpinner.setTag(ageGroup);
            _ageGroupSpinner.setSelection(ageGroup);
        }
    }

    private void refreshGroupDollarInfo() {
        // Needs _user to be non-null; both callers reload _user from AppManager immediately before
        // calling this.
        String myGroupDollar = String.valueOf(_user.getGroupDollar());
        _myGroupDollarButton.setText(myGroupDollar);
    }

    private void refreshGiftPointInfo() {
    }

    /**
     * When isSuccess is false, both panels stay as they are; on success the user is reloaded
     * before any refresh reads it.
     */
    private void onMemberLogin(boolean isSuccess) {
        if (isSuccess) {
            _user = AppManager.getInstance(getActivity()).getLoggedInUser();
            refreshMemberInfo();
            refreshGroupDollarInfo();
            refreshGiftPointInfo();
            _infoView.setVisibility(View.VISIBLE);
            _loginView.setVisibility(View.GONE);
        }
    }

    /**
     * Only swaps panels; _user keeps its previous value until the next login or update reloads it.
     */
    private void onMemberLogout(boolean isSuccess) {
        if (isSuccess) {
            _infoView.setVisibility(View.GONE);
            _loginView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the progress dialog opened by refreshUserData in both outcomes, before any toast is
     * shown.
     */
    private void onMemberDataUpdated(boolean isSuccess) {
        DialogUtils.hideProgressDialog();
        if (isSuccess) {
            _user = AppManager.getInstance(getActivity()).getLoggedInUser();
            refreshMemberInfo();
            refreshGroupDollarInfo();
            refreshGiftPointInfo();
            DialogUtils.showToastMessage(getActivity(), R.string.PROFILE_INFO_UPDATE_SUCCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            DialogUtils.showToastMessage(getActivity(), R.string.PROFILE_INFO_UPDATE_FAILED, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /**
     * Unlike onMemberDataUpdated, this refreshes only the texts and spinners, not the group dollar
     * button, and closes the edit overlay only on success.
     */
    private void onMemberInformationUpdated(boolean isSuccess) {
        DialogUtils.hideProgressDialog();
        if (isSuccess) {
            _user = AppManager.getInstance(getActivity()).getLoggedInUser();
            refreshMemberInfo();
            DialogUtils.showToastMessage(getActivity(), R.string.PROFILE_INFO_UPDATE_SUCCEEDED, Toast.LENGTH_SHORT, Gravity.CENTER);
            _editDetailView.setVisibility(View.GONE);
        } else {
            DialogUtils.showToastMessage(getActivity(), R.string.PROFILE_INFO_UPDATE_FAILED, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    private void onAppLanguageChanged() {
        // viewId and stringId are parallel arrays: entry i of one pairs with entry i of the other,
        // so both must keep the same length and order.
        int[] viewId = new int[] { R.id.profile_text_login, R.id.profile_button_login, R.id.profile_text_title_nick_name,
                R.id.profile_text_title_first_name, R.id.profile_text_title_last_name, R.id.profile_text_title_email,
                R.id.profile_text_title_gender, R.id.profile_text_title_age_group, R.id.profile_button_my_coupon,
                R.id.profile_button_coupon_expire, R.id.profile_text_title_my_group_dollar, R.id.profile_button_group_dollar_record,
                R.id.profile_button_group_dollar_recharge, R.id.profile_text_edit_title };
        int[] stringId = new int[] { R.string.PROFILE_LOGIN, R.string.SIDE_MENU_LOGIN, R.string.PROFILE_NICK_NAME, R.string.PROFILE_FIRST_NAME,
                R.string.PROFILE_LAST_NAME, R.string.PROFILE_EMAIL, R.string.PROFILE_GENDER, R.string.PROFILE_AGE_GROUP, R.string.PROFILE_MY_COUPON,
                R.string.PROFILE_COUPON_EXPIRE, R.string.PROFILE_MY_GROUP_DOLLAR, R.string.PROFILE_GROUP_DOLLAR_RECORD,
                R.string.PROFILE_GROUP_DOLLAR_RECHARGE, R.string.PROFILE_UPDATE_MEMBER_DETAIL };
        TextView textView;
        for (int i = 0; i < viewId.length; i++) {
            int resId = viewId[i];
            int textId = stringId[i];
            // getView is non-null here because the receiver is registered only between onStart and
            // onStop.
            textView = (TextView) getView().findViewById(resId);
            textView.setText(textId);
        }
        // Edit fields get their labels as hints rather than as text, so values the user has typed
        // are not overwritten.
        viewId = new int[] { R.id.profile_edit_nick_name, R.id.profile_edit_first_name, R.id.profile_edit_last_name };
        stringId = new int[] { R.string.PROFILE_NICK_NAME, R.string.PROFILE_FIRST_NAME, R.string.PROFILE_LAST_NAME };
        EditText editText;
        for (int i = 0; i < viewId.length; i++) {
            int resId = viewId[i];
            int hintId = stringId[i];
            editText = (EditText) getView().findViewById(resId);
            editText.setHint(hintId);
        }
        Button updateButton = (Button) getView().findViewById(R.id.profile_button_update);
        updateButton.setText(R.string.COMMON_UPDATE);
        // Adapters are rebuilt to pick up translated entries, which resets both spinners to 0;
        // refreshMemberInfo then restores the tags and selections from _user.
        setupAgeGroupOptions();
        setupGenderOptions();
        refreshMemberInfo();
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared case-insensitively against the same strings added to
            // _messageFilter in onCreate.
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) {
                // A missing intentSuccess extra reads as false, so it is treated as a failure.
                boolean isSuccess = intent.getBooleanExtra("intentSuccess", false);
                onMemberLogin(isSuccess);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT")) {
                boolean isSuccess = intent.getBooleanExtra("intentSuccess", false);
                onMemberLogout(isSuccess);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_DATA_UPDATED")) {
                boolean isSuccess = intent.getBooleanExtra("intentSuccess", false);
                onMemberDataUpdated(isSuccess);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_UPDATE_INFORMATION")) {
                boolean isSuccess = intent.getBooleanExtra("intentSuccess", false);
                onMemberInformationUpdated(isSuccess);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
                onAppLanguageChanged();
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED")) {
                // Refreshes the views from the cached _user without reloading it from AppManager.
                refreshMemberInfo();
            }
        }
    }
}
