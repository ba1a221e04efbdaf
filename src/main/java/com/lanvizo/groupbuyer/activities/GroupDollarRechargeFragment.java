/*
 * Lets the user redeem a group dollar code. Submit checks that the code is not empty, shows a
 * progress dialog and asks AppManager to recharge. The outcome comes back as a local broadcast
 * that hides the dialog and opens a result window. The confirm button clears the code and the
 * result and closes that window. The receiver is only registered between onStart and onStop.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.JSONParser;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

public class GroupDollarRechargeFragment extends Fragment implements View.OnClickListener {
    private static final String DEBUG_TAG = "GroupDollarRechargeFragment";

    /**
     * Extra keys read from the completion broadcast: a success flag, and on failure a JSON event
     * string holding localized messages.
     */
    public static final String KEY_RESULT = "result";
    public static final String KEY_EVENT = "event";

    private IntentFilter _messageFilter;
    private MessageReceiver _messageReceiver;

    private EditText  _codeText;
    private View      _confirmView;
    private TextView  _resultContentText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        // The only action this fragment listens for; the matching receiver is attached in onStart.
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_RECHARGE_COMPLETED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_groupdollar_recharge, container, false);

        _codeText = (EditText)view.findViewById(R.id.groupdollar_recharge_text_code);

        Button submitButton = (Button)view.findViewById(R.id.groupdollar_recharge_button_submit);
        submitButton.setOnClickListener(this);

        _confirmView = view.findViewById(R.id.groupdollar_recharge_layout_result_window);
        _resultContentText = (TextView)view.findViewById(R.id.groupdollar_recharge_text_result_content);

        Button resultConfirmButton = (Button)view.findViewById(R.id.groupdollar_recharge_button_result_confirm);
        resultConfirmButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");

        // Paired with the unregister in onStop, so completion broadcasts reach this fragment only
        // while it is started.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.groupdollar_recharge_button_submit:
            rechargeGroupDollar();
            break;
        case R.id.groupdollar_recharge_button_result_confirm:
            confirmRechargeResult();
            break;
        }
    }

    private void rechargeGroupDollar() {
        // The input is trimmed, so a code of only spaces, such as "  ", becomes "" and is rejected
        // with a toast and focus returned to the field.
        String groupDollarCode = _codeText.getText().toString().trim();
        if ((groupDollarCode == null) || (groupDollarCode.length() == 0)) {
            DialogUtils.showToastMessage(getActivity(), R.string.GROUP_DOLLAR_ENTER_CODE, Toast.LENGTH_SHORT, Gravity.CENTER);
            _codeText.requestFocus();
        } else {
            // The dialog has an empty title and stays up until onGroupDollarRechargeCompleted
            // hides it.
            DialogUtils.showProgressDialog(getActivity(),
                    R.string.COMMON_EMPTY_STRING,
                    R.string.COMMON_PROCESSING,
                    null);

            // The recharge runs through AppManager; its outcome arrives later as
            // ACTION_GROUPDOLLAR_RECHARGE_COMPLETED.
            AppManager.getInstance(getActivity()).rechargeGroupDollar(groupDollarCode);
        }
    }

    private void confirmRechargeResult() {
        // Clears the code and result text and hides the result window so the next recharge starts blank.
        _codeText.setText("");
        _resultContentText.setText("");
        _confirmView.setVisibility(View.GONE);
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_RECHARGE_COMPLETED")) {
                onGroupDollarRechargeCompleted(intent);
            }
        }
    }

    private void onGroupDollarRechargeCompleted(Intent intent) {
        // The progress dialog is hidden first, for success and failure alike.
        DialogUtils.hideProgressDialog();

        // A missing result extra counts as failure and takes the event-message path.
        boolean result = intent.getBooleanExtra(KEY_RESULT, false);
        if (result) {
            _resultContentText.setText(R.string.GROUP_DOLLAR_RECHARGE_SUCCEEDED);
        } else {
            // On failure, the event JSON is read for the key named by the current app language.
            // With no event extra, the result text stays blank.
            String event = intent.getStringExtra(KEY_EVENT);
            if (event != null) {
                String lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
                String content = JSONParser.getStringValueFromJSONString(event, lang);
                _resultContentText.setText(content);
            }
        }

        // The result window opens for both outcomes and stays until the confirm button closes it.
        _confirmView.setVisibility(View.VISIBLE);
    }
}
