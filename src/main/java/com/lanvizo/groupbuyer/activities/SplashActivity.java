/*
 * Shows a full-screen splash with a looping banner pager and routes the user into the app, either
 * straight to the content screen or through login and registration. onCreate sets up the window
 * and buttons, then calls formData to build the banner list from stored JSON before handing it to
 * the pager adapter. Login and registration screens are started for a result, and onActivityResult
 * reads their "intentTag" extra to choose the next screen. Moving on to a main screen finishes
 * this activity, so back does not return to the splash.
 */
package com.lanvizo.groupbuyer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.lanvizo.groupbuyer.activities.adapter.SimpleDraweeAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.wfl.autolooppager.AutoLoopPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Splash Screen for Initial App
 */
public class SplashActivity extends AppCompatActivity {
    public static final String DEBUG_TAG = "SplashActivity";

    private Button mRegister;
    private TextView mTxtSkip;
    private String _splashData;
    private List<String> mBanners;
    private AutoLoopPager mAutoLoopPager;
    private AppManager appManager;
    private UserConfig userConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fresco is initialized before the layout is inflated, because Fresco's drawee views need
        // it set up before they are created.
        Fresco.initialize(this);
        super.onCreate(savedInstanceState);
        // remove action bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window feature request and fullscreen flags above must come before this call;
        // Android rejects requestWindowFeature once content has been set.
        setContentView(R.layout.activity_splash);

        appManager = AppManager.getInstance(this);
        userConfig = UserConfig.getInstance(this);

        mRegister = (Button) findViewById(R.id.register_login);
        // A logged-in member goes straight to the content screen and the splash is finished;
        // otherwise login is opened for a result, and the splash stays underneath so
        // onActivityResult can route the outcome.
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
                if (appManager.checkMemberLogin()) {
                    Intent intent = new Intent(SplashActivity.this, ContentActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivityForResult(intent, ActivityCode.LOGIN);
                }
            }
        });

        mTxtSkip = (TextView) findViewById(R.id.txt_skip);
        // Skipping opens the content screen without any login check and removes the splash from
        // the back stack.
        mTxtSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SplashActivity.this, ContentActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mAutoLoopPager = (AutoLoopPager) findViewById(R.id.autoPager);
        mAutoLoopPager.setAspectRatio(0.8f);
        // formData must run before the adapter is built, because it creates mBanners and the
        // adapter is handed that list.
        formData();
        SimpleDraweeAdapter adapter = new SimpleDraweeAdapter();
        adapter.datas = mBanners;
        mAutoLoopPager.setAdapter(adapter);
    }

    /**
     * Fills mBanners with the "image" string of each object in the JSON array stored under
     * INITIAL_APP_SPLASH. A null or empty stored value adds the single default banner. A parse
     * error also appends that default, but after any images already read. For example, a stored
     * array holding one object with an image "a" and a second object without "image" yields ["a",
     * default].
     */
    private void formData(){
        _splashData = (String) userConfig.getAppDataByKey(getResources().getString(R.string.INITIAL_APP_SPLASH), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        mBanners = new ArrayList<>();
        if(_splashData != null && !_splashData.equals("")){
            try{
                JSONArray jArray  = new JSONArray(_splashData);
                for(int len = 0; len < jArray.length(); len++){
                    JSONObject jObj = jArray.getJSONObject(len);
                    String image = jObj.getString("image");
                    mBanners.add(image);
                }
            }
            catch(JSONException ex){
                mBanners.add("https://image.dealhub.example/images/general/splash01.jpg");
            }
        } else {
            mBanners.add("https://image.dealhub.example/images/general/splash01.jpg");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        Log.w(DEBUG_TAG, "onActivityResult: " + requestCode);
        switch (requestCode) {
            case ActivityCode.LOGIN:
                // BACK is the fallback when no result intent comes back. It has no case below, so
                // the splash simply stays on screen.
                LoginActivity.Tag tag = LoginActivity.Tag.BACK;
                if (intent != null)
                    tag = (LoginActivity.Tag) intent.getSerializableExtra("intentTag");
                // FORGET_PASSWORD and REGISTER hand off to helper methods, and LOG_IN_SUCCEEDED
                // enters the content screen. Any other tag leaves the splash as it is.
                switch (tag) {
                    case FORGET_PASSWORD:
                        showForgetPassword();
                        break;
                    case LOG_IN_SUCCEEDED:
                        Intent intent2 = new Intent(SplashActivity.this, ContentActivity.class);
                        startActivity(intent2);
                        finish();
                        break;
                    case REGISTER:
                        // The login result intent is passed on so its email and message extras can
                        // carry over into registration.
                        showRegister(intent);
                        break;
                }
                break;
            case ActivityCode.REGISTER:
                RegisterActivity.Tag regTag = RegisterActivity.Tag.BACK;
                if(intent != null)
                    regTag = (RegisterActivity.Tag) intent.getSerializableExtra("intentTag");
                switch (regTag) {
                    // A newly created account is sent to the fragment container with "from" set to
                    // "credit_card" and "key_data" to "from_register", and the splash is finished.
                    case CREATE_SUCCEEDED:
                        Intent mIntent = new Intent(SplashActivity.this, FragmentContainerActivity.class);
                        mIntent.putExtra("from", "credit_card");
                        mIntent.putExtra("key_data", "from_register");
                        startActivity(mIntent);
                        finish();
                        break;
                    case LOGIN:
                        showLogin();
                        break;
                }
                break;
        }
    }

    private void showLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, ActivityCode.LOGIN);
    }

    /**
     * Registration is started without a request code, and the splash finishes. Its outcome
     * therefore does not come back to this activity.
     */
    private void showRegister(Intent in) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("email", in.getStringExtra("email"));
        intent.putExtra("msg", in.getStringExtra("msg"));
        intent.putExtra("from", "splash");
        startActivity(intent);
        finish();
    }

    /**
     * The forget-password screen uses its own request code. The switch above has no case for that
     * code, so its result is ignored here.
     */
    private void showForgetPassword() {
        Intent intent = new Intent(this, ForgetPasswordActivity.class);
        startActivityForResult(intent, ActivityCode.FORGET_PASSWORD);
    }
}
