/*
 * Builds the app's side navigation menu as an expandable list and reports item taps to the host
 * activity. refreshMenu builds the menu groups on an AsyncTask, then either creates
 * SideMenuAdapter or replaces its groups, and expands every group. It runs from onCreateView and
 * whenever the local broadcast receiver sees a deal-category update, a successful login or logout,
 * or a language change. The host must implement OnSideMenuSelectListener, which onAttach checks;
 * onChildClick passes it the tapped item's MenuTag and user info. The receiver is registered in
 * onCreateView and unregistered in onDestroy, which also cancels any pending menu load.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.database.DealCategory;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.AppSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the listener interfaces, only the group and child click callbacks act. Group clicks are
 * consumed, and the touch, text and editor callbacks return false or do nothing.
 */
public class SideMenuFragment extends Fragment implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnTouchListener, TextWatcher, TextView.OnEditorActionListener {
    private static final String DEBUG_TAG = "SideMenuFragment";
    private OnSideMenuSelectListener _listener;
    private ExpandableListView _listView;
    private EditText _searchEditText;
    /**
     * Holds the menu build that is still running, or null when none is. refreshMenu cancels it
     * before starting another, and the task clears it itself in onPostExecute.
     */
    private AsyncTask<Void, Void, List<MenuGroup>> _loadingTask;
    private SideMenuAdapter _adapter;
    private MessageReceiver _messageReceiver;
    private IntentFilter _messageFilter;
    /**
     * Set to DEAL in onCreate and otherwise changed only through setSearchMode; nothing in this
     * class reads it except getSearchMode.
     */
    private SearchMode _currentSearchMode;

    private UserConfig userConfig;
    private String _memberName;
    private String _memberEmail;
    private TextView _side_menu_member_name;
    private TextView _side_menu_member_email;

    public enum SearchMode {
        DEAL,
        MERCHANT,
        SHOP,
    }

    /**
     * The value handed to the host on a tap, which tells it what was selected; DEAL_CATEGORY items
     * also carry their DealCategory as user info.
     */
    public enum MenuTag {
        SEARCH,
        LOGIN,
        REGISTER,
        MY_FRIEND,
        TRANSACTION_HISTORY,
        MY_WALLET,
        MY_COUPON,
        NEARBY_DEAL,
        DEAL_CATEGORY,
        CHANGE_PASSWORD,
        SETTINGS,
        PAYMENT_TUTORIAL,
        ABOUT,
        POLICY,
        LOGOUT,
        GIFTS,
        NEWS,
        INFORMATION,
        PROFILE,
        FRIEND_INVITE,
    }

    /**
     * Stored in a child row's view tag on first inflation so that recycled rows skip the
     * findViewById lookup.
     */
    private class ChildViewHolder {
        public TextView textView;
    }

    private class GroupViewHolder {
        public TextView textView;
    }

    /**
     * The title is resolved from a string resource when the group is constructed, so it is fixed
     * in the locale current at build time. This is why a language-change broadcast triggers a full
     * rebuild.
     */
    private class MenuGroup {
        private String _title;
        private List<MenuItem> _itemList;

        public MenuGroup(int _titleResId, List<MenuItem> _itemList) {
            this.setTitle(getResources().getString(_titleResId));
            this.setItemList(_itemList);
        }

        public String getTitle() {
            return _title;
        }

        public void setTitle(String _title) {
            this._title = _title;
        }

        public List<MenuItem> getItemList() {
            return _itemList;
        }

        public void setItemList(List<MenuItem> _itemList) {
            this._itemList = _itemList;
        }
    }

    /**
     * The resource-id constructor resolves the title immediately, like MenuGroup. The String
     * constructor takes text that is already resolved, such as a category name read from data.
     */
    private class MenuItem {
        private String _title;
        private int _iconResId;
        private MenuTag _tag;
        /**
         * Null unless setUserInfo is called; onChildClick forwards it to the listener as is, so
         * receivers must allow null.
         */
        private Object _userInfo;

        public MenuItem(int _titleResId, int _iconResId, MenuTag _tag) {
            this.setTitle(getResources().getString(_titleResId));
            this.setIconResId(_iconResId);
            this.setTag(_tag);
        }

        public MenuItem(String _title, int _iconResId, MenuTag _tag) {
            this.setTitle(_title);
            this.setIconResId(_iconResId);
            this.setTag(_tag);
        }

        public String getTitle() {
            return _title;
        }

        public void setTitle(String _title) {
            this._title = _title;
        }

        public int getIconResId() {
            return _iconResId;
        }

        public void setIconResId(int _iconResId) {
            this._iconResId = _iconResId;
        }

        public MenuTag getTag() {
            return _tag;
        }

        public void setTag(MenuTag _tag) {
            this._tag = _tag;
        }

        public Object getUserInfo() {
            return _userInfo;
        }

        public void setUserInfo(Object _userInfo) {
            this._userInfo = _userInfo;
        }
    }

    /**
     * Uses two group view types: position 0 is drawn as an empty FrameLayout with no header, and
     * every other position inflates a titled header row. Children all share one row layout.
     */
    private class SideMenuAdapter extends BaseExpandableListAdapter {
        private static final int GROUP_TYPE_EMPTY = 0;
        private static final int GROUP_TYPE_NORMAL = GROUP_TYPE_EMPTY + 1;
        private static final int CHILD_TYPE_NORMAL = 0;

        private List<MenuGroup> _list;

        public SideMenuAdapter(List<MenuGroup> list) {
            // Copies the caller's list, so the clear in updateGroupList never empties a list held
            // by the caller.
            _list = new ArrayList<MenuGroup>(list);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return CHILD_TYPE_NORMAL;
        }

        @Override
        public int getChildTypeCount() {
            return 1;
        }

        @Override
        public MenuItem getChild(int groupPosition, int childPosition) {
            MenuGroup group = getGroup(groupPosition);
            return group.getItemList().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child and group id is 0, which is acceptable only because hasStableIds returns
            // false.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_row_side_menu, parent, false);

                ChildViewHolder holder = new ChildViewHolder();
                holder.textView = (TextView)v.findViewById(R.id.list_row_catergory_menu_text);
                v.setTag(holder);
            }

            MenuItem item = getChild(groupPosition, childPosition);
            ChildViewHolder holder = (ChildViewHolder)v.getTag();
            holder.textView.setText(item.getTitle());
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);

            return v;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            MenuGroup group = getGroup(groupPosition);
            return group.getItemList().size();
        }

        @Override
        public int getGroupType(int groupPosition) {
            // constructMenu always puts the combined account and common group first, so that group
            // is drawn without a visible header.
            if (groupPosition == 0) {
                // Complex Group
                return GROUP_TYPE_EMPTY;
            }

            return GROUP_TYPE_NORMAL;
        }

        @Override
        public int getGroupTypeCount() {
            // Must match the distinct values getGroupType returns (0 and 1). The list then
            // recycles a FrameLayout only for the empty type, so the GroupViewHolder cast in
            // getGroupView never meets an untagged view.
            return 2;
        }

        @Override
        public MenuGroup getGroup(int groupPosition) {
            return _list.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return _list.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            int type = getGroupType(groupPosition);

            if (type == GROUP_TYPE_EMPTY) {
                if (convertView == null) {
                    // The empty type never sets a tag or a title; the group's title string is
                    // ignored for position 0.
                    v = new FrameLayout(parent.getContext());
                }
            } else {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_header_side_menu, parent, false);

                    GroupViewHolder holder = new GroupViewHolder();
                    holder.textView = (TextView)v.findViewById(R.id.list_header_catergory_menu_text);
                    v.setTag(holder);
                }

                MenuGroup group = getGroup(groupPosition);
                GroupViewHolder holder = (GroupViewHolder)v.getTag();
                holder.textView.setText(group.getTitle());
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public void updateGroupList(List<MenuGroup> list) {
            // The list is emptied and observers are notified before the new groups are added and
            // notified again, so the view briefly sees zero groups in between.
            _list.clear();
            this.notifyDataSetChanged();

            _list.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface OnSideMenuSelectListener {
        public void onSideMenuSelect(MenuTag tag, Object userInfo);
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared case-insensitively and must be the four strings added to the
            // filter in onCreate. Login and logout refresh only when the intentSuccess extra is
            // true, which defaults to false when the extra is missing.
            final String action = intent.getAction();
            Log.d(DEBUG_TAG, "action: " + action);

            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED")) {
                SideMenuFragment.this.refreshMenu();
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN")) {
                boolean success = intent.getBooleanExtra("intentSuccess", false);
                if (success) {
                    SideMenuFragment.this.refreshMenu();
                }
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT")) {
                boolean success = intent.getBooleanExtra("intentSuccess", false);
                if (success) {
                    SideMenuFragment.this.refreshMenu();
                }
            }  else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
                SideMenuFragment.this.refreshMenu();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        // Receiver and filter are created once per fragment instance; registration happens later
        // in onCreateView, and unregistration in onDestroy.
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_CATEGORY_UPDATED");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_IN");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_MEMBER_LOG_OUT");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
        _currentSearchMode = SearchMode.DEAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_side_menu, container, false);
        _listView = (ExpandableListView)rootView.findViewById(R.id.side_menu_list_view);
        _listView.setOnGroupClickListener(this);
        _listView.setOnChildClickListener(this);
        // _adapter outlives the fragment's view, so a recreated view gets the previous menu at
        // once instead of an empty list until refreshMenu finishes.
        if (_adapter != null) {
            _listView.setAdapter(_adapter);
        }

        _side_menu_member_name = (TextView)rootView.findViewById(R.id.side_menu_member_name);
        _side_menu_member_email = (TextView)rootView.findViewById(R.id.side_menu_member_email);

        userConfig = UserConfig.getInstance(getActivity());
        // The header text uses getLoggedInUser being non-null as the logged-in test, while
        // constructMenu decides the item set with checkMemberLogin.
        boolean memberLoggedIn = (AppManager.getInstance(getActivity()).getLoggedInUser() != null);

        if(memberLoggedIn){
            _memberName = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_NAME), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
            _memberEmail = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_MAIL), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);

            // An empty stored value leaves that TextView with whatever text the layout gives it.
            if(!_memberName.isEmpty())
                _side_menu_member_name.setText(_memberName);

            if(!_memberEmail.isEmpty())
                _side_menu_member_email.setText(_memberEmail);
        }

        // The first build starts before the receiver is registered, so a broadcast can trigger a
        // second refresh that cancels this one.
        this.refreshMenu();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");

        // Fails fast at attach time, so onChildClick can call _listener without a null or type
        // check.
        if (!(activity instanceof OnSideMenuSelectListener)) {
            throw new ClassCastException(activity.toString() + " must implement OnSideMenuSelectListener");
        }
        _listener = (OnSideMenuSelectListener) activity;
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
        // cancel(true) makes AsyncTask skip onPostExecute, so no result is delivered to a
        // destroyed fragment or its list view.
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;

        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    public SearchMode getSearchMode() {
        return _currentSearchMode;
    }

    public void setSearchMode(SearchMode mode) {
        _currentSearchMode = mode;
    }

    @Override
    public boolean onGroupClick(ExpandableListView listView, View v, int groupPosition, long id) {
        // Returning true consumes the click, so tapping a group header never collapses it and the
        // groups stay as refreshMenu expanded them.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView listView, View v, int groupPosition, int childPosition, long id) {
        Log.d(DEBUG_TAG, "onChildClick: " + groupPosition + " " + childPosition);

        // _adapter is set whenever a child can be clicked, because rows exist only after an
        // adapter is attached.
        MenuItem item = _adapter.getChild(groupPosition, childPosition);
        _listener.onSideMenuSelect(item.getTag(), item.getUserInfo());

        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Do nothing.
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        Log.d(DEBUG_TAG, "onEditorAction: actionId - " + actionId);
        return false;
    }

    public void refreshMenu() {
        // Cancelling the earlier build keeps its possibly stale result from overwriting this one,
        // since a cancelled AsyncTask never runs onPostExecute.
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }

        AsyncTask<Void, Void, List<MenuGroup>> loadingTask = new AsyncTask<Void, Void, List<MenuGroup>>() {
            @Override
            protected List<MenuGroup> doInBackground(Void... args) {
                List<MenuGroup> groupList;
                // Building the items calls getResources through MenuGroup and MenuItem, which
                // throws IllegalStateException once the fragment has lost its activity. The null
                // return signals onPostExecute to leave the list alone.
                try {
                    groupList = constructMenu();
                } catch (IllegalStateException e) {
                    // The fragment was detached while the menu was being built.
                    return null;
                }
                return groupList;
            }

            @Override
            protected void onPostExecute(List<MenuGroup> resultList) {
                // Null means the build failed; only the task reference is cleared and the current
                // menu stays as it is.
                if (resultList == null) {
                    _loadingTask = null;
                    return;
                }
                // The first successful load creates and attaches the adapter; later loads reuse
                // the same adapter, which is the one onCreateView reattaches after a view rebuild.
                if (_adapter == null) {
                    _adapter = new SideMenuAdapter(resultList);
                    _listView.setAdapter(_adapter);
                } else {
                    _adapter.updateGroupList(resultList);
                }

                // Every group is expanded after each load. With the single group from
                // constructMenu this is just expandGroup(0), and consumed group clicks keep it
                // open.
                for (int i = 0; i < resultList.size(); ++i) {
                    _listView.expandGroup(i);
                }

                _loadingTask = null;
            }
        };

        // Both lines run on the main thread, and onPostExecute is posted to that same thread
        // later, so the reference is always stored before the task can clear it.
        loadingTask.execute();
        _loadingTask = loadingTask;
    }

    private List<MenuGroup> constructMenu() {
        List<MenuGroup> groupList = new ArrayList<MenuGroup>();
        // This login check alone decides which account items appear, and whether Logout appears.
        boolean isUserLoggedIn = AppManager.getInstance(getActivity()).checkMemberLogin();

        // Only one group is built, so it always sits at adapter position 0 and is drawn without a
        // header.
        groupList.add(getComplexGroup(isUserLoggedIn));

        return groupList;
    }

    /**
     * Order: account items first, then the common items, with Logout always last. Logged in gives
     * 6 + 8 + 1 = 15 items. Logged out gives 2 + 8 = 10.
     */
    private MenuGroup getComplexGroup(boolean isUserLoggedIn) {
        List<MenuItem> itemList = new ArrayList<MenuItem>();

        if (isUserLoggedIn) {
            itemList.add(new MenuItem(R.string.SIDE_MENU_TRANSACTION_HISTORY, R.drawable.purchase_history_grey, MenuTag.TRANSACTION_HISTORY));
            itemList.add(new MenuItem(R.string.SIDE_MENU_MY_WALLET, R.drawable.wallet_grey, MenuTag.MY_WALLET));
            itemList.add(new MenuItem(R.string.SIDE_MENU_MY_COUPON, R.drawable.coupon_grey, MenuTag.MY_COUPON));
            itemList.add(new MenuItem(R.string.SIDE_MENU_CHANGE_PASSWORD, R.drawable.password_grey, MenuTag.CHANGE_PASSWORD));
            itemList.add(new MenuItem(R.string.HEADER_TITLE_PROFILE, R.drawable.avatar_blue, MenuTag.PROFILE));
            itemList.add(new MenuItem(R.string.send_invite, R.drawable.people_icon, MenuTag.FRIEND_INVITE));
        } else {
            itemList.add(new MenuItem(R.string.SIDE_MENU_LOGIN, R.drawable.login_grey, MenuTag.LOGIN));
            itemList.add(new MenuItem(R.string.SIDE_MENU_REGISTER, R.drawable.reg_grey, MenuTag.REGISTER));
        }
        itemList.add(new MenuItem(R.string.SIDE_MENU_SETTINGS, R.drawable.settings_grey, MenuTag.SETTINGS));
        itemList.add(new MenuItem(R.string.SIDE_MENU_PAYMENT_TUTORIAL, R.drawable.tutorial_grey, MenuTag.PAYMENT_TUTORIAL));
        itemList.add(new MenuItem(R.string.SIDE_MENU_ABOUT, R.drawable.about_grey, MenuTag.ABOUT));
        itemList.add(new MenuItem(R.string.SIDE_MENU_POLICY, R.drawable.terms_grey, MenuTag.POLICY));
        itemList.add(new MenuItem(R.string.NEARBY_DEAL_LIST_TITLE, R.drawable.header_toggle_location, MenuTag.NEARBY_DEAL));
        itemList.add(new MenuItem(R.string.HEADER_TITLE_GIFT, R.drawable.merchant_stamp_gift, MenuTag.GIFTS));
        itemList.add(new MenuItem(R.string.HEADER_TITLE_NEWS, R.drawable.news_icon, MenuTag.NEWS));
        itemList.add(new MenuItem(R.string.SIDE_MENU_INFORMATION, R.drawable.world_icon, MenuTag.INFORMATION));

        if (isUserLoggedIn) {
            itemList.add(new MenuItem(R.string.SIDE_MENU_LOGOUT, R.drawable.login_grey, MenuTag.LOGOUT));
        }

        // The empty-string title never shows, because this group sits at position 0, which the
        // adapter draws as an empty FrameLayout.
        MenuGroup group = new MenuGroup(R.string.COMMON_EMPTY_STRING, itemList);
        return group;
    }

    /**
     * Makes one item per DealCategory, titled in the current app language, with an icon looked up
     * by category code. The DealCategory is stored as user info, so a tap hands the category
     * itself to the listener with DEAL_CATEGORY.
     */
    private MenuGroup getCategoryGroup() {
        AppSetting.Language appLanguage = AppManager.getInstance(getActivity()).getAppLanauage();
        List<DealCategory> categoryList = AppManager.getInstance(getActivity()).getDealCategoryList();
        List<MenuItem> itemList = new ArrayList<MenuItem>();

        for (DealCategory dealCategory : categoryList) {
            String title = dealCategory.getName(appLanguage.getName());
            int iconResId = AppManager.getInstance(getActivity()).getCategoryMenuIconResId(dealCategory.getCode());

            MenuItem menuItem = new MenuItem(title, iconResId, MenuTag.DEAL_CATEGORY);
            menuItem.setUserInfo(dealCategory);

            itemList.add(menuItem);
        }

        MenuGroup group = new MenuGroup(R.string.SIDE_GROUP_DEALS, itemList);
        return group;
    }

    /**
     * Change Password is included only for a logged-in member and comes before Settings, giving 2
     * items when logged in and 1 otherwise.
     */
    private MenuGroup getSettingsGroup(boolean isUserLoggedIn) {
        List<MenuItem> itemList = new ArrayList<MenuItem>();

        if (isUserLoggedIn) {
            itemList.add(new MenuItem(R.string.SIDE_MENU_CHANGE_PASSWORD, R.drawable.side_menu_ic_change_password, MenuTag.CHANGE_PASSWORD));
        }
        itemList.add(new MenuItem(R.string.SIDE_MENU_SETTINGS, R.drawable.side_menu_ic_settings, MenuTag.SETTINGS));

        MenuGroup group = new MenuGroup(R.string.SIDE_GROUP_SETTINGS, itemList);
        return group;
    }

    /**
     * Three fixed company items in a titled group, the same entries and order as in the combined
     * group but with different icon resources.
     */
    private MenuGroup getCompanyInfoGroup() {
        List<MenuItem> itemList = new ArrayList<MenuItem>();

        itemList.add(new MenuItem(R.string.SIDE_MENU_PAYMENT_TUTORIAL, R.drawable.side_menu_ic_payment_tutorial, MenuTag.PAYMENT_TUTORIAL));
        itemList.add(new MenuItem(R.string.SIDE_MENU_ABOUT, R.drawable.side_menu_ic_about, MenuTag.ABOUT));
        itemList.add(new MenuItem(R.string.SIDE_MENU_POLICY, R.drawable.side_menu_ic_policy, MenuTag.POLICY));

        MenuGroup group = new MenuGroup(R.string.SIDE_GROUP_COMPANY, itemList);
        return group;
    }

    /**
     * A single Logout item under the empty-string title; unlike the combined group, it does not
     * check login state.
     */
    private MenuGroup getOthersGroup() {
        List<MenuItem> itemList = new ArrayList<MenuItem>();

        itemList.add(new MenuItem(R.string.SIDE_MENU_LOGOUT, R.drawable.side_menu_ic_logout, MenuTag.LOGOUT));

        MenuGroup group = new MenuGroup(R.string.COMMON_EMPTY_STRING, itemList);
        return group;
    }

}
