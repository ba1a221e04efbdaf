/*
 * Runs the app's top header bar: it inflates a layout holding a left button, a location toggle, a
 * right button, a title and a search field. Button clicks go back to the host activity, which must
 * implement OnButtonClickListener (checked in onAttach). Host code sets the title, icons,
 * visibility and search mode through the public setters. Submitting the search field calls
 * handleSearch, which sends the keyword by _currentSearchMode to the merchant tab, to
 * ContentActivity's deal list or to PaymentShopSearchActivity. Setters that touch views need
 * onCreateView to have run first, because the view fields are null until then.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click, touch, text and editor listener; onCreateView registers this one
 * instance on the buttons and the search field.
 */
public class HeaderFragment extends Fragment
                            implements View.OnClickListener,
                                       View.OnTouchListener,
                                       TextWatcher,
                                       TextView.OnEditorActionListener
{
    private static final String DEBUG_TAG = "HeaderFragment";

    /**
     * Receives the R.id of the pressed header button. For the location button it is only called
     * when onClick's selection rule lets the tap through.
     */
    public interface OnButtonClickListener {
        public void onHeaderButtonClick(int buttonId);
    }

    /**
     * Sets both the search hint (setSearchMode) and where a submitted keyword goes (handleSearch);
     * onCreate makes DEAL the default.
     */
    public enum SearchMode {
        DEAL,
        MERCHANT,
        SHOP
    }

    /**
     * Names header icons. Only setButtonRightIcon maps PAYMENT_METHOD; passed to setButtonLeftIcon
     * it leaves drawableId at 0 and does not change _currentLeftIcon.
     */
    public enum Tag {
        HOME,
        BACK,
        LOCATION,
        PAYMENT,
        REFRESH,
        PAYMENT_METHOD
    }

    /**
     * Stored in onAttach and cast to ContentActivity when a DEAL search is handled.
     */
    private Activity _activity;
    private OnButtonClickListener _listener = null;
    private TextView _titleTextView;
    private ImageButton _moreButton;
    private ImageButton _paymentButton;
    private ImageButton _nearbyButton;
    private EditText _searchText;
    private FrameLayout _searchLayout;
    private RelativeLayout _searchBackgroundLayout;
    /**
     * Defaults to false, so the location button can be selected but not deselected by tapping
     * until a caller enables deselecting.
     */
    private boolean _locationCanDeselect;
    private SearchMode _currentSearchMode;
    /**
     * Text label of the left icon, null until setButtonLeftIcon runs with a mapped tag; read back
     * through getCurrentLeftIcon.
     */
    private String _currentLeftIcon;
    private UserConfig userConfig;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");
        _activity = activity;
        
        // Checking here makes a host that lacks the interface fail when the fragment attaches
        // rather than on the first button click.
        if (!(activity instanceof OnButtonClickListener)) {
            throw new ClassCastException(activity.toString() +
                    " must implemenet OnButtonClickListener");
        }
        _listener = (OnButtonClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        // setSearchMode reads hint text from this config, so setSearchMode must not run before
        // onCreate.
        userConfig = UserConfig.getInstance(getActivity());
        _currentSearchMode = SearchMode.DEAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        
        _searchLayout = (FrameLayout) view.findViewById(R.id.side_menu_search_layout);
        _searchBackgroundLayout = (RelativeLayout) view.findViewById(R.id.side_menu_background);
        
        _moreButton = (ImageButton)view.findViewById(R.id.header_button_more);
        _moreButton.setOnClickListener(this);
        _nearbyButton = (ImageButton)view.findViewById(R.id.header_button_location);
        _nearbyButton.setOnClickListener(this);
        _paymentButton = (ImageButton)view.findViewById(R.id.header_button_payment);
        _paymentButton.setOnClickListener(this);
        
        _titleTextView = (TextView)view.findViewById(R.id.header_text_title);
        
        _searchText = (EditText)view.findViewById(R.id.side_menu_text_search);
        // The editor action submits a search, the touch listener handles the clear icon, and the
        // text watcher shows or hides that icon.
        _searchText.setOnEditorActionListener(this);
        _searchText.setOnTouchListener(this);
        _searchText.addTextChangedListener(this);
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(DEBUG_TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(DEBUG_TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    
    public void setlocationCanDeselect(boolean locationCanDeselect) {
        this._locationCanDeselect = locationCanDeselect;
    }
    
    public boolean islocationCanDeselect() {
        return _locationCanDeselect;
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_button_location:
                // With deselecting off, a tap on an unselected button selects it and notifies the
                // listener; a tap on a selected button does nothing and sends no callback. With
                // deselecting on, every tap flips the state and notifies.
                if (!_locationCanDeselect) {
                    // Location can only be selected here, never toggled off
                    boolean selected = _nearbyButton.isSelected();
                    if (!selected) {
                        _nearbyButton.setSelected(true);
                        _listener.onHeaderButtonClick(view.getId());
                    }
                } else {
                    boolean selected = _nearbyButton.isSelected();
                    _nearbyButton.setSelected(!selected);
                    _listener.onHeaderButtonClick(view.getId());
                }
                break;
            case R.id.header_button_more:
                _listener.onHeaderButtonClick(view.getId());
                break;
            case R.id.header_button_payment:
                _listener.onHeaderButtonClick(view.getId());
                break;
        }
    }
    
    /**
     * Posts to the UI thread so callers on any thread may set the title; if the fragment has no
     * activity the call does nothing. A null or empty title shows the search field in its place,
     * and any other title hides the search field.
     */
    public void setHeaderTitle(final String title) {
        final Activity activity = this.getActivity();
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (BZUtils.isNullOrEmptyString(title)) {
                        _titleTextView.setText("");
                        _titleTextView.setBackgroundResource(R.color.top_bar_search);
                        _searchLayout.setVisibility(View.VISIBLE);
                        _moreButton.setBackgroundResource(R.color.top_bar_bg);
                        _searchBackgroundLayout.setBackgroundResource(R.color.top_bar_search);
                    } else {
                        _titleTextView.setText(title);
                        _titleTextView.setBackgroundResource(R.color.top_bar_bg);
                        _searchLayout.setVisibility(View.INVISIBLE);
                        _moreButton.setBackgroundResource(R.color.top_bar_bg);
                        _searchBackgroundLayout.setBackgroundResource(R.color.top_bar_bg);
                       
                    }
                }
            });
        }
    }

    public void setButtonLeftIcon(Tag icon) {
        // Stays 0 for a tag with no case, and setImageResource(0) then clears the button image.
        int drawableId = 0;
        switch (icon) {
            case HOME:
                drawableId = R.drawable.header_button_menu;
                _currentLeftIcon="MENU";
                break;
            case BACK:
                drawableId = R.drawable.header_button_back;
                _currentLeftIcon="BACK";
                break;
            case LOCATION:
                drawableId = R.drawable.header_toggle_location;
                _currentLeftIcon="LOCATION";
                break;
            case PAYMENT:
                drawableId = R.drawable.header_button_qr;
                _currentLeftIcon="PAYMENT";
                break;
            case REFRESH:
                drawableId = R.drawable.common_ic_refresh;
                _currentLeftIcon="REFRESH";
                break;
        }
        _moreButton.setImageResource(drawableId);
    }
    
    public void setButtonRightIcon(Tag icon)  {
        // Same mapping as the left button plus PAYMENT_METHOD, but no label is recorded for the
        // right icon.
        int drawableId = 0;
        switch (icon) {
            case HOME:
                drawableId = R.drawable.header_button_menu;
                break;
            case BACK:
                drawableId = R.drawable.header_button_back;
                break;
            case LOCATION:
                drawableId = R.drawable.header_toggle_location;
                break;
            case PAYMENT:
                drawableId = R.drawable.header_button_qr;
                break;
            case REFRESH:
                drawableId = R.drawable.common_ic_refresh;
                break;
            case PAYMENT_METHOD:
                drawableId = R.drawable.add_payment;
                break;
        }
        _paymentButton.setImageResource(drawableId);
    }

    public String getCurrentLeftIcon() {
        return _currentLeftIcon;
    }
    
    /**
     * GONE removes a button from the layout, so the other views can take its space;
     * setSearchEnable uses INVISIBLE, which keeps the space.
     */
    public void setButtonsEnable(boolean leftEnable, boolean rightEnable) {
        final int leftVisibility = leftEnable ? View.VISIBLE : View.GONE;
        final int rightVisibility = rightEnable ? View.VISIBLE : View.GONE;
        _moreButton.setVisibility(leftVisibility);
        _paymentButton.setVisibility(rightVisibility);
    }
    
    /**
     * Hiding with INVISIBLE keeps the header layout fixed. The backgrounds change to the same
     * colours setHeaderTitle uses for the empty-title and titled states.
     */
    public void setSearchEnable(boolean enable) {
        _searchText.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        _searchLayout.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (enable) {
            _moreButton.setBackgroundResource(R.color.top_bar_bg);
            _searchBackgroundLayout.setBackgroundResource(R.color.top_bar_search);
            _titleTextView.setBackgroundResource(R.color.top_bar_search);
        } else {
            _moreButton.setBackgroundResource(R.color.top_bar_bg);
            _searchBackgroundLayout.setBackgroundResource(R.color.top_bar_bg);
            _titleTextView.setBackgroundResource(R.color.top_bar_bg);
        }
    }
    
    /**
     * Sets the toggle state directly, without the onClick rules and without notifying the
     * listener.
     */
    public void setLocationButtonSelected(boolean selected) {
        _nearbyButton.setSelected(selected);
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Acts only when the finger lifts. Index 2 of the compound drawables is the right-hand one
        // (order: left, top, right, bottom).
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Clear the text when the touch ends on the right-hand clear icon
            Drawable cancel = _searchText.getCompoundDrawables()[2];
            
            // Hit zone for the clear icon: with a width of 600, right padding of 20 and a 48-wide
            // icon, a touch at x > 532 clears the text.
            if (cancel != null && event.getX() > _searchText.getWidth() - _searchText.getPaddingRight() - cancel.getIntrinsicWidth()) {
                _searchText.setText("");
            }
        }
        // Returns false so the EditText still handles the touch itself for focus and cursor
        // placement.
        return false;
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear icon appears only while there is text. Clearing through onTouch or
        // setHeaderSearchText also runs this, so the icon goes away after the field is emptied.
        String text = _searchText.getText().toString();
        _searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, text.length() > 0 ? R.drawable.side_menu_ic_clear_search : 0, 0);
    }
    
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        Log.d(DEBUG_TAG, "onEditorAction: actionId - " + actionId);
        // A hardware Enter sends a key-down and a key-up. Only the down, or an IME action with a
        // null event, runs a search; the up is consumed without searching, so one press searches
        // once.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Trimmed, so an input of "   " becomes "" and is handled as an empty search.
        String keyword = textView.getText().toString().trim();
        Log.d(DEBUG_TAG, "onEditorAction: " + keyword);
        Log.i(DEBUG_TAG, "_currentSearchMode: "+_currentSearchMode);
        if(keyword.isEmpty()) {
            handleSearch("");
        } else {
            handleSearch(keyword);
        }
       
        return true;
    }

    /**
     * In MERCHANT and DEAL modes an empty keyword shows the full list instead of searching. SHOP
     * mode passes even an empty keyword on as-is.
     */
    private void handleSearch(String keyword) {
        Log.d(DEBUG_TAG, "handleSearch: "+keyword);
        if (_currentSearchMode == SearchMode.MERCHANT) {
            // The fragment in the content container is cast to MerchantTabFragment, so merchant
            // searches need that tab to be showing, or the cast throws.
            Fragment topMostFragment = getTopMostFragmet();
            MerchantTabFragment merchantTabFragment = (MerchantTabFragment)topMostFragment;
            if(keyword.equals("")) {
                merchantTabFragment.showMerchantList(MerchantsFragment.Mode.ALL_MERCHANTS,null);
            }else {
                merchantTabFragment.searchMerchant(keyword);
            }
            
        } else if (_currentSearchMode == SearchMode.DEAL){
            if(keyword.equals("")) {
                ((ContentActivity)_activity).showViewPagerDeal();
            }else {
                // The deal list receives the KEYWORD mode and the keyword under these string keys.
                Bundle b = new Bundle();
                b.putSerializable("intentDealListMode", DealsFragment.Mode.KEYWORD);
                b.putString("intentDealKeyword", keyword);
                ((ContentActivity)_activity).showDeals(b);
            }
        } else if (_currentSearchMode == SearchMode.SHOP){
            // Inside the shop search screen, the keyword is passed to the current activity as a
            // one-element list under "keyword". Elsewhere the screen is started, and CLEAR_TOP
            // brings an existing instance forward and removes the activities above it.
            if (getActivity() instanceof PaymentShopSearchActivity) {
                List<String> list = new ArrayList<String>();
                list.add(keyword);
                ((PaymentShopSearchActivity) getActivity()).selectSelection("keyword", list);
            } else {
                Intent i = new Intent(getActivity(), PaymentShopSearchActivity.class);
                i.putExtra("keyword", keyword);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            
        }
    }
    
    private void showDeals(Bundle bundle) {
        // Sends the bundle to ContentActivity.showDeals through the same _activity cast as the
        // DEAL branch of handleSearch.
        Log.i(DEBUG_TAG, "showDeals");
        ((ContentActivity)_activity).showDeals(bundle);
    }
    
    public SearchMode getSearchMode() {
        return _currentSearchMode;
    }
    
    public void setSearchMode(SearchMode mode) {
        // Reads the language on every call: "zh" selects the _ZH placeholder key, and any other
        // language selects the _EN key.
        String lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
        _currentSearchMode = mode;
        // MERCHANT and SHOP use the merchant hint resource; DEAL, and the final else (reached when
        // mode is null), use the general search hint. In each branch the key and hint resources go
        // to userConfig, and the result, cast to String, becomes the hint.
        if (_currentSearchMode == SearchMode.MERCHANT) {
            if (lang.equals("zh")) {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                        getResources().getString(R.string.INITIAL_MALL_STAMP_PLACEHOLDER_ZH), 
                        getResources().getString(R.string.SIDE_MENU_HINT_SEARCH_MERCHANT), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            } else {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                    getResources().getString(R.string.INITIAL_MALL_STAMP_PLACEHOLDER_EN), 
                    getResources().getString(R.string.SIDE_MENU_HINT_SEARCH_MERCHANT), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            }
            
        } else if (_currentSearchMode == SearchMode.DEAL) {
            if (lang.equals("zh")) {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                        getResources().getString(R.string.INITIAL_MALL_SEARCH_PLACEHOLDER_ZH), 
                        getResources().getString(R.string.SIDE_MENU_HINT_SEARCH), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            } else {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                    getResources().getString(R.string.INITIAL_MALL_SEARCH_PLACEHOLDER_EN), 
                    getResources().getString(R.string.SIDE_MENU_HINT_SEARCH), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            }
        } else if (_currentSearchMode == SearchMode.SHOP) {
            if (lang.equals("zh")) {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                        getResources().getString(R.string.INITIAL_MALL_PAY_PLACEHOLDER_ZH), 
                        getResources().getString(R.string.SIDE_MENU_HINT_SEARCH_MERCHANT), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            } else {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                        getResources().getString(R.string.INITIAL_MALL_PAY_PLACEHOLDER_EN), 
                        getResources().getString(R.string.SIDE_MENU_HINT_SEARCH_MERCHANT), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            }
        } else {
            if (lang.equals("zh")) {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                        getResources().getString(R.string.INITIAL_MALL_SEARCH_PLACEHOLDER_ZH), 
                        getResources().getString(R.string.SIDE_MENU_HINT_SEARCH), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            } else {
                _searchText.setHint((String) userConfig.getAppDataByKey(
                        getResources().getString(R.string.INITIAL_MALL_SEARCH_PLACEHOLDER_EN), 
                        getResources().getString(R.string.SIDE_MENU_HINT_SEARCH), UserConfig.SHARE_PREFERENCES_MODE_STRING));
            }
        }
    }
    
    /**
     * Returns whatever fragment is currently in content_main_fragment_container; handleSearch uses
     * it as the target of a merchant search.
     */
    private Fragment getTopMostFragmet() {
        FragmentManager fm = this.getFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content_main_fragment_container);
        Log.i(DEBUG_TAG, "fragment tag: "+f.getTag());
        return f;
    }
    
    /**
     * Setting the text runs onTextChanged, so the clear icon matches the new text.
     */
    public void setHeaderSearchText(String keyword) {
        _searchText.setText(keyword); 
    }
}
