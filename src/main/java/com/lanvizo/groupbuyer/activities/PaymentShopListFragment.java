/*
 * Shows a paged list of shops in a pull-to-refresh RecyclerView, with an optional header row for a
 * banner and member totals. Requests go out through AppManager from getPaymentShopList, and
 * replies come back as local broadcasts that MessageReceiver routes to updateData or
 * updateMemberData, which read the cached reply back from AppManager. updateData parses the JSON
 * into _shopList, a list of string maps, and hands it to PaymentShopListAdapter on the UI thread.
 * The apiCall gate, _page and _loadingMore are shared by the request and reply sides, so a page
 * number is committed when its request is sent and stepped back only if the reply fails to parse.
 * The receiver is registered in onStart and unregistered in onStop, and the first load is made
 * from onResume.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvizo.groupbuyer.activities.adapter.PaymentShopListAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.CurrentLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentShopListFragment extends Fragment {
    private static final String DEBUG_TAG = "PaymentShopListFragment";
    private AppManager appManager;
    private UserConfig userConfig;
    private CurrentLocation currentLocation;
    /**
     * Search text used by pull-to-refresh and load-more, where empty means the unfiltered list;
     * setSearchKeyword only stores it and sends no request.
     */
    private String _keyword;
    /**
     * Page number of the request last sent, set in getPaymentShopList before the reply arrives;
     * updateData uses it to decide whether to start a fresh list and add the header.
     */
    private int _page = 1;
    /**
     * Insertion index for the next shop row, reset to 0 on page 1 and moved to 1 past the header
     * for non-search replies; with a header and three shops it ends at 4, so page 2 rows go in at
     * 4, 5 and on, after the existing rows.
     */
    private int _item = 0;
    private String _lang;
    private LinearLayout _loadingView;
    private RecyclerView _paymentShopListRecyclerView;
    private PaymentShopListAdapter _paymentShopListAdapter;
    private SwipeRefreshLayout _paymentShopListLayout;
    /**
     * True while a load-more request is pending. It is cleared when a non-empty list is shown or
     * a reply cannot be read, so one trip to the bottom sends one request.
     */
    private boolean _loadingMore = false;
    private RelativeLayout _noRecordView;
    private ImageView _bannerImg;
    private IntentFilter _messageFilter;
    private MessageReceiver _messageReceiver;
    /**
     * Rows handed to the adapter, where "type" is "1" for the header row and "2" for a shop row;
     * it stays null until updateData or pullToRefresh creates it.
     */
    private List<HashMap<String, String>> _shopList;
    /**
     * Set once member data has been broadcast; from then on every page-1 header reads the member
     * totals from AppManager.
     */
    private boolean _hasMemberData = false;
    /**
     * Taken from the reply's nextpage flag and false when the flag is absent; load-more fires only
     * while it is true.
     */
    private boolean _nextPage;
    /**
     * Lets only one request be outstanding. It is cleared when a request is sent and set again
     * by updateData, or in onStart because replies sent while stopped are not received.
     */
    private boolean apiCall = true;

    public PaymentShopListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(DEBUG_TAG, "onCreate");

        this.appManager = AppManager.getInstance(getActivity());
        this.userConfig = UserConfig.getInstance(getActivity());
        currentLocation = new CurrentLocation(getActivity());
        _messageReceiver = new MessageReceiver();
        // Both actions go to the same MessageReceiver, which dispatches on the action string.
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("update_payment_shop_list_fragment");
        _messageFilter.addAction("update_payment_shop_list_fragment_member_data");

        _keyword = "";
        // The language is read only here, so a change of app language reaches the requests only
        // when the fragment is created again.
        _lang = appManager.getAppLanauage().getLang();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_payment_shop_list,
                null);

        _paymentShopListLayout = (SwipeRefreshLayout) result.findViewById(R.id.payment_shop_list_layout);
        _paymentShopListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh();
            }
        });

        _loadingView = (LinearLayout) result.findViewById(R.id.payment_shop_list_progress_layout);

        _paymentShopListRecyclerView = (RecyclerView) result.findViewById(R.id.recycler_view);
        _paymentShopListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _paymentShopListRecyclerView.setNestedScrollingEnabled(true);
        _paymentShopListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load-more triggers when the last visible position equals the last index of
                // _shopList; with a header plus 20 shops, that is position 20.
                int lastVisibleItem =((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if(lastVisibleItem==(_shopList.size()-1)){
                    // end
                    Log.i(DEBUG_TAG, "load more here !!");

                    // _loadingMore stops the repeated scroll callbacks at the bottom from asking
                    // again, and getPaymentShopList still drops the call while apiCall is closed.
                    if (_nextPage && !_loadingMore) {
                        _loadingMore = true;
                        _loadingView.setVisibility(View.VISIBLE);

                        // update page and load more
                        getPaymentShopList(_keyword, _page + 1);
                    }
                }

            }

        });

        _noRecordView = (RelativeLayout) result.findViewById(R.id.no_record_view);
        _bannerImg = (ImageView) result.findViewById(R.id.banner_img);
        _bannerImg.setVisibility(View.GONE);

        return result;
    }

    public void getPaymentShopList(String keyword, int page) {
        Log.i(DEBUG_TAG, "getPaymentShopList");
        // The coordinates are sent as 0.0 when the location setting is off or no fix is available.
        double latitude = 0.0;
        double longitude = 0.0;

        if (apiCall) {
            // updateData reopens this gate, and so does onStart. Until then, every later call
            // here is ignored.
            apiCall = false;

            // The preference defaults to true, so location is used unless the setting has been
            // turned off.
            boolean toggle = appManager.getBooleanPreferenceForKey("APP_SETTING_GET_SHOP_LOCATION", true);
            Log.i(DEBUG_TAG, "toggle: " + toggle);
            if (toggle) {
                Location location = currentLocation.getLocation();
                if (location != null) {
                    Log.i(DEBUG_TAG, "location != null");
                    Log.i(DEBUG_TAG, "location getLatitude: " + location.getLatitude());
                    Log.i(DEBUG_TAG, "location getLongitude: " + location.getLongitude());
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }
                else {
                    Log.i(DEBUG_TAG, "location == null");
                }
            }

            // has member login
            if (appManager.checkMemberLogin()) {
                // While logged in, every list request also asks for the member profile under the
                // stored member id.
                getMemberData();
            }

            // The page is committed before the reply arrives, so updateData and the load-more
            // check already see the new number; the catch block in updateData steps it back on a
            // bad reply.
            _page = page;
            // keyword is empty
            if (keyword.equals("")) {
                // An empty keyword asks for the plain list and any other keyword runs a shop
                // search; both send the same location, language and page.
                appManager.getPaymentShopList(latitude, longitude, _lang, _page);
            }
            else {
                appManager.searchShop(keyword, latitude, longitude, _lang, _page);
            }
        }
    }

    public void getMemberData() {
        // An absent member id comes back as the empty-string default and is still passed on.
        String mem_id = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        appManager.getMemberProfile(mem_id);
    }

    public void setSearchKeyword(String keyword) {
        _keyword = keyword;
    }

    @Override
    public void onResume() {
        Log.i(DEBUG_TAG, "onResume");
        super.onResume();

        // Always asks for page 1 of the unfiltered list, not _keyword; the first load happens here,
        // after onStart has registered the receiver. While a request is outstanding, the gate
        // drops this call.
        getPaymentShopList("", 1);
    }

    @Override
    public void onPause() {
        Log.i(DEBUG_TAG, "onPause");
        super.onPause();
    }

    public void updateData() {
        // The gate reopens first, even when the reply is null or fails to parse, so a later
        // refresh or scroll can send again.
        apiCall = true;
        // The reply is read from AppManager's cache, not from the broadcast intent.
        String result = appManager.getPaymentShopListData();

        // Page 1 starts a new list, so a refresh or a rebuild from updateMemberData replaces the
        // rows instead of adding to them.
        if (_page == 1) {
            _item = 0;
            _shopList = new ArrayList<>();
        }

        // A null reply changes no views.
        if (result != null) {
            Log.i(DEBUG_TAG, "result: " + result);

            try {
                JSONObject obj = new JSONObject(result);
                // A "from" value of "shopSearch", compared ignoring case, marks a search reply: it
                // gets no header row and its rows start at index 0.
                String from = obj.getString("from");

                // page 1 only
                if (_page == 1 && !from.equalsIgnoreCase("shopSearch")) {
                    // The header row always carries hasbanner and hasmember as "1" or "0", with
                    // banner or member fields added only when the flag is "1".
                    HashMap<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("type", "1");

                    if (obj.has("banner")) {
                        // The banner is read as a string and parsed again, so it is accepted
                        // either as a nested object or as JSON text.
                        JSONObject banner_obj = new JSONObject(obj.getString("banner"));
                        String link = banner_obj.getString("link");
                        String bannerPath = banner_obj.getString("image");
                        String type = banner_obj.getString("type");

                        headerMap.put("hasbanner", "1");
                        headerMap.put("banner", bannerPath);
                        headerMap.put("link", link);
                        headerMap.put("browse_type", type);
                    }
                    else {
                        headerMap.put("hasbanner", "0");
                    }

                    if (_hasMemberData) {
                        String data = appManager.getPaymentShopListMemberData();
                        // The member data is cached JSON as well; a missing key throws into the
                        // catch, and the whole page is then left unshown.
                        JSONObject memberData = new JSONObject(data);
                        String groupdollar = memberData.getString("total_groupdollar");
                        String friends = memberData.getString("total_friends");
                        headerMap.put("hasmember", "1");
                        headerMap.put("groupdollar", groupdollar);
                        headerMap.put("friends", friends);
                    }
                    else {
                        headerMap.put("hasmember", "0");
                    }

                    _shopList.add(0, headerMap);
                }

                // The shop data is a string too: an empty string means no shops, and anything else
                // is parsed as a JSON array below.
                String data = obj.getString("data");

                if (obj.has("nextpage")) {
                    _nextPage = obj.getBoolean("nextpage");
                }
                else {
                    _nextPage = false;
                }

                // For a page-1 list reply the header row is already in the list, so the UI
                // runnable that follows finds one row and shows the list again with only the
                // header; the no-record view stays only when nothing was added.
                if (data.equals("")) {
                    // show no record view
                    // hide list view

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            _paymentShopListRecyclerView.setVisibility(View.GONE);
                            _noRecordView.setVisibility(View.VISIBLE);
                            _paymentShopListLayout.setRefreshing(false);
                        }
                    });
                }
                else {
                    JSONArray jsonArray = new JSONArray(data);
                    Log.i(DEBUG_TAG, "jsonArray: " + jsonArray.length());

                    for (int index = 0; index < jsonArray.length(); index ++) {
                        JSONObject shopData = jsonArray.getJSONObject(index);
                        String shop_id = shopData.getString("shop_id");
                        String company_id = shopData.getString("company_id");
                        String shop_information_name = shopData.getString("shop_information_name");
                        String shop_information_address = shopData.getString("shop_information_address");
                        String shop_map = shopData.getString("shop_map");
                        String distance = shopData.getString("distance");
                        String shop_tel = shopData.getString("shop_tel");
                        String shop_profile_pic = shopData.getString("shop_profile_pic");


                        HashMap<String, String> shopDataMap = new HashMap<String, String>();
                        shopDataMap.put("type", "2");
                        shopDataMap.put("shop_id", shop_id);
                        shopDataMap.put("company_id", company_id);
                        shopDataMap.put("shop_information_name", shop_information_name);
                        shopDataMap.put("shop_information_address", shop_information_address);
                        shopDataMap.put("shop_map", shop_map);
                        shopDataMap.put("distance", distance);
                        shopDataMap.put("shop_tel", shop_tel);
                        shopDataMap.put("shop_profile_pic", shop_profile_pic);

                        // Moving past index 0 only when _item is still 0 keeps the header first;
                        // for later pages _item is already past it.
                        if (!from.equalsIgnoreCase("shopSearch")) {
                            if (_item == 0) {
                                _item = 1;
                            }
                        }
                        // Inserting at _item and then incrementing appends the shops in reply
                        // order after any rows already there.
                        _shopList.add(_item, shopDataMap);
                        _item ++;
                    }
                }

                // This runs for every parsed reply, the empty-data case included, after the branch
                // above.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Log.i(DEBUG_TAG, "shop list size: " + _shopList.size());

                        if (_shopList.size() == 0) {
                            // show no record view
                            // hide list view
                            _paymentShopListRecyclerView.setVisibility(View.GONE);
                            _noRecordView.setVisibility(View.VISIBLE);
                        }
                        else {
                            // hide no record view
                            // show list view
                            _paymentShopListRecyclerView.setVisibility(View.VISIBLE);
                            _noRecordView.setVisibility(View.GONE);

                            // The adapter is created once; after that it gets the current list
                            // reference and a full notifyDataSetChanged, because page 1 replaces
                            // _shopList with a new object.
                            if (_paymentShopListAdapter == null) {
                                _paymentShopListAdapter = new PaymentShopListAdapter(getActivity(), _shopList, getFragmentManager());
                                _paymentShopListRecyclerView.setAdapter(_paymentShopListAdapter);
                            }
                            else {
                                _paymentShopListRecyclerView.setAdapter(_paymentShopListAdapter);
                                _paymentShopListAdapter.updateShopList(_shopList);
                                _paymentShopListAdapter.notifyDataSetChanged();
                            }

                            _loadingMore = false;
                            _loadingView.setVisibility(View.GONE);
                            _paymentShopListLayout.setRefreshing(false);
                        }
                    }
                });


            } catch (JSONException e) {
                // Malformed JSON is logged, and the loading indicators and _loadingMore are reset.
                Log.e(DEBUG_TAG, "ERROR", e);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // A failed next page is asked for again on the next scroll to the end.
                        if (_page > 1) {
                            // _page was advanced when the request went out, so stepping back
                            // returns it to the last page shown; page 1 is never lowered.
                            _page = _page - 1;
                        }
                        _loadingMore = false;
                        _loadingView.setVisibility(View.GONE);
                        _paymentShopListLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    /**
     * Member data arrived, so while on page 1 the last cached list is rebuilt and the header now
     * carries the member totals.
     */
    public void updateMemberData() {
        _hasMemberData = true;
        if (_page == 1) {
            updateData();
        }

        appManager.getPaymentShopListMemberData();
    }

    public void pullToRefresh() {
        // updateData starts a new list for page 1 anyway. When a request can be sent, this also
        // empties the rows right away.
        if (apiCall) {
            _shopList = new ArrayList<>();
        }
        getPaymentShopList(_keyword, 1);
    }

    @Override
    public void onStart() {
        // Registering here rather than in onCreate limits broadcast delivery to the started state,
        // and onStop undoes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
        apiCall = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        super.onStop();
    }

    /**
     * Both checks run for every intent, comparing the action ignoring case against the two actions
     * the filter admits.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(DEBUG_TAG, "message receiver on receive");

            if (action.equalsIgnoreCase("update_payment_shop_list_fragment")) {
                updateData();
            }

            if (action.equalsIgnoreCase("update_payment_shop_list_fragment_member_data")) {
                updateMemberData();
            }
        }
    }
}
