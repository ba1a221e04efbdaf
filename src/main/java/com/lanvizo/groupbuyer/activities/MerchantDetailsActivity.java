/*
 * Shows one merchant's name, images and tabbed sections: About, E-coupon, and Stamp when the
 * merchant has campaigns. It also launches stamp redemption and stamp syncing. onCreate reads the
 * merchant and starting tab from the intent and fills the header, then loadCampaign fetches
 * campaigns in the background. That result decides whether the Stamp tab exists and which tab
 * starts selected. Selecting a tab calls setFragment, which creates that section's fragment once
 * and swaps it into the container. Redeem results and the stamp-synced local broadcast set
 * _returnFromRedeemActivity, which is handed to a stamp fragment when it is created. A redeem that
 * changes the merchant drops all cached fragments and reloads campaigns.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.database.Campaign;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class MerchantDetailsActivity extends Activity implements HeaderFragment.OnButtonClickListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener{
	private static final String DEBUG_TAG = "MerchantDetailsActivity";
	
	public static final String INTENT_MERCHANT = "intentMerchant";
	public static final String INTENT_TAB_TYPE = "intentTabType"; 
	/**
	 * Optional boolean extra that seeds _returnFromRedeemActivity; it defaults to false.
	 */
	public static final String INTENT_BLINK_LATEST_STAMP = "intentBlinkLatestStamp";
	
	/**
	 * Starting section, passed as a Serializable extra under INTENT_TAB_TYPE. Only ECOUPON and
	 * STAMP change the tab that initTabAndViewPager selects; any other value leaves the first tab
	 * selected.
	 */
	public enum TabType{
		STAMP,
		ABOUT,
		ECOUPON,
		NEWS;
	}
	
	private ImageLoader imgLoader;
	
	private ImageView _thumbnailImageView;
	private ImageView _coverImageView;
	private TextView _nameTextView;
	private RadioGroup _radioGroup;
	
	/**
	 * Last checked radio id, where 0 means none; redeem and sync results reset it to 0.
	 */
	private int _selectedResId;
	
	private MerchantDetails _merchant;
	private TabType _currentTab;
	/**
	 * True only from the start of a sync in syncUserStamp until its completion broadcast is
	 * handled, so onSyncStampCompleted reacts only to syncs started by this screen.
	 */
	private boolean _syncing;
	
	private HeaderFragment _headerFragment;		
	private MerchantInfoFragment _merchantInfoFragment;
	private MerchantStampFragment _merchantStampFragment;
	private MerchantCouponFragment _merchantCouponFragment;
	
	private MessageReceiver _messageReceiver;
	private IntentFilter _messageFilter;
	
	/**
	 * Becomes true after a successful redeem or sync and is passed to a newly created stamp
	 * fragment as its blink flag.
	 */
	private boolean _returnFromRedeemActivity;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");

		// Request no-title window style and set UI
		requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.activity_merchant_details);
		
		// Get input data from intent
		Intent intent = getIntent();
		// Callers must put a MerchantDetails under INTENT_MERCHANT, because the header title and
		// the campaign load below both read it.
		_merchant = intent.getParcelableExtra(INTENT_MERCHANT); 
		
		_selectedResId = 0;
		// STAMP is the start tab when the intent carries no INTENT_TAB_TYPE.
		_currentTab = TabType.STAMP;
		_syncing = false;
		
		// Get bundle data
		intent = getIntent();
		 
		if(intent != null){
			if(intent.hasExtra(INTENT_TAB_TYPE)){
				_currentTab = (TabType)intent.getSerializableExtra(INTENT_TAB_TYPE);
			}
			
			_returnFromRedeemActivity = intent.getBooleanExtra(INTENT_BLINK_LATEST_STAMP, false);
		}
		
        // init image loader
		imgLoader = AppManager.getInstance(this).getImageLoader();        
		
		// init message receiver
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();		
		// Only the stamp-synced action is received. The receiver is registered in onResume and
		// unregistered in onPause, so a sync finishing while the screen is paused is not seen
		// here.
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED"); 		
		
		// init fragment
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.mer_details_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
		_headerFragment.setSearchEnable(false);
		_headerFragment.setHeaderTitle(_merchant.getName(AppManager.getInstance(this).getAppLanauage().getName()));
		
		_thumbnailImageView = (ImageView)findViewById(R.id.mer_details_image_thumbnail);
		_coverImageView = (ImageView)findViewById(R.id.mer_details_image_cover);
		_nameTextView = (TextView)findViewById(R.id.mer_details_text_name);
		
		Button getStampBn = (Button)findViewById(R.id.mer_details_button_get_stamp);
		getStampBn.setOnClickListener(this);
				
		// Set tab
		_tabLayout = (TabLayout) findViewById(R.id.tabs);

		// The normal and selected text colors are the same, so only the indicator color marks the
		// selected tab.
		_tabLayout.setTabTextColors(getResources().getColor(R.color.crBlack),getResources().getColor(R.color.crBlack));
		_tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.crOrangePlus));
		// Tab position 0 is About, 1 is E-coupon and 2 is Stamp. See setFragment.
		_tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {//選中Tab
				// This also fires for the tab that setupTabIcons adds as selected, which is how
				// the About section first appears.
				setFragment(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
		
		// Set merchant info
		setupMerchantInfo();
		
		// load stamp
		loadCampaign();
	}
	
	private ViewPagerAdapter _viewPagerAdapter;
	private CustomViewPager _viewPager;
	
	private TabLayout _tabLayout;
	private List<String> _tabTitleList;	
	/**
	 * Builds an adapter holding the info fragment and, when asked, a new stamp fragment that
	 * carries the merchant and the blink flag, then attaches the adapter to the given pager.
	 */
	private void setupViewPager(ViewPager viewPager, boolean showStampTab) {
		_viewPagerAdapter = new ViewPagerAdapter(getFragmentManager());					
        _viewPagerAdapter.addFragment(_merchantInfoFragment, "MerchantInfoFragment");
        
        if(showStampTab){
            Bundle bundle = new Bundle();          
            bundle.putParcelable("intentMerchanat", _merchant);    
            bundle.putBoolean("intentBlinkLatestStamp", _returnFromRedeemActivity);    
            
            _merchantStampFragment = new MerchantStampFragment();
                        
            _merchantStampFragment.setArguments(bundle);
            
            _viewPagerAdapter.addFragment(_merchantStampFragment, "MerchantStampFragment");
        }

    viewPager.setAdapter(_viewPagerAdapter);         
	}
	
	/**
	 * About is always the first tab and E-coupon the second. Stamp is added third only when
	 * campaigns exist.
	 */
	private void setupTabIcons(boolean showStampTab) {

		 // 获取tab标题的List

		_tabTitleList = new ArrayList<String>();
		_tabTitleList.add(getResources().getString(R.string.MERCHANT_DETAILS_ABOUT));
		_tabTitleList.add(getResources().getString(R.string.MERCHANT_DETAILS_ECOUPON));
		if(showStampTab)
			_tabTitleList.add(getResources().getString(R.string.MERCHANT_DETAILS_STAMP));

		 // 更新tab数据
		 _tabLayout.removeAllTabs();

		 // Only the first tab is added as selected, so building the list fires onTabSelected once,
		 // for position 0.
		 for (int i = 0; i < _tabTitleList.size(); i++) {
			if (i == 0) {
				_tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(i)), true);
			} else {
				_tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(i)));
			}

		}
	 }

    /**
     * Maps a tab position to its section. Each fragment is created once with the merchant in its
     * arguments and then reused until onActivityResult drops it. Positions other than 0, 1 and 2
     * do nothing.
     */
    public void setFragment(int pos) {
        switch (pos) {
        case 0:
        	Bundle bundle = new Bundle();          
            bundle.putParcelable("intentMerchanat", _merchant);
            
            // Arguments are attached only when the fragment is first created; later calls reuse
            // the existing instance and ignore the new bundle.
            if(_merchantInfoFragment == null){
            	_merchantInfoFragment = new MerchantInfoFragment();
            	_merchantInfoFragment.setArguments(bundle);  
            }
            
            replaceFragment(_merchantInfoFragment);
            
            break;
        case 1:
            showCoupon();
            break;
        case 2:
        	bundle = new Bundle();          
            bundle.putParcelable("intentMerchanat", _merchant);   
            bundle.putBoolean("intentBlinkLatestStamp", _returnFromRedeemActivity);     
            
            // The blink flag is captured only at creation, so a later change to
            // _returnFromRedeemActivity reaches only a stamp fragment created after it.
            if(_merchantStampFragment == null){
            	_merchantStampFragment = new MerchantStampFragment();
            	_merchantStampFragment.setArguments(bundle);
            }          
            
            replaceFragment(_merchantStampFragment);
            
            break;
        }
    }

    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // replace() removes the fragment currently in the container. The change is applied
        // asynchronously, and is allowed after the activity state has been saved.
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        ft.commitAllowingStateLoss();

    }
	
	/**
	 * Rebuilds the tabs, then moves to the intent's tab. ECOUPON selects index 1, STAMP with
	 * campaigns selects index 2, and STAMP without campaigns stays on About at index 0.
	 */
	private void initTabAndViewPager(boolean showStampTab) {
	    setupTabIcons(showStampTab); 
	    // The tab that the intent names opens; Stamp only when it is shown.
	    if (_currentTab == TabType.ECOUPON || (_currentTab == TabType.STAMP && showStampTab)) {
	        _tabLayout.getTabAt(_currentTab == TabType.ECOUPON ? 1 : 2).select();
	    }
	 }
	private AsyncTask<Void, Void, List<Campaign>> _loadingTask;

	/**
	 * Records whether the last finished campaign load found any campaigns; it starts as true.
	 */
	private boolean bnShowStampTab = true;

	private void loadCampaign() {
		// Cancelling any earlier load matters when onActivityResult reloads for a new merchant,
		// because only the newest result should rebuild the tabs.
		if (_loadingTask != null) {
			_loadingTask.cancel(true);
			_loadingTask = null;
		}

		// create execution task
		AsyncTask<Void, Void, List<Campaign>> task = new AsyncTask<Void, Void, List<Campaign>>() {

			protected void onPreExecute() {
			}

			@Override
			protected List<Campaign> doInBackground(Void... params) {
				// The application context is passed, so the lookup does not depend on this
				// activity instance.
				List<Campaign> result = AppManager.getInstance(getApplicationContext()).loadAvailableMerchantCampaign(_merchant.getId());
				return result;
			}

			protected void onPostExecute(List<Campaign> resultList) {
				Log.i(DEBUG_TAG,"resultList: "+resultList.size());
				if (!this.isCancelled()) {


					// For example, three campaigns give three tabs, and zero campaigns give only
					// About and E-coupon.
					if(resultList.size()>0)
						bnShowStampTab = true;
					else
						bnShowStampTab = false;

					initTabAndViewPager(bnShowStampTab);

					_loadingTask = null;
				}
			}
		};
		task.execute();
		_loadingTask = task;
	}
	
	@Override
    protected void onStart() {
        super.onStart();        
        Log.d(DEBUG_TAG, "onStart");
        
        String apiKey = getString(R.string.FLURRY_API_KEY);        
        // Each session start here is paired with its end in onStop: the Flurry session with
        // onEndSession, and the Analytics start with activityStop.
        FlurryAgent.onStartSession(this, apiKey);   
        
        // GA: send activity to Google Analytics
        EasyTracker.getInstance(this).activityStart(this);
    } 
	
    @Override
    protected void onResume(){
    	super.onResume();
    	Log.d(DEBUG_TAG, "onResume");
    	
    	// load receiver
    	LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, _messageFilter); 
    }
    
	@Override
	protected void onPause(){
		// unload receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
		
		super.onPause();
        Log.d(DEBUG_TAG, "onPause");
    }
	
	@Override
	protected void onStop(){
		FlurryAgent.onEndSession(this);
		
		// GA: send activity to Google Analytics
		EasyTracker.getInstance(this).activityStop(this);
		
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }
    
	@Override
    public void onDestroy()
    { 
        // A cancelled task skips onPostExecute, so a late campaign result cannot rebuild the tabs
        // of a destroyed activity.
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }
        super.onDestroy();  
        Log.d(DEBUG_TAG, "onDestroy");      
    }
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only STAMP_REDEEM results are handled here. When data is null the result is ignored
		// whatever the result code.
		switch(requestCode){
			case ActivityCode.STAMP_REDEEM:
				Log.d(DEBUG_TAG, "resultCode: " + resultCode);
				
				if(data != null){
					StampRedeemActivity.RedeemType type = (StampRedeemActivity.RedeemType)data.getSerializableExtra("IntentRedeemType");
					// REDEEM and UPDATE_BY_CMS act only on RESULT_OK; any other redeem type
					// changes nothing.
					switch(type){
						case REDEEM:
							if(resultCode == RESULT_OK){
								// The redeem screen may report a different merchant id; 0 is used
								// when the extra is absent.
								int newMerchId = data.getIntExtra("IntentMerchantId", 0);
								if(_merchant.getId() != newMerchId){								
									// On a merchant change, the header and images are refreshed
									// and every cached fragment is dropped. The next tab selection
									// then builds fresh fragments for the new merchant, and the
									// campaign reload rebuilds the tabs.
									_merchant = AppManager.getInstance(this).loadMerchantById(newMerchId);
									setupMerchantInfo();
									_headerFragment.setHeaderTitle(_merchant.getName(AppManager.getInstance(this).getAppLanauage().getName()));
									_merchantInfoFragment = null;
									_merchantStampFragment = null;
									_merchantCouponFragment = null;
									loadCampaign();
								}
								
								// The blink flag is set whether or not the merchant changed.
								_returnFromRedeemActivity = true;
								_selectedResId = 0;
							}
							break;
							
						case UPDATE_BY_CMS:
							if(resultCode == RESULT_OK){								
								_returnFromRedeemActivity = true;
								_selectedResId = 0;
							}
							break;
							
						default:
							break;
					}
				}				
				
				break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onHeaderButtonClick(int resId) {
		// The location button starts a stamp sync, and the more button acts as back.
		switch(resId){
			case R.id.header_button_location:
				// sync user stamp
				syncUserStamp();
				break;				
				
			case R.id.header_button_more:
				onBackPressed();
				break;	
				
			default:
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {		
		// Reselecting the same non-zero id is ignored; any other id is stored.
		if(_selectedResId != 0 && _selectedResId == checkedId){
			return;
		}
		
		_selectedResId = checkedId;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){			
			case R.id.mer_details_button_get_stamp:
				showGetStamp();
				break;
				
			default:
				break;
		}
	}
	
	private void setupMerchantInfo(){
		String thumbnailUrl = _merchant.getIconImg();
		String coverUrl = _merchant.getCoverImg();
		// The name always shows Traditional Chinese and English on two lines, whatever the app
		// language is.
		String nameZH = _merchant.getName(AppSetting.Language.CHINESE_TRADITIONAL.getName());
		String nameEN = _merchant.getName(AppSetting.Language.ENGLISH.getName());
		String name = nameZH + "\n" + nameEN;
		
		_nameTextView.setText(name);
		
		imgLoader.displayImage(coverUrl, _coverImageView);
		imgLoader.displayImage(thumbnailUrl, _thumbnailImageView);
	}
	
	private void showStamp(boolean blinkLatestStamp){
	}
	
	private void showMerchantInfo(){
	}	
	
	private void showCoupon(){
		// The coupon fragment is created on first use with the merchant under the fragment's own
		// key, then reused.
		if (_merchantCouponFragment == null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable(MerchantCouponFragment.INTENT_MERCHANT, _merchant);
			_merchantCouponFragment = new MerchantCouponFragment();
			_merchantCouponFragment.setArguments(bundle);
		}
		replaceFragment(_merchantCouponFragment);
	}
	
	private void showMerchantNews(){
	}
	
	private void showMerchantComment(){
		
	}
	
	private void showMerchantShop(){
		
	}
	
	private void showGetStamp(){
		Intent intent = new Intent(this, StampRedeemActivity.class);
		intent.putExtra("IntentRedeemType", StampRedeemActivity.RedeemType.REDEEM);
		// The outcome comes back through onActivityResult under STAMP_REDEEM.
		startActivityForResult(intent, ActivityCode.STAMP_REDEEM);
	}
	
	private class MessageReceiver extends BroadcastReceiver {		  
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get broadcast action
			String action = intent.getAction();
			Log.e(DEBUG_TAG, "action: " + action);
			
			// The success flag comes from the intentSuccess extra and defaults to false when it is
			// missing.
			if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MERCHANT_STAMP_SYNCED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);
				onSyncStampCompleted(success);
			}
		}
	}	
	
	private void syncUserStamp(){
		AppManager appMgr = AppManager.getInstance(this);
		
		// Without a logged-in user only a toast is shown. Otherwise the progress dialog stays up
		// until the completion broadcast reaches onSyncStampCompleted.
		if(appMgr.getLoggedInUser() == null){
			// user is not logged in, show error
			DialogUtils.showToastMessage(this, R.string.MERCHANT_STAMP_REDEEM_REQUIRE_LOGIN, Toast.LENGTH_SHORT, Gravity.CENTER);
		}
		else{
			_syncing = true;
			
			DialogUtils.showProgressDialog(this, 
					R.string.COMMON_EMPTY_STRING, 
					R.string.COMMON_UPDATING, 
					null);
			AppManager.getInstance(this).syncUserStamp();			
		}
	}
	
	private void onSyncStampCompleted(boolean success){
		// The progress dialog is hidden on any completion broadcast, even one that this screen did
		// not request.
		DialogUtils.hideProgressDialog();
		
		if(_syncing){
			// A successful sync sets the blink flag. A failed sync offers a dialog whose retry
			// button calls syncUserStamp again, which sets _syncing once more.
			if(success){								
				_returnFromRedeemActivity = true;
				_selectedResId = 0;
			}
			else{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		    	dialogBuilder.setTitle(R.string.APP_NAME);
		    	dialogBuilder.setMessage(R.string.MERCHANT_STAMP_REDEEM_SYNC_FAIL);
		    	dialogBuilder.setPositiveButton(R.string.MERCHANT_STAMP_REDEEM_TRY_AGAIN, new DialogInterface.OnClickListener(){
		        	public void onClick(DialogInterface dialog, int which) {
		        		syncUserStamp();
		        	}
		    	});
		    	dialogBuilder.setNegativeButton(R.string.MERCHANT_STAMP_REDEEM_BACK, null);

		    	AlertDialog dialog = dialogBuilder.create();
		    	dialog.show();	
			}
			
			// Clearing the flag after handling means a later broadcast without a new sync only
			// hides the dialog.
			_syncing = false;
		}
	}
}
