/*
 * Hosts the transaction history screen in full-screen mode. A static header fragment is configured
 * with a title and a back-style left button, and a TransactionListFragment is placed into the
 * container. Header clicks come back through onHeaderButtonClick.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class TransactionHistoryActivity extends Activity implements
	HeaderFragment.OnButtonClickListener {
	private static final String DEBUG_TAG = "TransHistoryActivity";
	
	private HeaderFragment _headerFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_transaction_history);

		// The header is looked up from the inflated layout, so setContentView must run first.
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(
				R.id.content_fragment_header);
		_headerFragment.setHeaderTitle(getResources().getString(R.string.transaction_history));
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
		// The first flag enables the left button, which is the only button this screen handles,
		// and the second disables the other button.
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setSearchEnable(false);

		// show transaction list
		Fragment transactionListFragment = new TransactionListFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The fragment is added with replace and tagged with its class name, so a later lookup by
		// that tag finds this instance.
		fragmentTransaction.replace(R.id.transaction_container, transactionListFragment, TransactionListFragment.class.getName());
		fragmentTransaction.commit();
	}
	
	@Override
	public void onHeaderButtonClick(int buttonId) {
		switch (buttonId) {
		// The header's left button reports the header_button_more id, and it acts as back.
		case R.id.header_button_more:
			onBackPressed();
			break;
		}
	}

}
