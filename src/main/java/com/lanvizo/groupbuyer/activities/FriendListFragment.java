/*
 * Shows one paged list of friends, with paging state and requests owned by the hosting
 * FriendMainActivity, which every call casts getActivity() to. Swipe-to-refresh asks that activity
 * for page 1, and scrolling to the last row asks for the next page. The data arrives as a JSON
 * string held by AppManager. A local broadcast "update_friends_list_fragment" tells the fragment
 * to read it. updateData then appends the parsed entries, or replaces them on page 1, and rebuilds
 * the adapter. The receiver is registered in onStart and removed in onStop, so updates are only
 * picked up while the fragment is started.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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

public class FriendListFragment extends Fragment implements OnServerResponseListener {
	
	public static final String DEBUG_TAG = FriendListFragment.class.getSimpleName();

	private AppManager appManager;
	private UserConfig userConfig;
	private ProgressDialog _progressDialog;
	
	/**
	 * Read from the "key_friend_list_type" argument, defaulting to TYPE_STAR, and passed to every
	 * FriendMainActivity call so the activity answers with that type's page state and data.
	 */
	private int _friendListType;
	private int _currentType;
	/**
	 * True until the intro alert has been shown once; the preference "KEY_STAR_FRIEND_ALERT"
	 * defaults to true and is set to false when the view is first created.
	 */
	private boolean _fristTime;
	private String _data;
	private List<Object> _friendList;
	private List<Object> _filterFriendList;
	private FriendListAdapter _friendListadapter;
	
	private SwipeRefreshLayout _friendListLayout;
	private ILoadingLayout loadingLayout = null;
	private LinearLayout _loadingView;
	private RelativeLayout _noRecordView;
	private RecyclerView _friendRecyclerView;
	/**
	 * Insertion index into _friendList; reset to 0 on page 1, so later pages are added after the
	 * entries already present.
	 */
	private int _item = 0;
	/**
	 * Keeps onScrolled, which fires many times per scroll, from requesting the same next page
	 * repeatedly; cleared only after a non-empty result is displayed.
	 */
	private Boolean _loadingMore = false;
	
	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;

	public FriendListFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, " onCreate()");

		// setup data manager object
		appManager = AppManager.getInstance(getActivity());
		userConfig = UserConfig.getInstance(getActivity());

		_fristTime = appManager.getBooleanPreferenceForKey("KEY_STAR_FRIEND_ALERT", true);
		_currentType = 1;
		_friendList = new ArrayList<Object>();
		
		_messageReceiver = new MessageReceiver();
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("update_friends_list_fragment");
	}

	@Override
	public void onStart() {
		// Paired with the unregister in onStop; broadcasts sent while the fragment is stopped are
		// not received.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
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

		View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
		
		_friendListLayout = (SwipeRefreshLayout) view.findViewById(R.id.friend_list_layout);
		_friendListLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				pullToRefresh();
			}
		});
		_loadingView = (LinearLayout) view.findViewById(R.id.friend_list_progress_layout);
		
		_friendRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		_friendRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		_friendRecyclerView.setNestedScrollingEnabled(true);
		_friendRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			
			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
				final int totalItem = _friendList.size();

				// Triggers when the last visible position is the last index, e.g. 20 loaded items
				// and position 19 on screen.
				if(lastVisibleItem == totalItem-1) {
					boolean hasNextPage = ((FriendMainActivity)getActivity()).getFriendListHasNextPage(_friendListType);
					
					if(hasNextPage && !_loadingMore) {
						_loadingMore = true;
						_loadingView.setVisibility(View.VISIBLE);
						// Asks for the page after the one the activity reports as current, e.g.
						// current page 2 requests page 3.
						int page = ((FriendMainActivity)getActivity()).getFriendListCurrentPage(_friendListType);
						((FriendMainActivity)getActivity()).getFriendListData(_friendListType, page + 1);
					}
				}
			}
		});
		
		_noRecordView = (RelativeLayout) view.findViewById(R.id.no_record_view);
		
		// Without arguments no initial request is made and _friendListType stays 0.
		if (getArguments() != null) {
			_friendListType = getArguments().getInt("key_friend_list_type", FriendMainActivity.TYPE_STAR);
			((FriendMainActivity)getActivity()).getFriendListData(_friendListType, 1);
		}
		
		/* first time alert */
		if (_fristTime) {
			// The preference is saved before the dialog is shown, so the alert is not shown again
			// even if it is dismissed without pressing the button.
			appManager.savePreferenceForKey("KEY_STAR_FRIEND_ALERT", false);
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.friend);
			alert.setMessage(R.string.friend_desc);
			alert.setPositiveButton(R.string.COMMON_CONTINUE, null);
			alert.show();
		}

		return view;
	}
	
	private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
		((FriendMainActivity)getActivity()).getFriendListData(_friendListType, 1);
	}
	
	public void updateData() {
		final int page = ((FriendMainActivity)getActivity()).getFriendListCurrentPage(_friendListType);
		// The page number from the activity decides between replacing the list (page 1) and
		// appending to it (later pages).
		if (page == 1) {
			_item = 0;
			_friendList = new ArrayList<Object>();
		}
		
		String result = appManager.getFriendListData();
		
		// An empty string is treated as no records: the list is hidden and the swipe spinner is
		// stopped.
		if (result.equals("")) {
			_friendRecyclerView.setVisibility(View.GONE);
			_noRecordView.setVisibility(View.VISIBLE);
			_friendListLayout.setRefreshing(false);
		} else {
			try {
				JSONArray jsonArray = new JSONArray(result);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject jsonObject = jsonArray.getJSONObject(index);

					String mem_id = jsonObject.getString("mem_id");
					String friend_id = "";
					String icon = "";
					String name = jsonObject.getString("mem_name");
					String fname = jsonObject.getString("mem_fname");
					String lname = jsonObject.getString("mem_lname");
					String gender = jsonObject.getString("mem_gender");
					String friendType = jsonObject.getString("friends_type");
					
					if (_friendListType == FriendMainActivity.TYPE_STAR) {
						// icon and friend_id are left as empty strings; because _item equals the
						// list size, each add appends.
						_friendList.add(_item, new FriendListContent(friendType, icon, name, fname, lname, gender, mem_id, friend_id));
					} else {
						_friendList.add(_item, new FriendListContent(friendType, icon, name, fname, lname, gender, mem_id, friend_id));
					}
					
					_item++;
				}

				// View changes are posted with runOnUiThread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_friendList.size() == 0) {
							_friendRecyclerView.setVisibility(View.GONE);
							_noRecordView.setVisibility(View.VISIBLE);
						} else {
							_friendListLayout.setVisibility(View.VISIBLE);
							_friendRecyclerView.setVisibility(View.VISIBLE);
							_noRecordView.setVisibility(View.GONE);
							// Each update copies the full list into a new adapter rather than
							// notifying an existing one.
							_filterFriendList = new ArrayList<Object>(_friendList);
							_friendListadapter = new FriendListAdapter(getActivity(), _filterFriendList, "friendList");
							_friendRecyclerView.setAdapter(_friendListadapter);
							_friendListadapter.notifyDataSetChanged();
							// Assumes 20 items per page and jumps to the first item of the newest
							// page, e.g. page 3 scrolls to position 40.
							_friendRecyclerView.scrollToPosition((page - 1) * 20);
							_loadingMore = false;
							_loadingView.setVisibility(View.GONE);
							_friendListLayout.setRefreshing(false);
						}
					}
				});

			} catch (JSONException e) {
				// Malformed JSON shows the no-record view in place of the list.
				e.printStackTrace();
				_friendRecyclerView.setVisibility(View.GONE);
				_noRecordView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onServerResponse(byte[] responseData) {
		_progressDialog.dismiss();
	}

	@Override
	public void onServerError() {
		_progressDialog.dismiss();
	}
	
	/**
	 * Calls updateData only for the update action, comparing the action case-insensitively.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent){
			String action = intent.getAction();
			Log.i(DEBUG_TAG, "message receiver on receive");
			
			if(action.equalsIgnoreCase("update_friends_list_fragment")){
				updateData();
			}
		}
	}
}
