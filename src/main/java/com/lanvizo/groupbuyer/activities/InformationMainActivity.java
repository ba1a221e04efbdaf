/*
 * Hosts the main tabbed screen: a pager whose pages and tab icons depend on whether UserConfig
 * holds a member id. onCreate builds the icon list and reads the start tab. initData creates the
 * fragments and, for a signed-in member, shows a progress dialog and asks AppManager for the
 * profile and the first friend-list page. Replies reach onServerResponse, which caches the JSON
 * text, marks the request done in updateApiStatus and broadcasts locally so fragments can pull the
 * cached text through getPositionData. Each onStart rebuilds the adapter, and onResume
 * re-registers the listener and restores the saved page.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.DealDetail;
import com.lanvizo.groupbuyer.activities.listener.OnFriendListContactItemClickListener;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationMainActivity extends AppCompatActivity
		implements
			NavigationView.OnNavigationItemSelectedListener,
			OnFriendListContactItemClickListener,
			MerchantTabFragment.OnTabChangeListener,
			OnServerResponseListener,
			HeaderFragment.OnButtonClickListener,
			OnDealDetailSelectListener {
	public static final String	DEBUG_TAG	                     = InformationMainActivity.class
																		.getSimpleName();

	/**
	 * Page indexes of the signed-in layout built in setupViewPager; without a member id the pager
	 * has five pages, so index 3 is the login page and the profile sits at 4.
	 */
	public static final int		TAB_POSITION_FEEDS	             = 0;
	public static final int		TAB_POSITION_MERCHANT	         = 1;
	public static final int		TAB_POSITION_DEALS	             = 2;
	public static final int		TAB_POSITION_FRIENDS	         = 3;

	public static final int		TAB_POSITION_NOTIFICATION	     = 4;
	public static final int		TAB_POSITION_PROFILE	         = 5;


	/**
	 * Page shown on resume; it is set from the "tab" extra and overwritten by every scroll
	 * callback.
	 */
	private int	                _currentPosition	= 0;
	private LocalActivityManager	manager	         = null;
	private DrawerLayout	    _drawerLayout;
    private TextView		    _toolbar;
	private NavigationView	    _navigationView;
	private CustomViewPager _viewPager;
	private ViewPagerAdapter	_viewPagerAdapter;
	private TabLayout	       _tabLayout;

	private FeedFragment	   _feedFragment;
	private MerchantTabFragment	_merchantFragment;
	private DealsMainFragment _dealsMainFragment;
	private FriendListFragment	_friendListFragment;
	private FriendMenuFragment	_friendMenuFragment;
	private NotificationFragment	_notificationFragment;
	private MemberProfileFragment	_memberProfileFragment;
	private GotoLoginFragment	_gotoLoginFragment;

	/**
	 * Tab icon resource ids in page order; setupTabIcons calls getTabAt once per entry, so its
	 * length must not exceed the adapter's page count.
	 */
	private List 	_iconList;
	private int _paymentMethod;
	private String _memberId;
	private UserConfig	userConfig;
	private AppManager	appManager;

	/** Progress */
	private ProgressDialog _progressDialog;

	/** Json data */
	private String _feedData;
	private String _merchantData;
	/**
	 * Cached friend-list replies, one JSON string per page index, with null in pages not yet
	 * received; the "1" list is kept apart from the "all" list.
	 */
	private List<String> _friendsAllData;
	private List<String> _friendsStarData;
	private String _dealData;
	private String _notificationData;
	private String _profileData;

	/**result of Json data */
	private Boolean _feedDataResult;
	private Boolean _merchantDataResult;
	private Boolean _friendDataResult;
	private Boolean _dealDataResult;
	private Boolean _notificationDataResult;
	private Boolean _profileDataResult;

	/**
	 * Current page per friend-list type, keyed "all" and "1"; onServerResponse overwrites it with
	 * the page of each reply, and getPositionData reads the cached page at that index.
	 */
	private HashMap<String, Integer> _friendListCurrentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_information_main);

		appManager = AppManager.getInstance(this);
		userConfig = UserConfig.getInstance(this);

		_friendsAllData = new ArrayList<>();
		_friendsStarData = new ArrayList<>();

		_friendListCurrentPage = new HashMap<>();
		_friendListCurrentPage.put("all", 0);
		_friendListCurrentPage.put("1", 0);

		// An empty string means no signed-in member; that choice drives the icon list here, the
		// pages in setupViewPager and whether initData contacts the server.
		_memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID),"",UserConfig.SHARE_PREFERENCES_MODE_STRING);

		_iconList = new ArrayList<>();
		_iconList.add(R.drawable.news_icon);
		_iconList.add(R.drawable.shop_icon);
		_iconList.add(R.drawable.world_icon);


		// Signed out gives five icons for five pages; signed in adds the world icon for the
		// notification page, making six.
		if(_memberId.equals("")){
			_iconList.add(R.drawable.people_icon);
			_iconList.add(R.drawable.menu_icon);
		} else {
			_iconList.add(R.drawable.people_icon);
			_iconList.add(R.drawable.world_icon);
			_iconList.add(R.drawable.menu_icon);
		}

		//initialize the Activity Manager
		manager = new LocalActivityManager(this, false);
		manager.dispatchCreate(savedInstanceState);

        _toolbar = (TextView) findViewById(R.id.toolbar);
		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Initializing the TabLayout
		_viewPager = (CustomViewPager) findViewById(R.id.viewpager);
		_viewPager.setSwipeEnabled(false);
		// A limit of 100 keeps every page's fragment alive instead of releasing pages that go off
		// screen.
		_viewPager.setOffscreenPageLimit(100);
		_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Records the page being scrolled so onResume can return to it; the other two
				// callbacks do nothing.
				_currentPosition = position;
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		_tabLayout = (TabLayout) findViewById(R.id.tabs);
		_tabLayout.setupWithViewPager(_viewPager);

		Bundle activityBundle = getIntent().getExtras();
		// The "tab" extra, when present, must be an Integer page index; it takes effect in
		// onResume, once the adapter exists.
		if(activityBundle!=null && activityBundle.containsKey("tab")){
			int tabPosition = 0;

			if(activityBundle.containsKey("tab")){
				tabPosition = (Integer) activityBundle.get("tab");
			}
			_currentPosition = tabPosition;
		}

		// initData needs _memberId, read above, to decide whether to contact the server.
		initData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh adapter on every start means the tabs are recreated, so icons are reapplied
		// straight after.
		setupViewPager(_viewPager);
		setupTabIcons();
	}

	@Override
	protected void onResume() {
		manager.dispatchResume();
		super.onResume();
		appManager.setOnServerResponseListener(this);
		// onResume runs after onStart, so the adapter is set before this jump, made without
		// animation.
		_viewPager.setCurrentItem(_currentPosition,false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing() tells the manager whether its hosted activities are being finished along
		// with this one.
		manager.dispatchPause(isFinishing());
	}

	@Override
	public void onBackPressed() {
		// Back asks first; only Yes runs the default back handling, and No just closes the dialog.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.APP_NAME);
		dialogBuilder.setMessage(R.string.COMMON_CONFIRM_EXIT);
		dialogBuilder.setPositiveButton(R.string.COMMON_YES,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InformationMainActivity.super.onBackPressed();
					}
				});
		dialogBuilder.setNegativeButton(R.string.COMMON_NO, null);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	private void initData(){
		// Sources fetched nowhere here count as loaded from the start; friend and profile become
		// true in updateApiStatus when their replies arrive.
		_feedDataResult = true;
		_merchantDataResult = true;
		_friendDataResult = false;
		_dealDataResult = true;
		_notificationDataResult = true;
		_profileDataResult = false;

		_feedFragment = new FeedFragment();
		_merchantFragment = new MerchantTabFragment();

		_dealsMainFragment = new DealsMainFragment();

		_friendMenuFragment = new FriendMenuFragment();
		_friendListFragment = new FriendListFragment();
		_friendListFragment.setRetainInstance(true);

		_notificationFragment =new NotificationFragment();
		_memberProfileFragment = new MemberProfileFragment();
		_gotoLoginFragment = new GotoLoginFragment();

		// The progress dialog is created only in this branch, and updateApiStatus, onServerError
		// and getTabData all use it, so they expect a signed-in member.
		if(!_memberId.equals("")) {
			_progressDialog = ProgressDialog.show(this, "InformationMain",
					getString(R.string.loading_data_from_server), true);
			appManager.setOnServerResponseListener(this);
			appManager.getMemberProfile(_memberId);
			// Type 0 with the page stored under "all", which is 0 on first launch.
			appManager.getFriendList(_memberId, 0, _friendListCurrentPage.get("all"));
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		_viewPagerAdapter = new ViewPagerAdapter(getFragmentManager());
		_viewPagerAdapter.addFragment(_feedFragment, "FeedFragment");
		_viewPagerAdapter.addFragment(_merchantFragment, "Merchant Fragment");
		_viewPagerAdapter.addFragment(_dealsMainFragment, "Deal Fragment");

		// Page order must match _iconList; signed out, the login page takes the friend menu's
		// place and no notification page is added.
		if(_memberId.equals("")){
			_viewPagerAdapter.addFragment(_gotoLoginFragment, "GotoLogin Fragment");
			_viewPagerAdapter.addFragment(_memberProfileFragment, "MyProfile Fragment");
		} else {
			_viewPagerAdapter.addFragment(_friendMenuFragment, "FriendMenuFragment");
			_viewPagerAdapter.addFragment(_notificationFragment, "Notification Fragment");
			_viewPagerAdapter.addFragment(_memberProfileFragment, "MyProfile Fragment");
		}

		viewPager.setAdapter(_viewPagerAdapter);
	}

	private void setupTabIcons() {
		for(int i = 0 ;i < _iconList.size();i++){
			// getTabAt returns null past the last tab, so an icon without a page would throw here.
			_tabLayout.getTabAt(i).setIcon((Integer)_iconList.get(i));
		}
	}

	// Menu processing code
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		_drawerLayout.closeDrawers();
		return true;
	}

	// Menu processing code
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meun_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, matched or not; feeds only reapplies the tab icons, about opens
		// PaymentMainActivity and friends opens MobilePaymentLoginActivity.
		Intent in;
		switch (item.getItemId()) {
			case R.id.feeds:
				setupTabIcons();

				break;
			case R.id.about:
				in = new Intent(this, PaymentMainActivity.class);
				startActivity(in);

				break;
			case R.id.friends:
				in = new Intent(this, MobilePaymentLoginActivity.class);
				startActivity(in);

				break;
			default:
				break;
		}

		return true;
	}

	@Override
	public void onHeaderButtonClick(int buttonId) {
	}

	/**
	 * The deals tab hands a chosen deal on to ContentActivity, which shows it as it does for a
	 * deal opened from a notice.
	 */
	@Override
	public void onDealDetailSelect(DealDetail dealDetail) {
		Intent intent = new Intent(this, ContentActivity.class);
		intent.putExtra(ContentActivity.INTENT_LAUNCH_OPTION, ContentActivity.LAUNCH_OPTION_SHOW_DEAL_DETAIL);
		intent.putExtra(ContentActivity.INTENT_DEAL_ID, dealDetail.getId());
		startActivity(intent);
	}

	public void openDrawer(){
		_drawerLayout.openDrawer(Gravity.START);
	}

	public void closeDrawer(){
		_drawerLayout.closeDrawer(Gravity.START);
	}

	/**
	 * pass item click event from FriendListFragment
	 */
	@Override
	public void onFriendListContactItemClick() {
		Log.d(DEBUG_TAG, "onFriendListContactItemClick()");
	}

	@Override
	public void onTabChange(Fragment currentFragment) {
		if (currentFragment instanceof MerchantsFragment) {
		}
	}

	public void setCurrentPosition(int position){
		_viewPager.setCurrentItem(position);
	}

	@Override
	public void onServerResponse(byte[] body) {
		// The body is decoded with the platform default charset; the "from" field routes it to the
		// friend-list or profile branch, and other values are ignored.
		String outputString = new String(body);
		Log.d(DEBUG_TAG, outputString);

		try {
			JSONObject jsonObject = new JSONObject(outputString);
			String jsonType = jsonObject.getString("from");

			if(jsonType.equalsIgnoreCase("friendslist")){
				String friendListType = jsonObject.getString("type");
				// A literal "null" page is read as page 0; any other non-numeric page throws
				// NumberFormatException, which the JSONException catch does not handle.
				int currentPage = Integer.parseInt(jsonObject.getString("page").equals("null") ? "0" : jsonObject.getString("page"));
				// Storing the reply's page makes it the current page, so getPositionData returns
				// this reply next.
				_friendListCurrentPage.put(friendListType,currentPage);

				if(friendListType.equals("all")){
					// A page already cached is replaced; otherwise it is inserted at its index.
					// Pages that arrive out of order leave null gaps for the pages still missing.
					while(_friendsAllData.size() < currentPage){
						_friendsAllData.add(null);
					}
					// Example: with an empty cache, page 2 arrives; the loop adds two nulls, 2 < 2
					// fails, and add(2, ...) makes the size 3; a later page 0 goes through set(0,
					// ...).
					if(currentPage < _friendsAllData.size()){
						_friendsAllData.set(currentPage,outputString);
					} else {
						_friendsAllData.add(currentPage,outputString);
					}
				} else if (friendListType.equals("1")){
					while(_friendsStarData.size() < currentPage){
						_friendsStarData.add(null);
					}
					if(currentPage < _friendsStarData.size()){
						_friendsStarData.set(currentPage,outputString);
					} else {
						_friendsStarData.add(currentPage,outputString);
					}
				}

				// Marking friends done may close the dialog; the broadcast then lets the friends
				// fragment reread the cache.
				updateApiStatus(TAB_POSITION_FRIENDS,false);

				Intent friendListFragment = new Intent();
				friendListFragment.setAction("update_friends_list_fragment");
				LocalBroadcastManager.getInstance(this).sendBroadcast(friendListFragment);

			} else if(jsonType.equalsIgnoreCase("memberprofile")) {
				_profileData = outputString;

				updateApiStatus(TAB_POSITION_PROFILE,false);

				Intent friendListFragment = new Intent();
				friendListFragment.setAction("update_member_profile_fragment");
				LocalBroadcastManager.getInstance(this).sendBroadcast(friendListFragment);
			}
		} catch (JSONException ex) {
			// A reply that is not JSON or lacks "from", "type" or "page" closes the dialog through
			// the allError path.
			updateApiStatus(0,true);

			ex.printStackTrace();
		}
	}

	@Override
	public void onServerError() {
		_progressDialog.dismiss();
	}

	public void getTabData(int tabPosition, String identifier){
		// The dialog is shown again, then the page stored for the identifier is requested, with
		// TYPE_STAR for "1" and type 0 otherwise.
		if(_progressDialog.isShowing() == false)
			_progressDialog.show();

		if(tabPosition == TAB_POSITION_FRIENDS){
			int currentPage = _friendListCurrentPage.get(identifier);
			_friendListCurrentPage.put(identifier,currentPage);
			appManager.getFriendList(_memberId, identifier.equals("1") ? FriendMainActivity.TYPE_STAR : 0, _friendListCurrentPage.get(identifier));
		}else if(tabPosition == TAB_POSITION_PROFILE){
			appManager.getMemberProfile(_memberId);
		}
	}

	public String getPositionData(int fragmentIdentifier, String openType){
		String result = "";

		// The profile text may still be null before its reply; an unknown friend type or any other
		// tab returns "", while a missing key or page index is caught and returns null.
		if(fragmentIdentifier == TAB_POSITION_PROFILE) {
			result = _profileData;

		} else if(fragmentIdentifier == TAB_POSITION_FRIENDS) {

			if (openType.equals("all")) {
				result = null;
				try{
					result = _friendsAllData.get(_friendListCurrentPage.get(openType));
				} catch (Exception ex){}
			} else if (openType.equals("1")) {
				result = null;
				try{
					result = _friendsStarData.get(_friendListCurrentPage.get(openType));
				} catch (Exception ex){}
			}
		}

		return result;
	}

	public void updateApiStatus(int fragmentIdentifier, boolean allError){
		if(fragmentIdentifier == TAB_POSITION_FRIENDS) {
			_friendDataResult = true;
		} else if(fragmentIdentifier == TAB_POSITION_PROFILE) {
			_profileDataResult = true;
		}

		// With four flags preset, the dialog closes once the friend and profile replies have each
		// arrived at least once; allError closes it regardless.
		if(_feedDataResult && _merchantDataResult && _friendDataResult && _dealDataResult && _notificationDataResult && _profileDataResult) {
			_progressDialog.dismiss();
		}
		if(allError){
			_progressDialog.dismiss();
		}
	}

	public void setFriendListCurrentPage(String openType, int page){
		_friendListCurrentPage.put(openType, page);
	}

	public int getFriendListCurrentPage(String openType){
		// Unboxing throws for a type never stored; onCreate seeds only "all" and "1".
		return _friendListCurrentPage.get(openType);
	}
}
