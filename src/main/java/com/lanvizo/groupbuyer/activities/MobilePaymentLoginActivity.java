/*
 * Handles mobile payment login and logout. The login button sends the typed email and password
 * through AppManager, unless stored data already exists under the access token key. The logout
 * button clears stored app data and returns to InformationMainActivity. onCreate registers the
 * activity as AppManager's server response listener, so a login result arrives later through
 * onServerResponse or onServerError. Each of those closes the progress dialog that the login click
 * opened. A successful response is saved with UserConfig, and only when saving succeeds is the
 * user sent to InformationMainActivity.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

public class MobilePaymentLoginActivity extends AppCompatActivity implements View.OnClickListener,OnServerResponseListener {

    public static final String TAG = MobilePaymentLoginActivity.class.getSimpleName();     // for log

    private AppManager appManager;
    private UserConfig mUserConfig;

    private EditText mEtEmail;                              // view:會員Email
    private EditText mEtPassword;                            // view:會員密碼

    private Button mBtnLogin, // login
            mBtnLogout; //登出

    /**
     * Created only by a login click that sends a request; both server callbacks dismiss it, so
     * they are expected only after such a click.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so this step stays first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mobile_payment_login);

        this.appManager = AppManager.getInstance(MobilePaymentLoginActivity.this);
        this.mUserConfig = UserConfig.getInstance(MobilePaymentLoginActivity.this);


        mEtEmail = (EditText) findViewById(R.id.et_member_email);            // view:會員Email
        mEtPassword = (EditText) findViewById(R.id.et_member_password);      // view:會員密碼

        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnLogout = (Button) findViewById(R.id.btn_logout);

        // 設定元件監聽器
        mBtnLogin.setOnClickListener(this);
        mBtnLogout.setOnClickListener(this);

        // 設定server端交換資料後回傳結果接收器
        appManager.setOnServerResponseListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_login:                        // 登入
                boolean isUserLogin = mUserConfig.isAppDataExist(getResources().getString(R.string.KEY_LOGIN_ACCESS_TOKEN)); // 只要 AccessToken 存在，就回復 true
                Log.d("AccessToken", isUserLogin ? "present" : "absent");
                if (!isUserLogin) {
                    // The dialog is indeterminate and cannot be cancelled. It stays until
                    // onServerResponse or onServerError closes it.
                    mProgressDialog = ProgressDialog.show(MobilePaymentLoginActivity.this, "", getString(R.string.loading_data_from_server), true);  // show progress dialog

                    // 解析會員輸入內容
                    String email = mEtEmail.getText().toString();
                    // Both values are sent exactly as typed, with no trimming or empty check.
                    String pw = mEtPassword.getText().toString();

                    // Nothing is returned here; the outcome comes back through the listener
                    // registered in onCreate.
                    appManager.memberLogin(email,pw);                             // 呼叫登入
                } else {
                    Toast.makeText(MobilePaymentLoginActivity.this,"already login!",Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_logout:                      // 登出
                mUserConfig.removeAppData();
                Toast.makeText(MobilePaymentLoginActivity.this, "Logout success!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MobilePaymentLoginActivity.this, InformationMainActivity.class);
                // CLEAR_TOP removes any activities above an existing InformationMainActivity, and
                // finish() then closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
                break;
        }
    }


    /**
     * Callback function from server response，
     * According the response data to do reaction，
     * store the response data, and then redirect to the main activity
     *
     * 回溯來自server端回應函數
     * 檢視回應資料以進行反應，
     * 儲存回應資料，然後重新導向至主要活動
     *
     * @param responseData response data   byte array
     */
    @Override
    public void onServerResponse(byte[] responseData) {

        // Decodes the bytes with the platform default charset.
        String jsonData = new String(responseData);
        Log.d(MobilePaymentLoginActivity.TAG, "response length: " + jsonData.length());                    // log debug

        // 關閉進度對話框
        mProgressDialog.dismiss();
        // The redirect happens only when setAppData accepts the data.
        if (mUserConfig.setAppData(jsonData)) {          // 儲存回應資料
            // redirect activity to main activity
            // 將活性重新導向至主要活性
            Intent intent = new Intent(MobilePaymentLoginActivity.this, InformationMainActivity.class);
            // No finish() is called on this path, so this screen closes only if CLEAR_TOP removes
            // it, which happens when InformationMainActivity sits below it in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    @Override
    public void onServerError() {
        // Only closes the dialog; the user stays on this screen and can press login again.
        mProgressDialog.dismiss();
    }
}
