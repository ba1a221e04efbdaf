/*
 * Shows a paged list of shops from a shop search, filtered by keyword, district and category, with
 * a selection panel for picking districts and categories. Filter choices are kept as string lists
 * in tmpSelection. getShopSearchList turns them into _keyword, _district and _cat, refreshes the
 * two filter labels and calls appManager.searchShopV2 with the current _page and location. The
 * reply arrives in onServerResponse, which parses the JSON shop rows, starts a new list for page 1
 * or appends to the old rows, and updates the RecyclerView on the UI thread. onServerError rolls
 * the paging state back. Scrolling to the last row, pull-to-refresh and the panel's confirm and
 * cancel buttons can each start a new request.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.adapter.PaymentShopListAdapter;
import com.lanvizo.groupbuyer.activities.adapter.SearchSelectionAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.CurrentLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentShopSearchActivity extends Activity implements HeaderFragment.OnButtonClickListener, OnServerResponseListener {
    public static final String DEBUG_TAG = PaymentShopSearchActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate. KEY_CATEGORY must hold an int, and KEY_DISTRICT may hold
     * several ids joined by commas.
     */
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_DISTRICT = "district";
    public static final String KEY_CATEGORY = "cat";

    public static final int cat_restaurant = 1;
    public static final int cat_beauty = 2;
    public static final int cat_service = 3;
    public static final int cat_entertainment = 4;
    public static final int cat_hitech = 5;
    public static final int cat_fashion = 6;
    public static final int cat_food = 7;
    public static final int cat_shopping = 8;

    /**
     * Panel types passed to showSelection and to SearchSelectionAdapter. SELECTION_AREA is used
     * only for the sub-list adapter built in createSubSelection.
     */
    public static final int SELECTION_DISTRICT = 1;
    public static final int SELECTION_CATEGORY = 2;
    public static final int SELECTION_AREA = 3;

    /**
     * Value of current_selection before any panel has been opened, and again after confirm or
     * cancel.
     */
    private static final int NO_SELECTION = 0;

    private ProgressDialog _progressDialog;

    private LinearLayout _loadingView;
    /**
     * Set when a next page is requested. It is cleared when a response leaves the list non-empty
     * or a request fails, and it blocks duplicate page requests while scrolling.
     */
    private boolean _loadingMore = false;

    private UserConfig userConfig;
    private AppManager appManager;
    private CurrentLocation currentLocation;

    private SwipeRefreshLayout _shopSearchListLayout;
    private RecyclerView _shopSearchListRecyclerView;
    private PaymentShopListAdapter _shopSearchListAdapter;
    private RelativeLayout _noRecordView;
    private LinearLayout _searchResult;

    private LinearLayout _districtLayout;
    private LinearLayout _categoryLayout;
    private ImageView _districtIcon;
    private TextView _districtText;
    private ImageView _categoryIcon;
    private TextView _categoryText;

    private LinearLayout _selectionBackground;
    private LinearLayout _selectionLayout;

    private HeaderFragment _headerFragment;

    /**
     * Measured once in onCreate and used to size the selection panel and its two lists.
     */
    private int _screenWidth;
    private int _screenHeight;

    /**
     * Copied from the server's "nextpage" flag, or false when the reply lacks it. Scroll loading
     * starts only while it is true.
     */
    private boolean _nextPage;
    private String _lang;

    /**
     * One-based page number sent with each search. A new keyword, a refresh, confirm and cancel
     * reset it to 1, and each scroll load raises it by one.
     */
    private int _page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws; the two lines
        // are in that order for this reason.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_payment_shop_search);

        appManager = AppManager.getInstance(this);
        userConfig = UserConfig.getInstance(this);
        currentLocation = new CurrentLocation(this);

        // Language code sent with every search request.
        _lang = appManager.getAppLanauage().getLang();

        Bundle activityBundle = getIntent().getExtras();

        if (activityBundle != null) {
            if (activityBundle.containsKey(KEY_KEYWORD)) {
                _keyword = (String) activityBundle.get(KEY_KEYWORD);
            } else {
                _keyword = "";
            }

            if (activityBundle.containsKey(KEY_DISTRICT)) {
                _district = (String) activityBundle.get(KEY_DISTRICT);
            } else {
                _district = "";
            }

            if (activityBundle.containsKey(KEY_CATEGORY)) {
                // The cast unboxes the extra, so it must have been stored as an Integer.
                _cat = (int)activityBundle.get(KEY_CATEGORY);
            } else {
                _cat = 0;
            }

            Log.i(DEBUG_TAG, "_keyword: "+_keyword);
            Log.i(DEBUG_TAG, "_district: "+_district);
            Log.i(DEBUG_TAG, "_cat: "+_cat);
        }

        _headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.content_fragment_header);
        // The header shows a back icon on its left button and a shop search field that starts with
        // the keyword from the intent.
        _headerFragment.setButtonsEnable(true, true);
        _headerFragment.setSearchEnable(true);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);
        _headerFragment.setHeaderSearchText(_keyword);
        _headerFragment.setSearchMode(HeaderFragment.SearchMode.SHOP);

        _districtLayout = (LinearLayout)findViewById(R.id.selection_district);
        _districtIcon = (ImageView)findViewById(R.id.district_icon);
        _districtText = (TextView)findViewById(R.id.district_text);

        _districtLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelection(SELECTION_DISTRICT);
            }
        });

        _categoryLayout = (LinearLayout)findViewById(R.id.selection_category);
        _categoryIcon = (ImageView)findViewById(R.id.category_icon);
        _categoryText = (TextView)findViewById(R.id.category_text);

        _categoryLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelection(SELECTION_CATEGORY);
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        _screenWidth = size.x;
        _screenHeight = size.y;

        Log.i(DEBUG_TAG, "width: " + _screenWidth);
        Log.i(DEBUG_TAG, "height: " + _screenHeight);

        _searchResult = (LinearLayout)findViewById(R.id.search_result);

        _selectionBackground = (LinearLayout)findViewById(R.id.selection_bg);
        _selectionLayout = (LinearLayout)findViewById(R.id.selection);
        // The panel gets the full screen width and half the height, e.g. a 1080x1920 display gives
        // 1080x960.
        ViewGroup.LayoutParams params = _selectionLayout.getLayoutParams();
        params.width = _screenWidth;
        params.height = _screenHeight/2;

        _shopSearchListLayout = (SwipeRefreshLayout)findViewById(R.id.payment_shop_search_list_layout);
        _shopSearchListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh();
            }
        });

        _loadingView = (LinearLayout)findViewById(R.id.payment_shop_search_list_progress_layout);

        _shopSearchListRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        _shopSearchListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        _shopSearchListRecyclerView.setNestedScrollingEnabled(true);
        _shopSearchListRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // When the last visible row is the last loaded row, and another page exists with
                // no page load in flight, the next page is requested. For example, with 20 rows
                // loaded, reaching position 19 raises _page from 1 to 2.
                int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                if (lastVisibleItem == shopSearchList.size() - 1) {

                    Log.i(DEBUG_TAG, "load more here !!");

                    if (_nextPage && !_loadingMore) {
                        _loadingMore = true;
                        _loadingView.setVisibility(View.VISIBLE);

                        _page = _page + 1;
                        getShopSearchList();
                    }
                }
            }
        });

        _noRecordView = (RelativeLayout)findViewById(R.id.no_record_view);



        // tmpSelection is seeded from the intent extras, so the first request already uses those
        // filters.
        tmpSelection = new HashMap<String, Object>();

        List<String> keywordList = new ArrayList<String>();

        if (!_keyword.equals("")) {
            keywordList.add(_keyword);
        }

        tmpSelection.put("keyword", keywordList);

        List<String> districtList = new ArrayList<String>();

        if (!_district.equals("")) {
            // A comma-separated district extra becomes one list entry per id, e.g. "a,b" gives
            // ["a","b"].
            String[] tmpDistrictArr = _district.split(",");

            for (int i=0; i<tmpDistrictArr.length; i++) {
                districtList.add(tmpDistrictArr[i]);
            }
        }

        tmpSelection.put("district", districtList);

        List<String> categoryList = new ArrayList<String>();

        // Category 0 means no category, so it gives an empty list rather than the entry "0".
        if (_cat != 0) {
            categoryList.add(""+_cat);
        }

        tmpSelection.put("cat", categoryList);

        districtMap = new HashMap<String, String>();

        shopSearchList = new ArrayList<HashMap<String, String>>();

        // First request, with _page still at 1.
        getShopSearchList();
    }


    /**
     * Reads the filters back out of tmpSelection on every request, so changes held only in
     * tmpSelection take effect here. Only the first keyword and first category entries are used,
     * while all district entries are joined.
     */
    private void getShopSearchList() {
        if (tmpSelection.containsKey("keyword")) {
            List<String> selectedKeywordList = (List<String>)tmpSelection.get("keyword");
            if (selectedKeywordList.size() > 0) {
                _keyword = selectedKeywordList.get(0);
            } else {
                _keyword = "";
            }
        }

        if (tmpSelection.containsKey("district")) {
            List<String> selectedDistrictList = (List<String>)tmpSelection.get("district");

            // The district ids are joined with commas, e.g. ["a","b"] gives "a,b", and an empty
            // list gives "".
            _district = "";

            if (selectedDistrictList.size() > 0) {
                for (int i=0;i<selectedDistrictList.size();i++) {
                    if (_district.equals("")) {
                        _district = selectedDistrictList.get(i);
                    } else {
                        _district = _district + "," + selectedDistrictList.get(i);
                    }
                }
            } else {
                _district = "";
            }

            updateDistrict(selectedDistrictList);
        }

        if (tmpSelection.containsKey("cat")) {
            List<String> selectedCategoryList = (List<String>)tmpSelection.get("cat");

            if (selectedCategoryList.size() > 0) {
                // The category is stored as a string, so it is parsed back. An entry that is not a
                // number makes Integer.parseInt throw NumberFormatException.
                _cat = Integer.parseInt(selectedCategoryList.get(0));
            } else {
                _cat = 0;
            }
        }

        updateCategory(_cat);

        // The location preference defaults to true. When it is off, or no fix is available, the
        // last stored coordinates are sent, which start at 0.0.
        boolean toggle = appManager.getBooleanPreferenceForKey("APP_SETTING_GET_SHOP_LOCATION", true);

        Log.i(DEBUG_TAG, "toggle: "+toggle);

        if (toggle) {
            Location location = currentLocation.getLocation();

            if (location != null) {
                Log.i(DEBUG_TAG, "location != null");

                Log.i(DEBUG_TAG, "location getLatitude: "+location.getLatitude());
                Log.i(DEBUG_TAG, "location getLongitude: "+location.getLongitude());

                _lagitude = location.getLatitude();
                _longitude = location.getLongitude();
            } else {
                Log.i(DEBUG_TAG, "location == null");
            }
        }

        Log.i(DEBUG_TAG, "keyword: "+_keyword);
        Log.i(DEBUG_TAG, "district: "+_district);
        Log.i(DEBUG_TAG, "category: "+_cat);

        // ProgressDialog.show is static. The dialog it returns is kept so that both server
        // callbacks can dismiss it.
        _progressDialog = _progressDialog.show(this, "", getString(R.string.loading_data_from_server), true);

        // The listener is registered before each request, so the reply goes to onServerResponse or
        // onServerError of this activity.
        appManager.setOnServerResponseListener(this);
        // The category goes out as a string, "0" when none is chosen.
        appManager.searchShopV2(_keyword, _district, ""+_cat, _lagitude, _longitude, _lang, _page);
    }

    /**
     * A keyword change restarts the search at page 1 at once. District and category choices are
     * only stored until the panel's confirm button runs the search. Any other type is ignored.
     */
    public void selectSelection(String type, List<String> value) {
        switch (type){
            case "keyword":
                tmpSelection.put(type, value);
                _page = 1;
                getShopSearchList();
                break;
            case "district":
                tmpSelection.put(type, value);
                break;
            case "cat":
                tmpSelection.put(type, value);
                break;
        }
    }

    private int _cat;
    private HashMap<String, Object> data = new HashMap<String, Object>();
    /**
     * Pending filter choices, keyed "keyword", "district" and "cat". Each value is a List<String>,
     * and getShopSearchList reads this map on every request.
     */
    private HashMap<String, Object> tmpSelection;
    private String _keyword;
    private String _district;
    private HashMap<String, String> districtMap;

    /**
     * Panel type last opened by showSelection. It is compared on the next call to choose between
     * toggling the panel and switching it.
     */
    private int current_selection = NO_SELECTION;
    private SearchSelectionAdapter _searchSelectionAdapter;

    /**
     * Rebuilds the panel view on every call. Tapping the open panel's own tab again toggles the
     * panel against the result list, while a different tab always shows the panel. The adapter is
     * kept for the same type and made new for a different type.
     */
    private void showSelection(int selection_type) {

        // Drops the previous panel view before a new one is inflated and added.
        _selectionLayout.removeAllViews();

        if (current_selection == selection_type) {
            if (_selectionBackground.getVisibility() == View.VISIBLE) {
                _selectionBackground.setVisibility(View.GONE);
                _searchResult.setVisibility(View.VISIBLE);
            } else {
                _selectionBackground.setVisibility(View.VISIBLE);
                _searchResult.setVisibility(View.GONE);
            }
        } else {
            _selectionBackground.setVisibility(View.VISIBLE);
            _searchResult.setVisibility(View.GONE);
        }

        View view = View.inflate(this, R.layout.view_selection, null);

        RecyclerView selectionListView = (RecyclerView) view.findViewById(R.id.recycler_view);
        selectionListView.setLayoutManager(new LinearLayoutManager(this));
        selectionListView.setNestedScrollingEnabled(true);

        RecyclerView subSelectionListView = (RecyclerView) view.findViewById(R.id.sub_recycler_view);
        subSelectionListView.setLayoutManager(new LinearLayoutManager(this));
        subSelectionListView.setNestedScrollingEnabled(true);

        ViewGroup.LayoutParams params2 = subSelectionListView.getLayoutParams();
        // The sub list gets just over half the width, e.g. 1080 gives 560.
        params2.width = (_screenWidth/2)+20;
        params2.height = _screenHeight;

        Button btnCancel = (Button)view.findViewById(R.id.cancel_btn);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel empties every filter, including the header's search text, and searches
                // again from page 1.
                tmpSelection.clear();
                tmpSelection = new HashMap<String, Object>();

                List<String> keywordList = new ArrayList<String>();
                _headerFragment.setHeaderSearchText("");
                tmpSelection.put("keyword", keywordList);

                List<String> districtList = new ArrayList<String>();
                tmpSelection.put("district", districtList);

                List<String> categoryList = new ArrayList<String>();
                tmpSelection.put("cat", categoryList);

                _page = 1;
                _selectionBackground.setVisibility(View.GONE);
                current_selection = NO_SELECTION;

                getShopSearchList();

                _searchResult.setVisibility(View.VISIBLE);
            }
        });

        Button btnConfirm = (Button)view.findViewById(R.id.confirm_btn);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm keeps the current tmpSelection and searches again from page 1.
                _page = 1;
                _selectionBackground.setVisibility(View.GONE);
                current_selection = NO_SELECTION;

                getShopSearchList();

                _searchResult.setVisibility(View.VISIBLE);
            }
        });

        String type = "";

        // For a panel type other than district or category, type stays "" and the data from the
        // previous panel is reused.
        switch (selection_type) {
            case SELECTION_DISTRICT:
                type = KEY_DISTRICT;
                data = appManager.getRegionData();
                break;
            case SELECTION_CATEGORY:
                type = KEY_CATEGORY;
                data = appManager.getCategoryData();
                break;
        }

        _selectionLayout.addView(view);

        // The same panel is being shown again. The existing adapter is bound to the new list views
        // and given fresh data and the stored selection.
        if (current_selection == selection_type) {

            if (_searchSelectionAdapter == null) {
                _searchSelectionAdapter = new SearchSelectionAdapter(this, data, selection_type);
                _searchSelectionAdapter.setListView(selectionListView);
                _searchSelectionAdapter.setSubListView(subSelectionListView);
                _searchSelectionAdapter.setSelectList((List<String>)tmpSelection.get(type));
                selectionListView.setAdapter(_searchSelectionAdapter);
            } else {
                _searchSelectionAdapter.setListView(selectionListView);
                _searchSelectionAdapter.setSubListView(subSelectionListView);
                selectionListView.setAdapter(_searchSelectionAdapter);
                _searchSelectionAdapter.setSelection(data);
                _searchSelectionAdapter.setSelectList((List<String>)tmpSelection.get(type));
                _searchSelectionAdapter.notifyDataSetChanged();
            }
        } else {
            List<String> selectedList = (List<String>)tmpSelection.get(type);

            _searchSelectionAdapter = new SearchSelectionAdapter(this, data, selection_type);
            _searchSelectionAdapter.setListView(selectionListView);
            _searchSelectionAdapter.setSubListView(subSelectionListView);

            // When another panel was open before, the new adapter's selection is cleared before
            // the stored list for this type is applied.
            if (current_selection != NO_SELECTION) {
                _searchSelectionAdapter.clearSelectList();
            }

            _searchSelectionAdapter.setSelectList(selectedList);
            selectionListView.setAdapter(_searchSelectionAdapter);

            // With districts already chosen, the main list takes half the width to leave room for
            // the area sub list. With none chosen, it takes the full width.
            if (selection_type == SELECTION_DISTRICT) {
                if (selectedList.size() > 0) {
                    setSelectionListView(selectionListView, false);
                } else {
                    setSelectionListView(selectionListView, true);
                }
            }
        }

        current_selection = selection_type;
    }

    /**
     * Sizes the main list of the panel. The half-width case uses width/2 - 22, e.g. 1080 gives
     * 518, which sits beside the 560-pixel sub list.
     */
    public void setSelectionListView(RecyclerView listView, boolean fullWidth) {
        if (fullWidth) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = _screenWidth;
            params.height = _screenHeight;
        } else {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = (_screenWidth/2)-22;
            params.height = _screenHeight;
        }
    }

    /**
     * Shows the areas of one region in the sub list and marks the currently chosen districts. A
     * region with no areas hides the sub list.
     */
    public void createSubSelection(RecyclerView listView, RecyclerView subListView, String regionId) {
        Log.i(DEBUG_TAG, "createSubSelection regionId: "+regionId);

        HashMap<String, Object> subData = appManager.getAreaData(regionId);
        List<String> subList = appManager.getAreaList(regionId);

        if (subList.size() > 0) {
            subListView.setVisibility(View.VISIBLE);
            SearchSelectionAdapter subSelectionAdapter = new SearchSelectionAdapter(this, subData, SELECTION_AREA, regionId);
            subSelectionAdapter.setSelectList((List<String>)tmpSelection.get(KEY_DISTRICT));
            subListView.setAdapter(subSelectionAdapter);
        } else {
            subListView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the district label from the chosen ids, joined with commas in the order chosen. When
     * the result is empty, the default icon and label are shown instead.
     */
    private void updateDistrict(List<String> district) {
        String districtText = "";

        if (district.size() > 0) {
            // Area data is loaded only for the region of the first id, made from its first
            // character followed by eight zeros, e.g. "3xxxxxxxx" gives "300000000".
            String regionId = district.get(0).substring(0, 1)+"00000000";
            HashMap<String, Object> subData = appManager.getAreaData(regionId);
            HashMap<String, Object> regionData = appManager.getRegionData();

            for (int i = 0; i < district.size(); i++) {
                String districtId = district.get(i);

                // "000000000" wipes the names gathered so far. Names after it are still appended.
                if (districtId.equals("000000000")) {
                    districtText = "";
                } else {
                    JSONObject data = null;
                    String name = "";

                    try {
                        // Ids ending in 0 are looked up in the region map, and all other ids in
                        // the area map of the first id's region.
                        if (districtId.endsWith("0")) {
                            data = new JSONObject("" + regionData.get(districtId));
                        } else {
                            data = new JSONObject("" + subData.get(districtId));
                        }

                        // The "name" field is itself a JSON string, keyed by the app language's
                        // name. A missing entry turns into the text "null", which is not a JSON
                        // object, so it ends in the catch and adds an empty name.
                        JSONObject nameObj = new JSONObject(data.getString("name"));
                        name = nameObj.getString(appManager.getAppLanauage().getName());

                    } catch (JSONException e) {
                    }

                    if (districtText.equals("")) {
                        districtText = name;
                    } else {
                        districtText = districtText + "," + name;
                    }
                }
            }
        }

        if (districtText.equals("")) {
            _districtIcon.setVisibility(View.VISIBLE);
            _districtText.setText(getResources().getString(R.string.district));
        } else {
            _districtIcon.setVisibility(View.GONE);
            _districtText.setText(districtText);
        }
    }

    /**
     * Shows the category's localized name, or the default icon and label when cat is 0 or less. A
     * lookup that fails leaves the icon hidden and the label empty.
     */
    private void updateCategory(int cat) {
        HashMap categoryMap = appManager.getCategoryData();

        if (cat > 0) {
            _categoryIcon.setVisibility(View.GONE);
            JSONObject data = null;

            try {
                data = new JSONObject("" + categoryMap.get(""+cat));
                JSONObject nameObj = new JSONObject(data.getString("name"));
                _categoryText.setText(nameObj.getString(appManager.getAppLanauage().getName()));
            } catch(JSONException e) {
                _categoryText.setText("");
            }
        } else {
            _categoryIcon.setVisibility(View.VISIBLE);
            _categoryText.setText(getResources().getString(R.string.category));
        }
    }

    private List<HashMap<String, String>> shopSearchList;
    private int _item = 0;
    private double _lagitude = 0.0;
    private double _longitude = 0.0;

    /**
     * Restarts the search at page 1 with the current filters.
     */
    public void pullToRefresh() {
        Log.i(DEBUG_TAG, "pullToRefresh");

        _page = 1;
        getShopSearchList();
    }

    @Override
    public void onHeaderButtonClick(int id) {
        // Only the header_button_more id is handled, and it acts like back.
        switch (id) {
            case R.id.header_button_more:
                onBackPressed();

                break;
        }
    }

    /**
     * Parses one page of results. Page 1 starts a new list. Later pages copy the rows already
     * loaded into a new list and append to it.
     */
    @Override
    public void onServerResponse(byte[] responseData) {
        String jsonData = new String(responseData);

        Log.i(DEBUG_TAG, "jsonData: " + jsonData);

        // _item counts the rows added since the last page-1 reply, so each new row is inserted at
        // the end.
        if (_page == 1) {
            _item = 0;
            shopSearchList = new ArrayList<HashMap<String, String>>();
        } else {
            shopSearchList = new ArrayList<HashMap<String, String>>(shopSearchList);
        }

        // The filter fields are cleared here. The next getShopSearchList rebuilds them from
        // tmpSelection.
        _keyword = "";
        _district = "";
        _cat = 0;

        try {
            JSONObject obj = new JSONObject(jsonData);
            String from = obj.getString("from");
            Log.i(DEBUG_TAG, "from: " + from);

            String data = obj.getString("data");

            // A reply without "nextpage" stops further scroll loading.
            if (obj.has("nextpage")) {
                _nextPage = obj.getBoolean("nextpage");
            } else {
                _nextPage = false;
            }

            // An empty "data" shows the no-record view. On later pages the runnable below shows
            // the rows already loaded again, because the copied list is not empty.
            if (data.equals("")) {
                this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _shopSearchListRecyclerView.setVisibility(View.GONE);
                        _noRecordView.setVisibility(View.VISIBLE);
                        _shopSearchListLayout.setRefreshing(false);
                    }
                });
            } else {
                JSONArray jsonArray = new JSONArray(data);

                Log.i(DEBUG_TAG, "jsonArray: " + jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject shopData = jsonArray.getJSONObject(i);

                    String shop_id = shopData.getString("shop_id");
                    String company_id = shopData.getString("company_id");
                    String shop_information_name = shopData.getString("shop_information_name");
                    String shop_information_address = shopData.getString("shop_information_address");
                    String shop_map = shopData.getString("shop_map");
                    String distance = shopData.getString("distance");
                    String shop_tel = shopData.getString("shop_tel");
                    String shop_profile_pic = shopData.getString("shop_profile_pic");

                    HashMap<String, String> shopDataMap = new HashMap<String, String>();

                    // Each row is tagged with type "2" for PaymentShopListAdapter. A missing field
                    // throws JSONException and goes to the catch.
                    shopDataMap.put("type", "2");
                    shopDataMap.put("shop_id", shop_id);
                    shopDataMap.put("company_id", company_id);
                    shopDataMap.put("shop_information_name", shop_information_name);
                    shopDataMap.put("shop_information_address", shop_information_address);
                    shopDataMap.put("shop_map", shop_map);
                    shopDataMap.put("distance", distance);
                    shopDataMap.put("shop_tel", shop_tel);
                    shopDataMap.put("shop_profile_pic", shop_profile_pic);

                    shopSearchList.add(_item, shopDataMap);
                    _item++;
                }
            }

            // runOnUiThread applies the view changes on the UI thread, whichever thread delivers
            // the reply.
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (shopSearchList.size() == 0) {
                        _shopSearchListRecyclerView.setVisibility(View.GONE);
                        _noRecordView.setVisibility(View.VISIBLE);
                    } else {
                        _shopSearchListRecyclerView.setVisibility(View.VISIBLE);
                        _noRecordView.setVisibility(View.GONE);

                        // The adapter is made on the first non-empty reply. After that it gets the
                        // new list instance through updateShopList.
                        if (_shopSearchListAdapter == null) {
                            _shopSearchListAdapter = new PaymentShopListAdapter(
                                    PaymentShopSearchActivity.this,
                                    shopSearchList,
                                    PaymentShopSearchActivity.this.getFragmentManager()
                            );

                            _shopSearchListRecyclerView.setAdapter(_shopSearchListAdapter);
                        } else {
                            _shopSearchListAdapter.updateShopList(shopSearchList);
                            _shopSearchListAdapter.notifyDataSetChanged();
                        }

                        _loadingMore = false;
                        _loadingView.setVisibility(View.GONE);
                        _shopSearchListLayout.setRefreshing(false);
                    }
                }
            });

            _progressDialog.dismiss();

        } catch (JSONException e) {
            Log.e(DEBUG_TAG, "ERROR", e);
            _progressDialog.dismiss();
            resetLoadingState();
        }
    }

    /**
     * Clears the page-load flag, the footer spinner and the refresh indicator. A failed page 1
     * stays at page 1.
     */
    private void resetLoadingState() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed next page is asked for again on the next scroll to the end.
                if (_page > 1) {
                    _page = _page - 1;
                }
                _loadingMore = false;
                _loadingView.setVisibility(View.GONE);
                _shopSearchListLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Rolls back the paging state and shows an error dialog with the title "Error: " and an empty
     * message. Its continue button has no action of its own.
     */
    @Override
    public void onServerError() {
        _progressDialog.dismiss();
        resetLoadingState();

        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentShopSearchActivity.this);

                alert.setTitle("Error: ");
                alert.setMessage("");

                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                alert.show();
            }
        });
    }
}
