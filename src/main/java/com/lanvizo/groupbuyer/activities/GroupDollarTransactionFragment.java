/*
 * Shows a paged list of group-dollar transactions that is refreshed from the server and read back
 * from local storage. onCreateView calls loadTransactionFromServer, which shows the progress view
 * and asks AppManager to fetch from the server. The result arrives later as a local broadcast:
 * MessageReceiver passes its success flag to onTransactionUpdated. That method runs an AsyncTask
 * that queries stored records for the current _reloadType, then merges them into _transactionList
 * and refreshes the adapter. _noMoreRecords decides whether the adapter adds a trailing "show
 * more" row, whose button requests an APPEND load.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvizo.groupbuyer.activities.database.GroupDollarTransaction;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupDollarTransactionFragment extends Fragment implements View.OnClickListener {
	private static final String		DEBUG_TAG					= "GroupDollarTransactionFragment";

	// enum for the type of reloading action
	private enum ReloadType {
		/**
		 * FULL replaces the list, PREPEND inserts before the first item and APPEND adds after the
		 * last item; the chosen value is kept in _reloadType between the request and the broadcast
		 * reply.
		 */
		FULL, PREPEND, APPEND
	}

	/**
	 * Page size for every local query; a FULL or APPEND reply shorter than this, e.g. 7 of 10,
	 * sets _noMoreRecords and so hides the show-more row.
	 */
	private static final int		NUM_OF_RECORD_PER_LOADING	= 10;

	/**
	 * The adapter holds this same list instance, so changes made in onPostExecute appear once
	 * notifyDataSetChanged runs.
	 */
	private List<GroupDollarTransaction>		_transactionList;
	private TransactionListAdapter	_adapter;
	private ListView						_listView;
	/**
	 * Holds at most one pending local query; a newer broadcast cancels the older one.
	 */
	private AsyncTask<Void, Void, List<GroupDollarTransaction>>	_loadingTask;

	private MessageReceiver			_messageReceiver;
	private IntentFilter			_messageFilter;
	/**
	 * Written by loadTransactionFromServer and read when the reply arrives; a second request
	 * before the reply overwrites it, so the reply is handled as the latest type.
	 */
	private ReloadType				_reloadType;
	/**
	 * While false, the adapter reports one extra row at the end for the show-more button.
	 */
	private boolean					_noMoreRecords;
	private TextView				_noRecordTextView;
	private View					_networkErrorView;
	private View					_progressView;
    private String                  _lang;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		_transactionList					= new ArrayList<GroupDollarTransaction>();
		_messageReceiver					= new MessageReceiver();
		_messageFilter						= new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_TRANSACTION_DATA_UPDATED");
		// Registered before onCreateView asks for the records, so their reply is not missed; removed
		// in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);

		_reloadType							= ReloadType.FULL;

        // Assigned only here, so the language used for action and content text is fixed for this
        // fragment instance.
        _lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();

		_noMoreRecords						= false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");

		View view					= inflater.inflate(R.layout.fragment_groupdollar_transaction, container, false);
		_listView					= (ListView)view.findViewById(R.id.groupdollar_transaction_list_view);
		_noRecordTextView			= (TextView)view.findViewById(R.id.groupdollar_transaction_text_no_transaction);
		_networkErrorView			= view.findViewById(R.id.groupdollar_transaction_layout_network_error);
		Button retryButton			= (Button)view.findViewById(R.id.groupdollar_transaction_button_retry);
		retryButton.setOnClickListener(this);
		_progressView				= view.findViewById(R.id.groupdollar_transaction_progress_layout);

		// force first time reloading
		loadTransactionFromServer(ReloadType.FULL);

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
		// Unregistering and cancelling before super.onDestroy stops a late broadcast or query
		// result from touching views; a cancelled AsyncTask does not run onPostExecute.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groupdollar_transaction_button_retry:
			_networkErrorView.setVisibility(View.GONE);
			loadTransactionFromServer(ReloadType.FULL);
			break;
		}
	}

	/**
	 * For APPEND the last loaded item is sent as the reference point, so the list must not be
	 * empty; FULL sends null. Nothing is returned here, because the outcome comes back through the
	 * broadcast.
	 */
	private void loadTransactionFromServer(ReloadType type) {
		_reloadType					= type;
		GroupDollarTransaction refItem	= null;
		if (_reloadType == ReloadType.APPEND) {
			refItem					= _transactionList.get(_transactionList.size() - 1);
		}

		_progressView.setVisibility(View.VISIBLE);
		AppManager.getInstance(getActivity()).getGroupDollarTransactionFromServer(refItem);
	}

	/**
	 * status is the server's success flag. Local records are still read for FULL when it is false,
	 * so stored data can be shown after a failed refresh.
	 */
	private void onTransactionUpdated(final boolean status) {
		Log.d(DEBUG_TAG, "type: " + _reloadType + " | " + status);

		if (_loadingTask != null) {
			_loadingTask.cancel(true);
			_loadingTask			= null;
		}

		_loadingTask = new AsyncTask<Void, Void, List<GroupDollarTransaction>>() {
			@Override
			protected List<GroupDollarTransaction> doInBackground(Void... params) {
				// Stays null for a failed PREPEND or APPEND, which skips the query.
				List<GroupDollarTransaction> resultList	= null;

				// query the database for the next bunch of records
				switch (_reloadType) {
				// for FULL type, query with preferred number of records only
				case FULL:
					// With no reference items this reads the first page from scratch.
					resultList					= AppManager.getInstance(getActivity()).getGroupDollarTransactionList(
							null, null, NUM_OF_RECORD_PER_LOADING);
					break;
				// for PREPEND type, query with a preferred number of records
				// relative to the first item in the old transaction list
				case PREPEND:
					if (status) {
						// The reference item goes in the first slot for PREPEND and in the second
						// slot for APPEND; the query is relative to that item.
						GroupDollarTransaction refItem = _transactionList.get(0);
						resultList				= AppManager.getInstance(getActivity()).getGroupDollarTransactionList(
								refItem, null, NUM_OF_RECORD_PER_LOADING);
					}
					break;
				// for APPEND type, query with a preferred number of records
				// relative to the last item in the old transaction list
				case APPEND:
					if (status) {
						GroupDollarTransaction refItem = _transactionList.get(_transactionList.size() - 1);
						resultList				= AppManager.getInstance(getActivity()).getGroupDollarTransactionList(
								null, refItem, NUM_OF_RECORD_PER_LOADING);
					}
					break;
				}

				return resultList;
			}
			@Override
			protected void onPostExecute(List<GroupDollarTransaction> resultList) {
				// Hidden before any branch, so the early returns below also clear the progress
				// view.
				_progressView.setVisibility(View.GONE);

				switch (_reloadType) {
				// ============== FULL [RESET transaction list to the new result] ==============
				// if reloading of data for full loading fails, show "no record" when nothing
				// is stored, otherwise show toast for failure
				// ============== PREPEND [ADD in front of transaction list] ==============
				// if reloading of data for prepending fails, show toast for failure
				// ============== APPEND [ADD in the end of transaction list] ==============
				// if reloading of data for appending fails, show toast for failure
				case FULL:
					// overwrite the current transaction list
					if (!status) {
						// Failure with nothing stored shows the no-record text and leaves the list
						// and adapter unchanged.
						if (resultList == null || resultList.size() == 0) {
							_noRecordTextView.setVisibility(View.VISIBLE);
							return;
						} else {
							// Failure with stored records shows a toast but still displays them.
							DialogUtils.showToastMessage(
									getActivity(), R.string.GROUP_DOLLAR_TRANSACTION_LOADING_ERROR,
									Toast.LENGTH_SHORT, Gravity.CENTER);

							_transactionList.clear();
							_transactionList.addAll(resultList);
						}
					} else {
						// Success with an empty result means there are no transactions, so the
						// show-more row is suppressed as well.
						if (resultList == null || resultList.size() == 0) {
							_noRecordTextView.setVisibility(View.VISIBLE);
							_noMoreRecords = true;
							return;
						} else {
							_transactionList.clear();
							_transactionList.addAll(resultList);
						}
					}

					// check if there are more or less record
					_noMoreRecords = resultList.size() < NUM_OF_RECORD_PER_LOADING;
					break;

				case PREPEND:
					if (!status) {
						DialogUtils.showToastMessage(
								getActivity(), R.string.GROUP_DOLLAR_TRANSACTION_LOADING_ERROR,
								Toast.LENGTH_SHORT, Gravity.CENTER);
						return;
					}
					// New rows go to the front, and _noMoreRecords is left alone because it only
					// concerns the tail.
					_transactionList.addAll(0, resultList);
					break;

				case APPEND:
					if (!status) {
						DialogUtils.showToastMessage(
								getActivity(), R.string.GROUP_DOLLAR_TRANSACTION_LOADING_ERROR,
								Toast.LENGTH_SHORT, Gravity.CENTER);
						return;
					}
					_transactionList.addAll(resultList);

					// check if there are more or less record
					if (resultList.size() < NUM_OF_RECORD_PER_LOADING) {
						_noMoreRecords = true;
					}
					break;
				}

				// add contents to UI list
				if (_adapter == null) {
					_adapter			= new TransactionListAdapter(_transactionList);
					_listView.setAdapter(_adapter);
				} else {
					if (_listView.getAdapter() != _adapter) {
						_listView.setAdapter(_adapter);
					}
					_adapter.updateTransactionList(_transactionList);
				}
				// Clearing the reference means onDestroy or the next broadcast will not cancel a
				// task that has already finished.
				_loadingTask = null;
			}
		};
		_loadingTask.execute();
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The action is compared without regard to case; a missing "intentSuccess" extra
			// defaults to false and is treated as a failure.
			if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_GROUPDOLLAR_TRANSACTION_DATA_UPDATED")) {
				boolean success = intent.getBooleanExtra("intentSuccess", false);

				onTransactionUpdated(success);
			}
		}
	}

	/**
	 * Renders one row per transaction, plus a final show-more row while more records may exist.
	 */
	private class TransactionListAdapter extends BaseAdapter {
		private static final int		ITEM_TYPE_RECORD	= 0;
		private static final int		ITEM_TYPE_BUTTON	= 1;

		private List<GroupDollarTransaction>	_list;

		public TransactionListAdapter(List<GroupDollarTransaction> products) {
			_list						= products;
		}

		@Override
		public int getCount() {
			// For example, 10 records with more available give 11 rows, and the last one is the
			// button.
			return _noMoreRecords ? _list.size() : _list.size() + 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows cannot be selected; the show-more button handles its own click.
			return false;
		}

		@Override
		public GroupDollarTransaction getItem(int position) {
			// Returns null for the show-more row, so callers must only ask for record positions.
			return (_noMoreRecords == false && position == (getCount() - 1)) ?
					null : _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All ids are 0, so no row is identified by its id.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types stop the ListView from recycling a button row as a record row. Once
			// no more records exist, every row is a record row.
			return _noMoreRecords ? 0 :
					(position == (getCount() - 1)) ? ITEM_TYPE_BUTTON : ITEM_TYPE_RECORD;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View myView					= convertView;
			int itemType				= getItemViewType(position);

			// render as transaction record
			if (itemType == ITEM_TYPE_RECORD) {
				// A new record row is inflated and its view lookups are cached in a holder; a
				// recycled row reuses the holder stored in its tag.
				if (convertView == null) {
					LayoutInflater vi	= (LayoutInflater)parent.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					myView				= vi.inflate(R.layout.list_row_groupdollar_transaction, null);

					ViewHolder holder	= new ViewHolder();
					holder.dateTextView	= (TextView)myView.findViewById(R.id.list_row_groupdollar_text_time);
					holder.actionTextView		= (TextView)myView.findViewById(R.id.list_row_groupdollar_text_action);
					holder.pointTextView	= (TextView)myView.findViewById(R.id.list_row_groupdollar_text_point);
                    holder.descriptionTextView = (TextView)myView.findViewById(R.id.list_row_groupdollar_text_description);
					myView.setTag(holder);
				}

				GroupDollarTransaction item 	= getItem(position);
				String date						= item.getDate();
				String action					= item.getAction(_lang);
				double amount					= item.getGroupDollar();
                String point					= AppManager.getInstance(getActivity()).formatGroupDollar(amount);
                String description              = item.getContent(_lang);
				ViewHolder holder				= (ViewHolder)myView.getTag();
				holder.dateTextView.setText(date);
				holder.actionTextView.setText(action);
				holder.pointTextView.setText(point);
				holder.descriptionTextView.setText(description);

				myView.setTag(holder);

				// render as the "show more" button
			} else {
				// The listener is attached only when the row is first inflated. A recycled button
				// keeps it, which works because it always requests APPEND.
				if (convertView == null) {
					LayoutInflater vi	= (LayoutInflater)parent.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					myView				= vi.inflate(R.layout.list_row_transaction_show_more, null);

					Button myButton		= (Button)myView.findViewById(R.id.list_row_transaction_button_more);
					myButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The APPEND reference is the last item in the list at the moment of
							// the click, not when the row was built.
							loadTransactionFromServer(ReloadType.APPEND);
						}
					});
				}
			}

			return myView;
		}

		/**
		 * Replaces the backing list and redraws the rows, including the recomputed show-more row.
		 */
		public void updateTransactionList(List<GroupDollarTransaction> products) {
			_list						= products;
			notifyDataSetChanged();
		}

		/**
		 * Caches the four text views of a record row so getView skips findViewById on recycled
		 * rows.
		 */
		private class ViewHolder {
			public TextView dateTextView;
			public TextView actionTextView;
			public TextView pointTextView;
            public TextView descriptionTextView;
		}
	}
}
