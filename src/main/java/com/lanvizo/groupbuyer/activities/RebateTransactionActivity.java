/*
 * Shows the rebate history screen in a fullscreen window without a title bar. The header fragment
 * declared in the layout gets a title, a back icon and only its left button enabled. A new
 * RebateTransactionListFragment is then placed in the rebate container. Header button clicks come
 * back through onHeaderButtonClick.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class RebateTransactionActivity extends Activity implements HeaderFragment.OnButtonClickListener {

    private static final String DEBUG_TAG = "RebateTransActivity";

    private HeaderFragment _headerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        // Both window settings precede setContentView, since a window feature must be requested
        // before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rebate_transaction);

        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setHeaderTitle(getResources().getString(R.string.rebate_history));
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);

        // Content
        Fragment rebateListFragment = new RebateTransactionListFragment();
        FragmentTransaction fTran = this.getFragmentManager().beginTransaction();
        // Tagged with the class name, which findFragmentByTag can use to locate the list later.
        fTran.replace(R.id.rebate_container, rebateListFragment, RebateTransactionListFragment.class.getName());
        fTran.commit();
    }

    // ===========================================================
    // Implements Button click
    // ===========================================================

    @Override
    public void onHeaderButtonClick(int id) {
        // Only header_button_more is handled, and it closes the screen like the system back key;
        // any other id is ignored.
        switch (id) {
            case R.id.header_button_more:
                onBackPressed();
                break;
        }
    }

}
