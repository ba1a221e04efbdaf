/*
 * Hosts a friend screen with a header, an add-friend button and three tabs that swap the starred,
 * all and pending friend lists into one container, opening on the all-friends tab. Tab fragments
 * are built on first selection and reused afterwards. Callers request a page through
 * getFriendListData, which shows a progress dialog, records the page per list type and makes this
 * activity the server listener. Each reply's data is handed to AppManager and a local broadcast
 * signals the matching fragment, while the reply's next-page flag is stored for the tab currently
 * shown.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendMainActivity extends Activity implements HeaderFragment.OnButtonClickListener,
        OnServerResponseListener {
    /**
     * Bundle key under which each FriendListFragment receives TYPE_STAR or TYPE_FRIEND.
     */
    public static final String KEY_FRIEND_LIST_TYPE = "key_friend_list_type";

    /**
     * List types; they key friendListPage and friendListNextPage, and TYPE_STAR and TYPE_FRIEND
     * are also passed to getFriendList.
     */
    public static final int TYPE_STAR = 1;
    public static final int TYPE_FRIEND = 2;
    public static final int TYPE_PENDING = 3;

    private static final String DEBUG_TAG = "FriendMainActivity";

    private TabLayout _tabLayout;
    private CustomViewPager _viewPager;
    private ViewPagerAdapter _viewPagerAdapter;

    private List<Integer> _tabIconList;
    private List<Integer> _tabIconSelectedList;
    /**
     * Built on first selection in setFragment and kept for the activity's lifetime, so selecting a
     * tab again reuses the same instance.
     */
    private FriendListFragment _starFriendListFragment, _allFriendListFragment;
    private FriendPendingListFragment _friendPendingListFragment;

    private HeaderFragment _headerFragment;

    private AppManager appManager;
    private ProgressDialog _progressDialog;
    private UserConfig userConfig;
    private String _memberId;

    // Skips the tab selection fired when the first tab is added during setup
    private boolean _blockInit = false;
    private RelativeLayout _addFriend;

    /**
     * Type of the tab last chosen in setFragment; onServerResponse files the next-page flag under
     * it.
     */
    private int _currentFriendType;

    /**
     * Type to last requested page, starting at 1 for each type; updated when a request is sent,
     * not when it succeeds.
     */
    private HashMap<Integer, Integer> friendListPage;
    /**
     * Type to whether the last reply reported more pages; false until a reply with nextpage true
     * arrives.
     */
    private HashMap<Integer, Boolean> friendListNextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        appManager = AppManager.getInstance(this);
        userConfig = UserConfig.getInstance(this);

        // Android requires window features to be requested before content is added, so this must
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_friend_main);

        // The header fragment is declared in the layout, so it can be looked up right after
        // setContentView.
        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        _headerFragment.setHeaderTitle(getResources().getString(R.string.friend_circle));
        _addFriend = (RelativeLayout) findViewById(R.id.add_friend_btn);

        _addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FriendAddActivity.class);
                startActivity(intent);
            }
        });

        _tabLayout = (TabLayout) findViewById(R.id.tabs);
        _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab index is used straight as an index into both icon lists, so each list
                // must hold one entry per tab.
                setFragment(tab.getPosition());
                tab.setIcon(_tabIconSelectedList.get(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setIcon(_tabIconList.get(tab.getPosition()));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Three icons each, in tab order; setupTabIcons adds one tab per entry.
        _tabIconList = new ArrayList<Integer>();
        _tabIconList.add(R.drawable.ic_friend_list_tab_first);
        _tabIconList.add(R.drawable.ic_friend_list_tab_second);
        _tabIconList.add(R.drawable.ic_friend_list_tab_third);

        _tabIconSelectedList = new ArrayList<Integer>();
        _tabIconSelectedList.add(R.drawable.ic_friend_list_tab_first_selected);
        _tabIconSelectedList.add(R.drawable.ic_friend_list_tab_second_selected);
        _tabIconSelectedList.add(R.drawable.ic_friend_list_tab_third_selected);

        friendListPage = new HashMap<Integer, Integer>();
        friendListPage.put(TYPE_STAR, 1);
        friendListPage.put(TYPE_FRIEND, 1);
        friendListPage.put(TYPE_PENDING, 1);
        friendListNextPage = new HashMap<Integer, Boolean>();
        friendListNextPage.put(TYPE_STAR, false);
        friendListNextPage.put(TYPE_FRIEND, false);
        friendListNextPage.put(TYPE_PENDING, false);

        // setupTabIcons in onStart adds tab 0 first, and TabLayout selects the first tab added to
        // an empty layout. That selection is skipped so the screen opens on tab 1. The flag is set
        // again in setupTabIcons, so every setup skips it.
        _blockInit = true;
        // Matches tab 1, the tab that setupTabIcons selects.
        _currentFriendType = TYPE_FRIEND;
    }
    public void getFriendListData(int type, int page){
        // The member id is re-read from the stored login on each request.
        _memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

        // A dialog from an earlier request is closed first, so only one progress dialog is held at
        // a time.
        if (_progressDialog != null) _progressDialog.dismiss();
        _progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_data_from_server), true);

        appManager.setOnServerResponseListener(this);
        Log.i(DEBUG_TAG, "type: " + type + "  - page: " + page);
        // The page is recorded before the request goes out, so getFriendListCurrentPage returns it
        // even if the request fails.
        friendListPage.put(type, page);

        // Pending lists use their own call with no type; star and all lists share getFriendList,
        // passing the type.
        if (type == TYPE_PENDING)
            appManager.getFriendPendingList(_memberId, page);
        else
            appManager.getFriendList(_memberId, type, page);
    }
    /**
     * Unboxes the map value, so type must be one of the three TYPE constants; any other value has
     * no entry and throws NullPointerException.
     */
    public int getFriendListCurrentPage(int type){
        return friendListPage.get(type);
    }
    /**
     * Same precondition on type as above.
     */
    public boolean getFriendListHasNextPage(int type){
        return friendListNextPage.get(type);
    }

    /**
     * Maps tab index 0, 1, 2 to the star, all and pending lists and sets _currentFriendType before
     * swapping; any other index does nothing.
     */
    public void setFragment(int pos) {
        Bundle starFriendListFragmentBundle, allFriendListFragmentBundle;
        switch (pos) {
            case 0:
                // During setup the automatic selection of tab 0 only clears the flag, so no star
                // fragment is built and _currentFriendType stays TYPE_FRIEND; later selections of
                // tab 0 go through.
                if (!_blockInit) {
                    _currentFriendType = TYPE_STAR;
                    starFriendListFragmentBundle = new Bundle();
                    starFriendListFragmentBundle.putInt(KEY_FRIEND_LIST_TYPE, TYPE_STAR);
                    // The bundle is attached only when the fragment is first built; later visits
                    // reuse the instance with its original arguments.
                    if (_starFriendListFragment == null) {
                        _starFriendListFragment = new FriendListFragment();
                        _starFriendListFragment.setArguments(starFriendListFragmentBundle);
                    }
                    replaceFragment(_starFriendListFragment);
                } else _blockInit = false;
                break;
            case 1:
                _currentFriendType = TYPE_FRIEND;
                allFriendListFragmentBundle = new Bundle();
                allFriendListFragmentBundle.putInt(KEY_FRIEND_LIST_TYPE, TYPE_FRIEND);
                if (_allFriendListFragment == null) {
                    _allFriendListFragment = new FriendListFragment();
                    _allFriendListFragment.setArguments(allFriendListFragmentBundle);
                }
                replaceFragment(_allFriendListFragment);
                break;
            case 2:
                _currentFriendType = TYPE_PENDING;
                if(_friendPendingListFragment == null)
                    _friendPendingListFragment = new FriendPendingListFragment();
                replaceFragment(_friendPendingListFragment);
                break;
            default:
                break;
        }
    }

    public void replaceFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Replace removes whatever sits in fragment_container, and commit schedules the change
        // rather than applying it at once.
        fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
        fragmentTransaction.commit();
    }

    private void setupTabIcons() {
        // Trace: tab 0 is added and auto-selected, so setFragment(0) only clears this flag; tab 1
        // is added with select true, which shows the all-friends list; tab 2 is added unselected.
        _blockInit = true;
        _tabLayout.removeAllTabs();
        for (int i = 0; i < _tabIconList.size(); ++i) {
            if (i == 1)
                _tabLayout.addTab(_tabLayout.newTab().setIcon(_tabIconSelectedList.get(i)), true);
            else
                _tabLayout.addTab(_tabLayout.newTab().setIcon(_tabIconList.get(i)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(DEBUG_TAG, "onStart");
        // onStart runs each time the activity becomes visible again, for example after returning
        // from FriendAddActivity, so the tabs are rebuilt and the screen returns to the
        // all-friends tab.
        setupTabIcons();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DEBUG_TAG, "onResume");
    }

    @Override
    public void onHeaderButtonClick(int id) {
        // Only header_button_more is handled, and it leaves the screen through onBackPressed;
        // other ids are ignored.
        switch (id) {
            case R.id.header_button_more:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onServerResponse(byte[] responseData) {
        // Decodes the bytes with the platform default charset.
        final String jsonData = new String(responseData);
        Log.i(DEBUG_TAG, "jsonData: " + jsonData);

        try {
            JSONObject obj = new JSONObject(jsonData);
            // from names which request this reply answers; a reply without it throws
            // JSONException, handled below.
            String from = obj.getString("from");

            boolean nextPage = false;
            // A reply without nextpage counts as having no further page.
            if(obj.has("nextpage")){
                nextPage = obj.getBoolean("nextpage");
            }else{
                nextPage = false;
            }
            // Filed under the type of the tab shown when the reply arrives; for example, a reply
            // read while tab 1 is shown sets the TYPE_FRIEND entry.
            friendListNextPage.put(_currentFriendType, nextPage);


            // Star and all replies both take this branch; the data goes to AppManager and the
            // broadcast signals the list fragment.
            if (from.equalsIgnoreCase("friendslist")) {
                String data = obj.getString("data");
                Log.i(DEBUG_TAG, "data: " + data);
                appManager.setFriendListData(data);
                Intent intent = new Intent();
                intent.setAction("update_friends_list_fragment");
                broadcastOnUiThread(intent);
            }

            // Names are matched ignoring case; a from value matching neither name stores nothing
            // but still closes the dialog below.
            if(from.equalsIgnoreCase("friendsPending")){
                String data = obj.getString("data");
                appManager.setFriendPendingListData(data);
                Intent intent = new Intent();
                intent.setAction("update_friends_pending_list_fragment");
                broadcastOnUiThread(intent);
            }
            // Posted to the UI thread after the broadcast posted above, so the dialog closes after
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _progressDialog.dismiss();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON no broadcast is sent, so fragments keep their old data.
            _progressDialog.dismiss();
        }
    }

    /**
     * The reply can come back before the fragment that asked for it has registered its receiver in
     * onStart, which runs on the UI thread in the same step as its onCreateView. Sending from the UI
     * thread reaches the receiver once the fragment has started.
     */
    private void broadcastOnUiThread(final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(FriendMainActivity.this).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onServerError() {
        // Closes the progress dialog, then shows an alert whose Continue button only dismisses it;
        // the request is not retried.
        _progressDialog.dismiss();
        final String title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
        final String message = getResources().getString(R.string.COMMON_NETWORK_ERROR);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(FriendMainActivity.this);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });
    }
}
