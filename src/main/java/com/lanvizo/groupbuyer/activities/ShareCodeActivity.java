/*
 * Shows the logged-in member's affiliation ID as an invite code and lets the user send the
 * affiliation link through the system share chooser, or open MerchantQRActivity. onCreate reads
 * both values from UserConfig string storage with an empty-string default. If either is empty, it
 * shows a login-required dialog whose Continue button finishes the activity. The header fragment
 * provides a back button, and taps on it come back through onHeaderButtonClick.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.SocialManager;

public class ShareCodeActivity extends Activity implements HeaderFragment.OnButtonClickListener {
    public static final String DEBUG_TAG = ShareCodeActivity.class.getSimpleName();
    private HeaderFragment _headerFragment;
    private TextView inviteCode;
    private Button inviteBtn;
    private RelativeLayout downloadBtn;
    private UserConfig userConfig;
    private AppManager appManager;
    private SocialManager socialManager;
    private String affId;
    private String affLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share_code);
        userConfig = UserConfig.getInstance(this);
        appManager = AppManager.getInstance(this);
        socialManager = SocialManager.getInstance(this);

        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        _headerFragment.setHeaderTitle(getResources().getString(R.string.send_invite));

        affId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        affLink = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_AFFILIATION_LINK), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        Log.i(DEBUG_TAG, "affId: " + affId);
        Log.i(DEBUG_TAG, "affLink: " + affLink);

        // The dialog does not stop onCreate: the views below are still wired and shown behind it,
        // with the invite code showing the empty string. The screen closes only when Continue is
        // tapped.
        if (affId.equals("") || affLink.equals("")){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage(getResources().getString(R.string.PAYMENT_REQUIRE_LOGIN));
            alert.setPositiveButton(R.string.COMMON_CONTINUE,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        }

        inviteCode = (TextView) findViewById(R.id.invite_code);
        // The visible code is the affiliation ID, while the share action sends affLink instead.
        inviteCode.setText(affId);

        inviteBtn = (Button) findViewById(R.id.invite_btn);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                // This flag makes the chooser and the share target opened in this task get cleared
                // when the task is reset, for example when it is relaunched from the launcher.
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_code_subject));
                // The shared body is only the affiliation link; the invite code shown on screen is
                // not included.
                share.putExtra(Intent.EXTRA_TEXT, affLink);
                startActivity(Intent.createChooser(share, "Share!"));
            }
        });

        downloadBtn = (RelativeLayout) findViewById(R.id.download_btn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShareCodeActivity.this, MerchantQRActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onHeaderButtonClick(int buttonId) {
        // Only header_button_more is handled, as back navigation; every other id is ignored.
        switch (buttonId) {
            case R.id.header_button_more:
                onBackPressed();
                break;
        }
    }
}
