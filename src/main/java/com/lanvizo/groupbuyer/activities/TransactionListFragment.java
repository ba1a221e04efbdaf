/*
 * Loads the logged-in member's transactions page by page through AppManager and shows them in a
 * pull-to-refresh list. onCreateView shows a progress dialog, registers the fragment as the server
 * response listener and requests page 1. Pulling the list starts again at page 1, and reaching the
 * last row requests the next page. Replies arrive in onServerResponse, which parses the rows into
 * _transactionList at index _item and posts each view change with runOnUiThread, normally ending
 * in showTransactionList. _page, _item and _loadingMore are shared by the request and reply paths,
 * and onServerError moves _page back after a failed next-page request.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvizo.groupbuyer.activities.adapter.TransactionListAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListFragment extends Fragment implements OnServerResponseListener, PullToRefreshBase.OnLastItemVisibleListener {

    public static final String DEBUG_TAG = "TransactionListFragment";

    private UserConfig userConfig;

    private AppManager appManager;

    private ProgressDialog _progressDialog;

    private PullToRefreshListView _transactionListView;

    private List<Transaction> _transactionList;

    private TransactionListAdapter _transactionListAdapter;

    /**
     * Number of the page most recently requested, starting at 1. onServerResponse treats a reply
     * as page 1 while this is 1 and drops the old rows. onLastItemVisible raises it, and
     * onServerError lowers it again after a failed next-page request.
     */
    private int _page = 1;

    /**
     * Index where the next parsed row is inserted, so it equals the number of rows held. It
     * restarts at 0 with every page-1 request. For example, after a first page of 10 rows it is
     * 10, and the rows of page 2 land at 10, 11 and so on, after the earlier ones.
     */
    private int _item = 0;

    /**
     * Read from UserConfig in onCreate, with "" when no value is stored, and sent with every list
     * request.
     */
    private String _memberId;

    /**
     * Set to "1" in onCreate and sent unchanged with every request.
     */
    private String _lang;

    /**
     * Footer that onLastItemVisible shows while a next page loads; it is hidden again when a reply
     * or an error is handled.
     */
    private LinearLayout _loadingView;

    /**
     * Lets only one next-page request be outstanding. It is cleared once a page with data has been
     * shown, or when the request fails.
     */
    private Boolean _loadingMore = false;

    /**
     * Made visible only when page 1 comes back with no rows, and hidden again once rows are shown.
     */
    private RelativeLayout _noRecord;

    private ILoadingLayout loadingLayout = null;

    private TextView infoHeader;
    private TextView dateHeader;
    private TextView amountHeader;

    public TransactionListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, " onCreate()");
        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());

        _transactionList = new ArrayList<Transaction>();
        // Must be set here, before onCreateView sends the first request with it.
        _memberId = (String) userConfig.getAppDataByKey(getResources().getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
        _lang =  "1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, " onCreateView()");
        View view = inflater.inflate(R.layout.fragment_transaction_list, container, false);

        _transactionListView = (PullToRefreshListView) view.findViewById(R.id.transaction_list_view);
        _transactionListView.setOnLastItemVisibleListener(this);
        _transactionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                pullToRefresh();
            }
        });


        _loadingView = (LinearLayout) view.findViewById(R.id.transaction_progress_layout);

        // The proxy may be null, so the pull, release and refreshing labels are set only when one
        // is returned.
        loadingLayout = _transactionListView.getLoadingLayoutProxy();
        if (loadingLayout != null) {
            loadingLayout.setPullLabel(getResources().getString(R.string.DEAL_LIST_PULL_TO_REFRESH));
            loadingLayout.setReleaseLabel(getResources().getString(R.string.DEAL_LIST_RELEASE_TO_REFRESH));
            loadingLayout.setRefreshingLabel(getResources().getString(R.string.DEAL_LIST_REFRESHING));
        }

        // No Record Layout
        _noRecord = (RelativeLayout) view.findViewById(R.id.noRecord);

        // An indeterminate dialog with an empty title covers the first load; the reply and error
        // handlers dismiss it.
        _progressDialog =
                ProgressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);

        // Registered before the request, so the reply reaches this fragment's onServerResponse or
        // onServerError.
        appManager.setOnServerResponseListener(this);
        _page = 1;
        _item = 0;
        appManager.getTransactionList(_memberId, _lang, _page);
        return view;
    }

    /**
     * Resets paging so the reply is handled as page 1 and replaces the whole list. No progress
     * dialog is shown; the pull indicator stays until onRefreshComplete is called.
     */
    private void pullToRefresh() {
        Log.d(DEBUG_TAG, "pullToRefresh");
        _page = 1;
        _item = 0;

        appManager.getTransactionList(_memberId, _lang, _page);

    }

    @Override
    public void onServerResponse(byte[] responseData) {
        // Decoded with the platform default charset.
        String result_str = new String(responseData);
        Log.i(DEBUG_TAG,result_str);
        JSONObject obj;
        try {
            obj = new JSONObject(result_str);
            //Reload the list if first page
            if(_page==1){
                // A null adapter makes showTransactionList build a fresh adapter and set it on the
                // list view instead of updating the old one.
                _transactionList = new ArrayList<Transaction>();
                _transactionListAdapter = null;
            } else {
                // Later pages fill a copy, so the list the adapter shows changes only on the UI thread.
                _transactionList = new ArrayList<Transaction>(_transactionList);
            }
            // getString throws when a key is absent, so a reply without "from" or "status" goes
            // straight to the catch block.
            String from = obj.getString("from");

            final String status = obj.getString("status");
            if (status.equals("-1")) { // No record found

                Log.i(DEBUG_TAG, "No transaction Record found");
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        _loadingView.setVisibility(View.GONE);
                        // On later pages an empty result only hides the footer. _loadingMore stays
                        // set here, so onLastItemVisible sends no further page request until
                        // showTransactionList or onServerError clears it.
                        if (_page == 1) {
                            _noRecord.setVisibility(View.VISIBLE);
                        }
                        _transactionListView.onRefreshComplete();
                        _progressDialog.dismiss();
                    }
                });

            } else {
                // "data" is read as text and then parsed again as a JSONArray.
                String data = obj.getString("data") ;
                JSONArray jsonArray = new JSONArray(data);
                // Each element must carry all eight keys read below. A missing key throws, and the
                // rows already added stay in the list, where the catch block shows them.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // get data
                    String transaction_number = jsonObject.getString("transaction_number");
                    String transaction_date = jsonObject.getString("transaction_date");
                    String transaction_time = jsonObject.getString("transaction_time");
                    String transaction_amount = jsonObject.getString("transaction_amount");
                    String shop_name = jsonObject.getString("shop_name");
                    String deal_id = jsonObject.getString("shop_id");
                    String company_id = jsonObject.getString("company_id");
                    String transaction_status = jsonObject.getString("transaction_status");

                    // Create the Transaction items
                    Transaction transaction = new Transaction(transaction_number,transaction_date,
                            transaction_time, transaction_amount, shop_name,
                            deal_id, company_id,transaction_status);
                    //Insert item to transaction list
                    _transactionList.add(_item, transaction);
                    // Advancing the index keeps the rows of a page in server order and places them
                    // after the rows of earlier pages.
                    _item++;
                }
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A status other than "-1" with an empty array on page 1 is handled like
                        // no record. On a later page an empty array still runs
                        // showTransactionList, which clears _loadingMore.
                        if (_transactionList.size() == 0 && _page == 1) {
                            _noRecord.setVisibility(View.VISIBLE);
                            _transactionListView.onRefreshComplete();
                            _progressDialog.dismiss();
                        } else {
                            _noRecord.setVisibility(View.GONE);
                            showTransactionList();
                            _progressDialog.dismiss();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // On malformed JSON the dialog closes and the rows parsed so far are shown.
            _progressDialog.dismiss();
            e.printStackTrace();
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showTransactionList();
                }
            });
        }
        return;
    }

    /** Shows the rows loaded so far and ends the refresh and the next-page wait. Runs on the UI thread. */
    private void showTransactionList() {
        // The adapter is null on the first display and after each page-1 reply, so the list view
        // gets a new adapter. Otherwise the existing adapter is handed the new list and redrawn.
        if (_transactionListAdapter == null) {
            _transactionListAdapter = new TransactionListAdapter(getActivity(), _transactionList);
            _transactionListView.setAdapter(_transactionListAdapter);
        } else {
            _transactionListAdapter.updateTransactionList(_transactionList);
            _transactionListAdapter.notifyDataSetChanged();
        }
        // A fragment transaction is begun here and passed to the adapter; this method does not
        // commit it.
        FragmentManager mFM = getFragmentManager();
        FragmentTransaction mFT = mFM.beginTransaction();

        _transactionListAdapter.passFragmentTransaction(mFT);
        _transactionListView.onRefreshComplete();

        // Clearing the flag lets the next onLastItemVisible request another page.
        _loadingMore = false;
        _loadingView.setVisibility(View.GONE);
    }


    @Override
    public void onPause() {
        Log.i(DEBUG_TAG,"onPause");
        // Paging counters are kept, so they stay in step with the rows already shown.
        super.onPause();
    }


    @Override
    public void onResume() {
        Log.i(DEBUG_TAG,"onResume");
        super.onResume();
    }

    /**
     * Handles a failed request. The progress dialog is dismissed before the activity check, and
     * the rest runs on the UI thread. If a next-page request failed, _page is moved back so the
     * same page is asked for again. For example, a failed request for page 3 leaves _page at 2,
     * and the next last-row event requests page 3 again.
     */
    @Override
    public void onServerError() {

        _progressDialog.dismiss();
        if (getActivity() == null) {
            return;
        }

        final String title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
        final String message = getResources().getString(R.string.COMMON_NETWORK_ERROR);
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_loadingMore) {
                    _page--;
                }
                _loadingMore = false;
                _loadingView.setVisibility(View.GONE);
                _transactionListView.onRefreshComplete();
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(title);
                alert.setMessage(message);

                // The only button just closes the dialog; no new request is sent.
                alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        return;
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Called when the last row becomes visible. While _loadingMore is set, further calls do
     * nothing, so only one next-page request is outstanding. Otherwise the footer appears and the
     * page after _page is requested, e.g. page 2 right after page 1 is shown.
     */
    @Override
    public void onLastItemVisible() {

        Log.i(DEBUG_TAG, "last item visible --  page: " + _page);
        if (_loadingMore == false) {
            _loadingMore = true;
            _loadingView.setVisibility(View.VISIBLE);
            _page++;
            appManager.getTransactionList(_memberId, _lang, _page);

        }

    }
}
