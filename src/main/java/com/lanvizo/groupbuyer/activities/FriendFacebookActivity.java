/*
 * Shows the signed-in member's Facebook friends as a paged list, with pull-to-refresh and more
 * rows loaded on scroll. onCreate reads the stored Facebook id and token. When a token exists, it
 * requests page 1 through AppManager, which reports back to this activity through onServerResponse
 * or onServerError. Replies are told apart by their "from" field: a friend-list page is added to
 * _facebookFriendList and the adapter is rebuilt on the UI thread, while a friend-add reply only
 * shows a toast. _page, _nextPage and _loadingMore are shared by the scroll listener, the reply
 * handlers and resetLoadState, so the scroll listener starts no second load-more while one is
 * pending.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.lanvizo.groupbuyer.activities.adapter.FacebookFriendListAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendFacebookActivity extends Activity implements HeaderFragment.OnButtonClickListener, OnServerResponseListener {
    public static final String DEBUG_TAG = FriendFacebookActivity.class.getSimpleName();
    private HeaderFragment _headerFragment;
    private RelativeLayout _noRecordView;
    private SwipeRefreshLayout _facebookFriendListLayout;
    private FacebookFriendListAdapter _facebookFriendListadapter;
    private LinearLayout _loadingView;
    private RecyclerView _facebookFriendRecyclerView;
    private UserConfig userConfig;
    private AppManager appManager;
    private ProgressDialog _progressDialog;
    private ILoadingLayout loadingLayout=null;
    /**
     * Page most recently requested; when it is 1, the next list reply replaces the list instead of
     * extending it.
     */
    private int _page = 1;
    /**
     * Set from the reply's nextpage flag; false stops the scroll listener from asking for more.
     */
    private boolean _nextPage;
    /**
     * Index where the next parsed friend is inserted. It tracks the list size, so rows are
     * appended in server order, and it goes back to 0 together with a fresh page 1 list.
     */
    private int _item = 0;
    /**
     * True from the moment a scroll-triggered page is requested until its reply is shown or
     * resetLoadState runs. It blocks duplicate requests and tells resetLoadState whether _page
     * must be rolled back.
     */
    private Boolean _loadingMore=false;
    private int _currentPosition;
    private String _fb_mem_id;
    private String _fb_mem_access_token;
    /**
     * Null until the first list reply arrives; each row maps friend_id, type, display_name,
     * facebook_id and profile_pic to their string values.
     */
    private List<HashMap<String,String>> _facebookFriendList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so these calls
        // must come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_friend_facebook);

        userConfig = UserConfig.getInstance(this);
        appManager = AppManager.getInstance(this);

        _headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        _headerFragment.setHeaderTitle(getResources().getString(R.string.add_friend_circle));

        _facebookFriendListLayout = (SwipeRefreshLayout)findViewById(R.id.facebook_friend_list_layout);

        // A swipe restarts from page 1, so the reply rebuilds the list from scratch and drops any
        // later pages already loaded.
        _facebookFriendListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh();
            }
        });

        _loadingView = (LinearLayout)findViewById(R.id.facebook_friend_list_progress_layout);

        _facebookFriendRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        _facebookFriendRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        _facebookFriendRecyclerView.setNestedScrollingEnabled(true);
        _facebookFriendRecyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads more only when the last loaded row becomes visible, more pages exist and
                // no load-more is pending. The page counter is advanced before the request, so the
                // reply's scroll position and any rollback both use the new page.
                int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if(lastVisibleItem == (_facebookFriendList.size() - 1) && _nextPage && !_loadingMore) {
                    _loadingMore = true;
                    _loadingView.setVisibility(View.VISIBLE);
                    _page++;
                    getFacebookFriendList(_fb_mem_id, _fb_mem_access_token, _page);
                }
            }
        });

        _noRecordView = (RelativeLayout)findViewById(R.id.no_record_view);


        // Both values come from stored app data with an empty-string default, so a missing token
        // reads as "" rather than null.
        _fb_mem_id = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_ID),"",UserConfig.SHARE_PREFERENCES_MODE_STRING);

        _fb_mem_access_token = (String)userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_FACEBOOK_TOKEN),"",UserConfig.SHARE_PREFERENCES_MODE_STRING);

        // Without a stored token no request is made, and the dialog's Continue button closes the
        // activity.
        if (_fb_mem_access_token.equals(""))
        {

            AlertDialog.Builder alert = new AlertDialog.Builder(FriendFacebookActivity.this);
            alert.setMessage(R.string.no_login_facebook);
            alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        }
        else
        {
            getFacebookFriendList(_fb_mem_id,_fb_mem_access_token,_page);
        }
    }

    /**
     * Each call puts up a new blocking progress dialog and keeps it in _progressDialog, where the
     * reply and error handlers dismiss it. This activity is set as the listener before the request
     * is sent, so the reply comes back here.
     */
    public void getFacebookFriendList(String  _fb_mem_id, String  _fb_mem_access_token,int page) {
        ProgressDialog progressDialog = _progressDialog;
        _progressDialog = ProgressDialog.show(this,"",getString(R.string.loading_data_from_server),true);
        appManager.setOnServerResponseListener(this);
        appManager.getFacebookFriendList(_fb_mem_id, _fb_mem_access_token,page);
    }

    private void pullToRefresh() {
        Log.d(DEBUG_TAG, "pullToRefresh");
        _page=1;
        getFacebookFriendList(_fb_mem_id,_fb_mem_access_token,_page);

    }

    /**
     * Receives the raw reply bytes and decodes them with the platform default charset. _page
     * decides whether the list is cleared first, and the "from" field picks the handling. A
     * missing key or malformed JSON lands in the catch, which dismisses the dialog and undoes a
     * pending load-more.
     */
    @Override
    public void onServerResponse(byte[] responseData) {
        String jsonData = new String(responseData);
        Log.d(DEBUG_TAG, jsonData);
        // Page 1 (the first load or a pull-to-refresh) replaces the list object before parsing, so
        // a refresh discards earlier pages.
        if (_page == 1) {
            _item = 0;
            _facebookFriendList = new ArrayList<HashMap<String,String>>();
        }
        try {
            JSONObject obj = new JSONObject(jsonData);
            final String from = obj.getString("from");
            if (from.equalsIgnoreCase("facebookList")) {
                String status = obj.getString("status");
                // Any status other than "1" leaves the list as it was and only clears the loading
                // indicators.
                if(status.equals("1"))
                {
                    String data = obj.getString("data");
                    // A reply without nextpage is treated as the last page.
                    if (obj.has("nextpage")) {
                        _nextPage = obj.getBoolean("nextpage");
                    } else {
                        _nextPage = false;
                    }

                    JSONArray jsonArray = new JSONArray(data);
                    HashMap<String, String> friendData;
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject friend_obj = jsonArray.getJSONObject(index);
                        String friend_id = friend_obj.getString("mem_id");
                        String type = friend_obj.getString("type");
                        String display_name = friend_obj.getString("display_name");
                        String facebook_id = friend_obj.getString("facebook_id");
                        String profile_pic= friend_obj.getString("profile_pic");

                        friendData = new HashMap<String, String>();
                        friendData.put("friend_id", friend_id);
                        friendData.put("type", type);
                        friendData.put("display_name", display_name);
                        friendData.put("facebook_id", facebook_id);
                        friendData.put("profile_pic", profile_pic);
                        _facebookFriendList.add(_item, friendData);
                        _item++;
                    }
                    // View updates are posted through runOnUiThread so they run on the main
                    // thread, whichever thread delivered the reply.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result hides the list and shows the no-record view instead.
                            if (_facebookFriendList.size() == 0) {
                                _facebookFriendRecyclerView.setVisibility(View.GONE);
                                _noRecordView.setVisibility(View.VISIBLE);
                            } else {
                                _facebookFriendListLayout.setVisibility(View.VISIBLE);
                                _facebookFriendRecyclerView.setVisibility(View.VISIBLE);
                                _noRecordView.setVisibility(View.GONE);
                            }
                            // A new adapter is built over the whole list for every page, which
                            // resets the view's position, so it is scrolled back afterwards.
                            _facebookFriendListadapter = new FacebookFriendListAdapter(FriendFacebookActivity.this, _facebookFriendList);
                            _facebookFriendRecyclerView.setAdapter(_facebookFriendListadapter);
                            _facebookFriendListadapter.notifyDataSetChanged();
                            // (page-1)*20 is the first row of the newest page when pages hold 20
                            // rows; for example, page 3 scrolls to position 40 and page 1 to the
                            // top.
                            _facebookFriendRecyclerView.scrollToPosition((_page-1) * 20);
                            _loadingMore = false;
                            _loadingView.setVisibility(View.GONE);
                            _facebookFriendListLayout.setRefreshing(false);
                        }
                    });
                } else {
                    resetLoadState();
                }
            }

            // Friend-add replies carry a localized message: alert.msg is itself a JSON string
            // whose keys are language names, looked up with the app's current language. A toast
            // appears only when data is "true" and an alert is present.
            if (from.equalsIgnoreCase("friendsAdd")) {
                _progressDialog.dismiss();
                String status = obj.getString("status");
                if(status.equals("1"))
                {
                    final String msg ;
                    String data = obj.getString("data");
                    if (data.equals("true")&&obj.has("alert")) {
                        JSONObject alert_obj = new JSONObject(obj.getString("alert"));
                        JSONObject msg_obj = new JSONObject(alert_obj.getString("msg"));
                        msg = msg_obj.getString(appManager.getAppLanauage().getName());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendFacebookActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                else
                {
                    // In the error branch, error must hold a JSON string with code and msg, where
                    // msg is keyed by language like the success message; the toast shows "code:
                    // message".
                    Log.i(DEBUG_TAG, "error: " + obj.getString("error"));
                    final String msg ;
                    JSONObject error_obj = new JSONObject(obj.getString("error"));
                    final String code = error_obj.getString("code");
                    JSONObject msg_obj = new JSONObject(error_obj.getString("msg"));
                    msg = msg_obj.getString(appManager.getAppLanauage().getName());
                    Log.i(DEBUG_TAG, "lang: " + appManager.getAppLanauage().getName());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()   {
                            Toast.makeText(FriendFacebookActivity.this, code + ": " + msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // Runs for every reply type, so the dialog is also closed when from matches neither
            // case.
            _progressDialog.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
            _progressDialog.dismiss();
            resetLoadState();
        }
    }

    /**
     * If a load-more was pending, _page is stepped back so the next scroll asks for the same page
     * again; for example, a failed page 3 leaves _page at 2, and the retry requests 3.
     */
    private void resetLoadState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_loadingMore) {
                    _page--;
                    _loadingMore = false;
                }
                _loadingView.setVisibility(View.GONE);
                _facebookFriendListLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Network failure gets the same cleanup as a failed reply, plus a dialog whose Continue button
     * only closes it.
     */
    @Override
    public void onServerError() {
        _progressDialog.dismiss();
        resetLoadState();
        final String title ,message;
        // Title and message are read into final locals so the posted runnable can use them.
        title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
        message = getResources().getString(R.string.COMMON_NETWORK_ERROR);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /*Alert Dialog */
                AlertDialog.Builder alert = new AlertDialog.Builder(FriendFacebookActivity.this);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        });

    }

    /*Header Event */
    @Override
    public void onHeaderButtonClick(int id) {

        // Only header_button_more is handled, and it acts as Back; other button ids are ignored.
        switch (id)
        {
            case R.id.header_button_more :
                onBackPressed();
                break;
        }
    }


}
