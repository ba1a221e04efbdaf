/*
 * Shows the user's bought coupons in two views, latest and soon to expire, picked with a radio
 * group, with a trailing "show more" row for paging the latest view. Loading takes two steps:
 * loadCouponFromServer asks AppManager to fetch from the server, and when a local broadcast
 * reports the outcome, onDealCouponUpdated reads a page back from AppManager on an AsyncTask and
 * merges it into _couponList according to the pending _reloadType. updateDisplayList then filters
 * the master list, or AppManager's will-expire list, into the adapter's own copy. A details
 * broadcast swaps one refreshed coupon into both lists, and tapping an available coupon hands it
 * to the host activity, which must implement OnCouponSelectListener.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.database.DealCoupon;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.DealImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own listener for the radio group, the list rows and the retry button, so
 * onCreateView points all three at this instance.
 */
public class CouponsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Argument key whose Serializable value is the DisplayType to open with; onCreate reads it
     * through getArguments, so the fragment must be created with arguments that carry it.
     */
    public static final String INTENT_COUPON_TYPE = "intentCouponType";
    /**
     * Extra key read from the details-updated broadcast; when the extra is missing the id defaults
     * to 0.
     */
    public static final String INTENT_COUPON_ID = "intentCouponId";

    private static final String DEBUG_TAG = "CouponsFragment";

    public enum DisplayType {
        LATEST,
        WILL_EXPIRE
    }

    /**
     * Records which kind of page a pending server reply belongs to: loadCouponFromServer stores it
     * and onDealCouponUpdated reads it when the reply broadcast arrives, so a newer request
     * overwrites the type before an older reply is handled.
     */
    private enum ReloadType {
        FULL,
        PREPEND,
        APPEND
    }

    private DisplayType _displayType;
    private ReloadType _reloadType;
    /**
     * Id of the checked radio button, 0 until onCreateView sets it; onCheckedChanged compares
     * against it to ignore events for the button already shown.
     */
    private int _selectedResId;
    /**
     * Page size from the global settings; a page that comes back shorter than this is taken as the
     * end of the data.
     */
    private int _numOfCouponPerLoading;
    private String _lang;

    private MessageReceiver _messageReceiver;
    private IntentFilter _messageFilter;

    private AsyncTask<Void, Void, List<DealCoupon>> _loadingTask;

    private RadioGroup _radioGroup;
    private ListView _listView;
    private View _progressView;
    private View _networkErrorView;
    private TextView _noCouponTextView;

    private CouponListAdapter _adapter;
    /**
     * Master list of loaded coupons in the order the pages were merged; the adapter shows a
     * filtered copy, so changes here appear only after updateDisplayList or an explicit swap.
     */
    private List<DealCoupon> _couponList;
    /**
     * Once true, the adapter drops its trailing "show more" row.
     */
    private boolean _noMoreCoupons;
    private OnCouponSelectListener _listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");

        // Failing at attach time lets onItemClick call _listener later without checking it.
        if (!(activity instanceof OnCouponSelectListener)) {
            throw new ClassCastException(activity.toString() + " must implemenet OnCouponSelectListener");
        }
        _listener = (OnCouponSelectListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        _couponList = new ArrayList<DealCoupon>();

        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED");
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_COUPON_DETAILS_UPDATED");
        // Registered before onCreateView asks for the coupons, so their reply is not missed;
        // removed in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);

        _displayType = (DisplayType)getArguments().getSerializable(INTENT_COUPON_TYPE);
        _reloadType = ReloadType.FULL;

        _lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();

        _selectedResId = 0;

        _numOfCouponPerLoading = AppManager.getInstance(getActivity()).getGlobalSetting().getDealShowCoupon();

        _noMoreCoupons = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_coupons, container, false);

        _radioGroup = (RadioGroup)view.findViewById(R.id.coupons_group_button);
        _radioGroup.setOnCheckedChangeListener(this);
        _listView = (ListView)view.findViewById(R.id.coupons_list_view);
        _listView.setOnItemClickListener(this);
        _noCouponTextView = (TextView)view.findViewById(R.id.coupons_text_no_coupon);
        _networkErrorView = view.findViewById(R.id.coupons_layout_network_error);
        Button button = (Button)view.findViewById(R.id.coupons_button_retry);
        button.setOnClickListener(this);
        _progressView = view.findViewById(R.id.coupons_progress_layout);

        // _selectedResId is set before setChecked, so the onCheckedChanged call that setChecked
        // triggers finds the same id and does nothing; the list is filled only when the load reply
        // arrives.
        if (_displayType == DisplayType.WILL_EXPIRE) {
            _selectedResId = R.id.coupons_button_expire;
            RadioButton radioButton = (RadioButton)(_radioGroup.findViewById(R.id.coupons_button_expire));
            radioButton.setChecked(true);
        } else {
            _selectedResId = R.id.coupons_button_latest;
        }

        // Every new view starts with a full load; the list stays empty and the progress view
        // visible until the reply broadcast is handled.
        loadCouponFromServer(ReloadType.FULL);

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
        // Unregistering first stops further replies from starting tasks; cancel(true) also
        // interrupts a running background read.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        System.gc();
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }

        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    // implement OnCheckedChangeListener methods
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.d(DEBUG_TAG, "onCheckedChanged: " + checkedId);
        // Example: with "latest" checked, tapping "expire" gives a different id, so the type
        // switches to WILL_EXPIRE and the list is refiltered and scrolled to the top; no server
        // request is made, only data already in memory is used.
        if (_selectedResId == 0 || _selectedResId != checkedId) {
            _selectedResId = checkedId;
            _displayType = (_selectedResId == R.id.coupons_button_expire ? DisplayType.WILL_EXPIRE : DisplayType.LATEST);
            updateDisplayList(true);
        }
    }

    // implement OnItemClickListener methods
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(DEBUG_TAG, "onItemClick: " + position);

        DealCoupon coupon = _adapter.getItem(position);
        // Only coupons whose status is "available", in any letter case, reach the host; any other
        // status shows the pending toast.
        if (coupon.getCouponStatus().equalsIgnoreCase("available")) {
            _listener.onCouponSelect(coupon);
        } else {
            DialogUtils.showToastMessage(getActivity(), R.string.COUPON_TOAST_PENDING, Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    // implement OnClickListener methods
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.coupons_button_retry:
                _networkErrorView.setVisibility(View.GONE);
                loadCouponFromServer(ReloadType.FULL);
                break;
        }
    }

    /**
     * FULL sends a null cursor, while APPEND sends the last coupon in _couponList; AppManager
     * reports the outcome by broadcast, and the progress view shown here is hidden in
     * onPostExecute.
     */
    private void loadCouponFromServer(ReloadType type) {
        _reloadType = type;
        DealCoupon coupon = null;
        if (_reloadType == ReloadType.APPEND) {
            coupon = _couponList.get(_couponList.size() - 1);
        }
        _progressView.setVisibility(View.VISIBLE);
        AppManager.getInstance(getActivity()).getDealCouponFromServer(coupon);
    }

    /**
     * LATEST hides "disable" coupons from _couponList; WILL_EXPIRE ignores _couponList and takes
     * AppManager's will-expire list minus "pending" and "disable" ones. The adapter is created
     * once and afterwards refilled in place.
     */
    private void updateDisplayList(boolean scrollTop) {
        List<DealCoupon> displayList = new ArrayList<DealCoupon>();
        switch (_displayType) {
            case LATEST:
                for (DealCoupon coupon : _couponList) {
                    if (!coupon.getCouponStatus().equalsIgnoreCase("disable")) {
                        displayList.add(coupon);
                    }
                }
                break;
            case WILL_EXPIRE:
                List<DealCoupon> couponList = AppManager.getInstance(getActivity()).getWillExpireDealCouponList();
                for (DealCoupon coupon : couponList) {
                    Log.d(DEBUG_TAG, "status: " + coupon.getCouponStatus());
                    if (!coupon.getCouponStatus().equalsIgnoreCase("pending") &&
                            !coupon.getCouponStatus().equalsIgnoreCase("disable")) {
                        displayList.add(coupon);
                    }
                }
                break;
        }
        if (_adapter == null) {
            _adapter = new CouponListAdapter(displayList);
            _listView.setAdapter(_adapter);
        } else {
            _adapter.updateCouponList(displayList);
            // Reattaches the adapter if the list view is holding a different one, so the refilled
            // data is what gets drawn.
            if (_listView.getAdapter() != _adapter) {
                _listView.setAdapter(_adapter);
            }
        }
        if (scrollTop) {
            _listView.setSelection(0);
        }
    }

    /**
     * updated is the success flag from the broadcast; any earlier task is cancelled first so only
     * the newest reply is merged.
     */
    private void onDealCouponUpdated(boolean updated) {
        Log.d(DEBUG_TAG, "type: " + _reloadType + " | " + updated);

        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }
        AsyncTask<Void, Void, List<DealCoupon>> task = new AsyncTask<Void, Void, List<DealCoupon>>() {
            @Override
            protected List<DealCoupon> doInBackground(Void... args) {
                List<DealCoupon> resultList = null;
                switch (_reloadType) {
                    case FULL:
                        // A full load reads the first page even when the fetch failed, so coupons
                        // already stored can still be shown.
                        resultList = AppManager.getInstance(getActivity()).getDealCouponList(null, null, _numOfCouponPerLoading);
                        break;
                    case PREPEND:
                        if (updated) {
                            // PREPEND passes the head of the master list as the first bound, and
                            // APPEND passes the tail as the second; on failure both leave the
                            // result null and onPostExecute only shows a toast.
                            DealCoupon coupon = _couponList.get(0);
                            resultList = AppManager.getInstance(getActivity()).getDealCouponList(coupon, null, _numOfCouponPerLoading);
                        }
                        break;
                    case APPEND:
                        if (updated) {
                            DealCoupon coupon = _couponList.get(_couponList.size() - 1);
                            resultList = AppManager.getInstance(getActivity()).getDealCouponList(null, coupon, _numOfCouponPerLoading);
                        }
                        break;
                }
                return resultList;
            }

            @Override
            protected void onPostExecute(List<DealCoupon> resultList) {
                _progressView.setVisibility(View.GONE);
                boolean scrollTop = false;
                switch (_reloadType) {
                    case FULL:
                        // A failed fetch with nothing stored locally shows the network error view
                        // and its retry button; if stored coupons exist they are shown, with a
                        // loading-error toast.
                        if (!updated) {
                            if (resultList == null || resultList.size() == 0) {
                                _networkErrorView.setVisibility(View.VISIBLE);
                                return;
                            }
                            DialogUtils.showToastMessage(getActivity(),
                                    R.string.COUPON_LOADING_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            _couponList.clear();
                            _couponList.addAll(resultList);
                        } else {
                            // A successful but empty first page shows the no-coupon text and stops
                            // paging, returning before the list is redrawn.
                            if (resultList == null || resultList.size() == 0) {
                                _noCouponTextView.setVisibility(View.VISIBLE);
                                _noMoreCoupons = true;
                                return;
                            }
                            _couponList.clear();
                            _couponList.addAll(resultList);
                        }
                        scrollTop = true;
                        // Example: with a page size of 20, a 12-coupon page sets _noMoreCoupons
                        // and the "show more" row disappears; a full 20-coupon page keeps it.
                        if (resultList.size() < _numOfCouponPerLoading) {
                            _noMoreCoupons = true;
                        }
                        break;
                    case PREPEND:
                        if (updated) {
                            _couponList.addAll(0, resultList);
                            scrollTop = true;
                        } else {
                            DialogUtils.showToastMessage(getActivity(),
                                    R.string.COUPON_LOADING_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            return;
                        }
                        break;
                    case APPEND:
                        if (updated) {
                            _couponList.addAll(resultList);
                            // Same end rule as a full load: with a page size of 20, a full page of
                            // 20 keeps the row, and if the next press returns 0 the row is
                            // removed.
                            if (resultList.size() < _numOfCouponPerLoading) {
                                _noMoreCoupons = true;
                            }
                        } else {
                            DialogUtils.showToastMessage(getActivity(),
                                    R.string.COUPON_LOADING_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
                            return;
                        }
                        break;
                }

                updateDisplayList(scrollTop);

                // Clearing the field marks that no task is running.
                _loadingTask = null;
            }
        };
        task.execute();
        // Stored so that onDestroy or the next reply broadcast can cancel it.
        _loadingTask = task;
    }

    /**
     * Matches on getId and replaces the first match in both the master list and the adapter's
     * copy, so the row redraws without a refetch; if the coupon is not found, the adapter is only
     * asked to redraw.
     */
    private void onCouponDetailsUpdated(int couponId) {
        Log.d(DEBUG_TAG, "onCouponDetailsUpdated: " + couponId);
        DealCoupon selectedCoupon = AppManager.getInstance(getActivity()).getDealCouponByCouponId(couponId);

        if (selectedCoupon != null) {
            int i;

            for (i = 0; i < _couponList.size(); i++) {
                DealCoupon coupon = _couponList.get(i);
                if (selectedCoupon.getId() == coupon.getId()) {
                    _couponList.set(i, selectedCoupon);
                    break;
                }
            }

            List<DealCoupon> displayList = _adapter.getDisplayList();
            for (i = 0; i < displayList.size(); i++) {
                DealCoupon coupon = displayList.get(i);
                if (selectedCoupon.getId() == coupon.getId()) {
                    displayList.set(i, selectedCoupon);
                    break;
                }
            }
        }

        _adapter.notifyDataSetChanged();
    }

    /**
     * Hands the thumbnail source and target view to AppManager's image loader, which fetches the
     * picture and shows it.
     */
    private void loadDealImage(int dealId, String imageSource, ImageView imageView) {
        AppManager.getInstance(getActivity()).getImageLoader().displayImage(imageSource, imageView);
    }

    /**
     * Returns true when the view has no download task, or has one for another source, which it
     * cancels; returns false when the same source is already loading, so a second download can be
     * skipped.
     */
    private boolean cancelPotentialWork(int dealId, String imageSource, ImageView imageView) {
        boolean allow = true;
        DealImageDownloadTask task = getDownloadTask(imageView);

        if (task != null) {
            String taskSource = task.getSourcePath();
            if (!taskSource.equals(imageSource)) {
                task.cancel(true);
            } else {
                allow = false;
            }
        }

        return allow;
    }

    /**
     * The running task is reached through the AsyncDrawable placeholder set on the view; null for
     * a null view or any other drawable.
     */
    private DealImageDownloadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable downloadedDrawable = (AsyncDrawable)drawable;
                return (DealImageDownloadTask)downloadedDrawable.getTask();
            }
        }

        return null;
    }

    // implemented by the host activity
    public interface OnCouponSelectListener {
        public void onCouponSelect(DealCoupon coupon);
    }

    /**
     * Rows are the filtered coupons plus, in the latest view while more pages may exist, one extra
     * button row at the end.
     */
    private class CouponListAdapter extends BaseAdapter {
        private static final int ITEM_TYPE_COUPON = 0;
        private static final int ITEM_TYPE_BUTTON = 1;

        private List<DealCoupon> _list;

        public CouponListAdapter(List<DealCoupon> list) {
            // Copies the list so later changes to the caller's list do not alter the rows.
            _list = new ArrayList<DealCoupon>(list);
        }

        public List<DealCoupon> getDisplayList() {
            return _list;
        }

        @Override
        public int getCount() {
            int listSize = _list.size();
            // Example: 5 coupons in LATEST with more possible gives a count of 6, and position 5
            // is the button row; the will-expire list is local and never gets that row.
            if (!_noMoreCoupons && _displayType != DisplayType.WILL_EXPIRE) {
                listSize++;
            }
            return listSize;
        }

        @Override
        public DealCoupon getItem(int position) {
            DealCoupon coupon = null;
            // Returns null for the button row; that row is disabled by isEnabled, so ListView does
            // not pass it to onItemClick.
            if (_noMoreCoupons || _displayType == DisplayType.WILL_EXPIRE || position != getCount() - 1) {
                coupon = _list.get(position);
            }
            return coupon;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the adapter offers no stable ids.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle coupon rows and button rows separately, so a
            // convertView given to getView always matches the row's type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int type = ITEM_TYPE_COUPON;
            if (!_noMoreCoupons && _displayType != DisplayType.WILL_EXPIRE && position == getCount() - 1) {
                type = ITEM_TYPE_BUTTON;
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int viewType = getItemViewType(position);

            if (viewType == ITEM_TYPE_COUPON) {
                ViewHolder viewHolder;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_row_coupon, parent, false);

                    viewHolder = new ViewHolder();
                    viewHolder.thumbnailImageView = (ImageView)view.findViewById(R.id.list_row_coupon_image_thumbnail);
                    viewHolder.shortTopicTextView = (TextView)view.findViewById(R.id.list_row_coupon_text_short_topic);
                    viewHolder.statusTextView = (TextView)view.findViewById(R.id.list_row_coupon_text_status);
                    viewHolder.boughtDateTextView = (TextView)view.findViewById(R.id.list_row_coupon_text_bought_date);
                    viewHolder.endDateTextView = (TextView)view.findViewById(R.id.list_row_coupon_text_end_date);
                    viewHolder.downloadModeTextView = (TextView)view.findViewById(R.id.list_row_coupon_text_download_mode);

                    view.setTag(viewHolder);
                }

                DealCoupon coupon = getItem(position);
                int dealId = coupon.getDealId();
                String thumbnail = coupon.getImage().getThumbnail();
                String shortTopic = coupon.getShortTopic(_lang);
                String status = coupon.getCouponStatus();
                boolean couponIsDownload = coupon.isCouponIsDownload();
                String boughtDate = coupon.getBoughtDate();
                String endDate = coupon.getEndDate();
                boolean isDownloadCouponCalendarMode = coupon.getOther().isDownloadCouponCalendarMode();

                String couponStatus = AppManager.getInstance(getActivity()).getCouponStatusString(status, couponIsDownload);
                // Pending coupons show "-" in place of an end date.
                if (status.equalsIgnoreCase("pending")) {
                    endDate = "-";
                }

                viewHolder = (ViewHolder)view.getTag();

                viewHolder.thumbnailImageView.setTag(thumbnail);
                viewHolder.shortTopicTextView.setText(Html.fromHtml(shortTopic));
                viewHolder.statusTextView.setText(couponStatus);
                viewHolder.boughtDateTextView.setText(boughtDate);
                viewHolder.endDateTextView.setText(endDate);
                viewHolder.downloadModeTextView.setVisibility(isDownloadCouponCalendarMode ? View.VISIBLE : View.GONE);

                loadDealImage(dealId, thumbnail, viewHolder.thumbnailImageView);
            } else {
                // The click listener is attached only when the row is inflated; a recycled button
                // row keeps it, and each press asks for the next page.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_row_coupon_show_more, parent, false);

                    Button buttonMore = (Button)view.findViewById(R.id.list_row_coupon_button_more);
                    buttonMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadCouponFromServer(ReloadType.APPEND);
                        }
                    });
                }
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // The button row itself is not clickable as a list item; only its button loads more.
            return _noMoreCoupons || _displayType == DisplayType.WILL_EXPIRE || position != getCount() - 1;
        }

        /**
         * Replaces the contents in place, so the list returned by getDisplayList stays the one the
         * rows read from.
         */
        public void updateCouponList(List<DealCoupon> list) {
            _list.clear();
            _list.addAll(list);
            notifyDataSetChanged();
        }

        private class ViewHolder {
            public ImageView thumbnailImageView;
            public TextView shortTopicTextView;
            public TextView statusTextView;
            public TextView boughtDateTextView;
            public TextView endDateTextView;
            public TextView downloadModeTextView;
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so these handlers can touch views and the
     * lists directly; actions are compared without regard to letter case.
     */
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_DEAL_COUPON_UPDATED")) {
                boolean updated = intent.getBooleanExtra("intentSuccess", false);
                onDealCouponUpdated(updated);
            } else if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_COUPON_DETAILS_UPDATED")) {
                int couponId = intent.getIntExtra(INTENT_COUPON_ID, 0);
                onCouponDetailsUpdated(couponId);
            }
        }
    }
}
