/*
 * Shows pending friend requests in a swipe-to-refresh RecyclerView and loads them page by page
 * through the hosting FriendMainActivity, which every cast here requires as the host. The fragment
 * only asks the activity for data. The rows are rebuilt later in updateData, which the receiver
 * calls when a local broadcast with action "update_friends_pending_list_fragment" arrives; the
 * receiver is registered between onStart and onStop. updateData reads the JSON string held by
 * AppManager: page 1 replaces the list, and higher pages append to it. Server replies arrive
 * through onServerResponse and onServerError, which show messages, and onServerResponse then
 * requests page 1 again.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.lanvizo.groupbuyer.activities.adapter.FriendListAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.FriendListContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendPendingListFragment extends Fragment implements OnServerResponseListener {
	// LOGCAT
	public static final String DEBUG_TAG = FriendPendingListFragment.class.getSimpleName();
	
	private SwipeRefreshLayout _friendListLayout;
	private ILoadingLayout loadingLayout = null;
	/**
	 * All rows loaded so far across pages; replaced by an empty list whenever page 1 is processed
	 * in updateData.
	 */
	private List<Object> _friendList;
	/**
	 * Copy of _friendList handed to a new adapter on each update.
	 */
	private List<Object> _filterFriendList;
	private LinearLayout _loadingView;
	private RecyclerView _friendRecyclerView;
	private FriendListAdapter _friendListadapter;
	private RelativeLayout _noRecordView;
	private ProgressDialog _progressDialog;
	private MessageReceiver _messageReceiver;
	private IntentFilter _messageFilter;

	private AppManager appManager;
	private UserConfig userConfig;
	/**
	 * Insertion index for the next parsed row, reset together with the list on page 1, so it
	 * tracks the list's size and each add appends.
	 */
	private int _item = 0;
	/**
	 * Set when a next-page request is sent and cleared after updateData rebuilds the list, so
	 * repeated scroll callbacks at the bottom send only one request at a time.
	 */
	private boolean _loadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(DEBUG_TAG, " onCreate()");

		appManager = AppManager.getInstance(getActivity());

		userConfig = UserConfig.getInstance(getActivity());
		_friendList = new ArrayList<Object>();
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("update_friends_pending_list_fragment");
	}

	@Override
	public void onStart() {
		// Registered here and unregistered in onStop, so updateData only runs from broadcasts
		// while the fragment is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver,
				_messageFilter);
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.i(DEBUG_TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(DEBUG_TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, " onCreateView()");

		View v = inflater.inflate(R.layout.fragment_friend_pending_list, container, false);
		_friendListLayout = (SwipeRefreshLayout) v.findViewById(R.id.friend_pending_list_layout);
		// A swipe reloads from page 1, which makes updateData discard the rows of earlier pages.
		_friendListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pullToRefresh();
			}
		});

		
		_loadingView = (LinearLayout) v.findViewById(R.id.friend_list_progress_layout);

		_friendRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
		_friendRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		_friendRecyclerView.setNestedScrollingEnabled(true);
		_friendRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// findLastVisibleItemPosition returns -1 when nothing is shown, which also equals
				// size() - 1 for an empty list, so an empty list can trigger the next-page check
				// too.
				int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
				if (lastVisibleItem == _friendList.size() - 1) {
					// if loading more is not processing 
					// and has next page

					boolean hasNextPage = ((FriendMainActivity)getActivity()).getFriendListHasNextPage(FriendMainActivity.TYPE_PENDING);
					// hasNextPage comes from the activity's paging state, and _loadingMore stops
					// onScrolled, which fires many times per gesture, from sending duplicate
					// requests; for example, current page 2 with a next page requests page 3.
					if (hasNextPage && !_loadingMore) {
					_loadingMore = true;
					
					_loadingView.setVisibility(View.VISIBLE);

					int page = ((FriendMainActivity)getActivity()).getFriendListCurrentPage(FriendMainActivity.TYPE_PENDING);
					

					((FriendMainActivity)getActivity()).getFriendListData(FriendMainActivity.TYPE_PENDING, page + 1);
				}
					
				}
			}
		});
		
		_noRecordView = (RelativeLayout) v.findViewById(R.id.no_record_view);

		// friend pending list
		((FriendMainActivity)getActivity()).getFriendListData(FriendMainActivity.TYPE_PENDING, 1);

		// Registers this fragment for AppManager's onServerResponse and onServerError callbacks.
		appManager.setOnServerResponseListener(this);

		return v;

	}

	private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
		
		((FriendMainActivity)getActivity()).getFriendListData(FriendMainActivity.TYPE_PENDING, 1);
	}

	/**
	 * Rebuilds the list from AppManager's stored pending-list JSON; the activity's current page
	 * decides whether the parsed rows replace (page 1) or follow (later pages) the rows already
	 * held.
	 */
	public void updateData() {
		int page = ((FriendMainActivity)getActivity()).getFriendListCurrentPage(FriendMainActivity.TYPE_PENDING);
		
		if(page == 1){
			_item = 0;
			_friendList = new ArrayList<Object>();			
		}

		String friendListData = appManager.getFriendPendingListData();
		
		// An empty string shows the no-record view in place of the list, even when earlier pages
		// had been loaded, and stops the refresh spinner.
		if (friendListData.equals("")) {
			_friendRecyclerView.setVisibility(View.GONE);
			_noRecordView.setVisibility(View.VISIBLE);

			
			_friendListLayout.setRefreshing(false);
			
		} else {
			try {
				JSONArray jsonArray = new JSONArray(friendListData);
				Log.d("jsonjsonjson", String.valueOf(jsonArray));
				
				

				// getString throws JSONException on a missing key, so one incomplete object ends
				// the loop in the catch below, with the rows parsed before it already added to
				// _friendList.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String id = object.getString("friends_request_mem_id");
					String frdId = object.getString("friends_request_friend_id");
					String icon = "";
					String name = object.getString("friends_mem_name");
					String fname = object.getString("friends_mem_fname");
					String lname = object.getString("friends_mem_lname");
					String gender = object.getString("friends_mem_gender");
					// required fields, not used for the list row
					object.getString("friends_request_type");
					object.getString("friends_request_status");
					object.getString("friends_request_created_at");
					
					// The icon is always passed as an empty string; the other values go to
					// FriendListContent as read.
					_friendList.add(_item, new FriendListContent("1", icon, name, fname, lname, gender, id, frdId));

					_item++;
					
				}

				// update UI
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// View changes are posted to the UI thread; an empty array on page 1
						// leaves the list empty and shows the no-record view.
						if (_friendList.size() == 0) {
							_friendRecyclerView.setVisibility(View.GONE);
							_noRecordView.setVisibility(View.VISIBLE);
						} else {
							_friendListLayout.setVisibility(View.VISIBLE);
							_friendRecyclerView.setVisibility(View.VISIBLE);
							_noRecordView.setVisibility(View.GONE);
							
						}

						_filterFriendList = new ArrayList<Object>(_friendList);

						_friendListadapter = new FriendListAdapter(getActivity(),_filterFriendList,"friendPendingList");
					
						_friendRecyclerView.setAdapter(_friendListadapter);
						// The scroll below goes to (page - 1) * 20, for example page 3 gives
						// position 40 and page 1 gives 0.
						_friendListadapter.notifyDataSetChanged();

						// keep position at the start of the newly loaded page (20 records per page)
						_friendRecyclerView.scrollToPosition((page - 1) * 20);

						// Cleared only here, which re-enables the next-page check in onScrolled.
						_loadingMore = false;
						_loadingView.setVisibility(View.GONE);
						_friendListLayout.setRefreshing(false);		
					}
				});

			} catch (JSONException e) {
				// On malformed JSON the adapter is not rebuilt, so rows parsed before the error
				// are not shown, and the no-record view replaces the list.
				e.printStackTrace();
				_friendRecyclerView.setVisibility(View.GONE);
				_noRecordView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Handles replies whose "from" is "friendsResponse": status "1" may carry an alert shown as a
	 * toast, any other status carries an error shown in a dialog, and unparsable JSON gives a
	 * generic dialog. Replies with another "from" show nothing, but every path past the
	 * null-activity check ends by requesting page 1 again.
	 */
	@Override
	public void onServerResponse(byte[] data) {

		Log.i(DEBUG_TAG, "onServerResponse");
		// Returns early when detached, since every branch below needs the activity for UI work.
		if (getActivity() == null) {
			return;
		}

		// The bytes are decoded with the platform default charset.
		String jsonData = new String(data);
		Log.d(DEBUG_TAG, jsonData);
		try {
			JSONObject obj = new JSONObject(jsonData);
			final String from = obj.getString("from");
			final String status = obj.getString("status");

			if (from.equalsIgnoreCase("friendsResponse")) {

				if (status.equals("1")) {
					if (obj.has("alert")) {
						String alert = obj.getString("alert");
						// The alert and its msg are each JSON stored inside strings, so they are
						// parsed in two steps: alert gives an object with "msg", and msg gives an
						// object whose "zh" text is the only part shown.
						JSONObject alert_obj = new JSONObject(alert);

						String msgJSON = alert_obj.getString("msg");

						// for specify language
						JSONObject msg_obj = new JSONObject(msgJSON);
						final String msg = msg_obj.getString("zh");

						// update UI show the message
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							}
						});
					}

				} else {
					// The error is likewise a JSON string holding code and msg; a missing key here
					// falls into the generic catch below.
					String error = obj.getString("error");

					JSONObject trans_obj = new JSONObject(error);
					final String code = trans_obj.getString("code");
					final String msg = trans_obj.getString("msg");

					Log.i(DEBUG_TAG, "code: " + code);
					Log.i(DEBUG_TAG, "msg: " + msg);

					// update UI show the error message
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle("Error: " + code);
							alert.setMessage(msg);
							alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
							alert.show();
						}
					});

				}

			}

		} catch (JSONException e) {

			// update UI show the error message
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle("Error");
					alert.setMessage("Server Response Error");
					alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

					alert.show();

				}
			});

		}
		// After any reply the pending list is requested again from page 1, which makes updateData
		// replace the whole list.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			((FriendMainActivity)getActivity()).getFriendListData(FriendMainActivity.TYPE_PENDING, 1);
			}
		});
		
	}

	@Override
	public void onServerError() {
		Log.i(DEBUG_TAG, "onServerError");
		if (getActivity() == null) {
			return;
		}

		// The strings are resolved before posting, while the activity check above has just passed.
		final String title = getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
		final String message = getResources().getString(R.string.COMMON_NETWORK_ERROR);

		// update UI show the error message
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(title);
				alert.setMessage(message);
				alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				alert.show();
			}
		});

	}

	public class MessageReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(DEBUG_TAG, "message receiver on receive");
			
			// The filter set in onCreate admits only this action, so every broadcast delivered
			// through it matches and calls updateData.
			if (action.equalsIgnoreCase("update_friends_pending_list_fragment")) {
				updateData();
			}		

		}
	}
}
