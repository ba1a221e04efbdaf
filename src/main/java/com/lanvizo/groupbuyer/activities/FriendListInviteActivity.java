/*
 * Lists the phone's contacts with Hong Kong mobile numbers so the user can invite them, marking
 * those who are already friends. getData shows a progress dialog and asks AppManager for the
 * friend list. onServerResponse collects the existing friends' phone numbers and then calls
 * getContactList. getContactList reads the device contacts, requesting READ_CONTACTS first if
 * needed, and builds FriendInviteContent entries. showFriendInvite hands a copy of them to the
 * adapter. The search box filters that copy in place by name. If contact access is denied, the
 * activity finishes.
 */
package com.lanvizo.groupbuyer.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lanvizo.groupbuyer.activities.adapter.FriendListInviteAdapter;
import com.lanvizo.groupbuyer.activities.database.Contact;
import com.lanvizo.groupbuyer.activities.database.DataManager;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.FriendInviteContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListInviteActivity extends Activity implements OnServerResponseListener, HeaderFragment.OnButtonClickListener {
	private static final String DEBUG_TAG = "FdListInviteActivity";

	private AppManager appManager;
	private DataManager _dataManager;
	private ProgressDialog _progressDialog;
	private HeaderFragment _headerFragment;

	private RecyclerView _friendRecyclerView;
	private FriendListInviteAdapter _friendListInviteAdapter;
	private PullToRefreshScrollView _friendScrollView;
	private ILoadingLayout loadingLayout = null;
	private EditText _searchEditText;
	
	private RelativeLayout _noRecordView;

	/**
	 * Loaded from DataManager in getData, but only its size is used, for logging.
	 */
	private List<Contact> _contactListInDB;
	/**
	 * Full set of invite entries built by getContactList; the search filter reads from it.
	 */
	private List<FriendInviteContent> _friendInviteList;
	/**
	 * The list the adapter displays; the search filter clears and refills it in place so the
	 * adapter keeps the same list object.
	 */
	private List<FriendInviteContent> _filterFriendInviteList;
	/**
	 * Phone numbers of existing friends from the server, used to give matching contacts status 0.
	 */
	private List<String> _existingFriendMobileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_friend_list_invite);

		appManager = AppManager.getInstance(this);
		// Routes the result of getFriendList to onServerResponse or onServerError of this
		// activity.
		appManager.setOnServerResponseListener(this);

		_dataManager = DataManager.getInstance(this);
		
		_headerFragment = (HeaderFragment) getFragmentManager().findFragmentById(R.id.content_fragment_header);
		_headerFragment.setButtonsEnable(true, false);
		_headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

		_friendInviteList = new ArrayList<FriendInviteContent>();
		_filterFriendInviteList = new ArrayList<FriendInviteContent>();
		_existingFriendMobileList = new ArrayList<String>();

		_friendScrollView = (PullToRefreshScrollView) findViewById(R.id.friend_scroll_view);

		_friendScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				pullToRefresh();
			}
		});

		loadingLayout = _friendScrollView.getLoadingLayoutProxy();

		if (loadingLayout != null) {
			loadingLayout.setPullLabel(getResources().getString(R.string.DEAL_LIST_PULL_TO_REFRESH));
			loadingLayout.setReleaseLabel(getResources().getString(R.string.DEAL_LIST_RELEASE_TO_REFRESH));
			loadingLayout.setRefreshingLabel(getResources().getString(R.string.DEAL_LIST_REFRESHING));
		}
		
		_noRecordView = (RelativeLayout) findViewById(R.id.no_record_view);
		
		_friendRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		_friendRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		_friendRecyclerView.setNestedScrollingEnabled(false);

		_searchEditText = (EditText) findViewById(R.id.et_filter);
		_searchEditText.setSelected(false);
		_searchEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The adapter exists only once showFriendInvite has found at least one contact,
				// and that is also when this list is non-empty.
				if (_friendInviteList.size() != 0) {
					_filterFriendInviteList.clear();
					// Clearing in place rather than assigning a new list matters: the adapter
					// holds this list object.
					_friendListInviteAdapter.resetBackgroundColorCount();
					if (s.toString().length() == 0) {
						for (int i = 0; i < _friendInviteList.size(); i++) {
							_filterFriendInviteList.add(_friendInviteList.get(i));
						}
					} else {
						for (int i = 0; i < _friendInviteList.size(); i++) {
							// Case-insensitive substring match on the name, e.g. query "AN"
							// matches "Joanna".
							if (_friendInviteList.get(i).getName().toLowerCase().trim().contains(s.toString().toLowerCase())) {
								_filterFriendInviteList.add(_friendInviteList.get(i));
							}
						}
					}
					// With no matches the list is hidden and the adapter is not notified.
					if (_filterFriendInviteList.size() == 0) {
						_friendRecyclerView.setVisibility(View.GONE);
						_noRecordView.setVisibility(View.VISIBLE);
					} else {
						_friendRecyclerView.setVisibility(View.VISIBLE);
						_noRecordView.setVisibility(View.GONE);
						_friendListInviteAdapter.notifyDataSetChanged();
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		getData();
		checkAvailableApps();
	}

	@Override
	public void onHeaderButtonClick(int id) {
		switch(id) {
			// The header is set to a back icon on the left, and this button id closes the screen.
			case R.id.header_button_more:
				onBackPressed();
				break;
		}
	}

	private void getData() {
		Log.d(DEBUG_TAG, "getData");

		_contactListInDB = _dataManager.getContactList();

		// The server is always asked for the friend list, so contacts are read once it arrives.
		if (_contactListInDB.size() != 0) {
			Log.i(DEBUG_TAG, "contact list size: " + _contactListInDB.size());
		}
		// ProgressDialog.show is static, so calling it through the still-null field creates the
		// first dialog; later calls reshow the existing one.
		if(_progressDialog == null) { // get from server
			_progressDialog = _progressDialog.show(this, "", getString(R.string.loading_data_from_server), true);
		} else {
			_progressDialog.show();
		}
		appManager.getFriendList("1", 0, -1);
	}

	public void checkAvailableApps() {
		// Only logs whether the package is installed; the result is not stored.
		Log.i(DEBUG_TAG, "check whatsapp: " + appManager.checkAppInstall(getPackageManager(), "com.whatsapp"));
	}

	private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
		
		_progressDialog = _progressDialog.show(this, "", getString(R.string.loading_data_from_server), true);
		// The invite list is replaced so that re-reading contacts after the response does not
		// duplicate entries.
		_friendInviteList = new ArrayList<FriendInviteContent>();
		appManager.getFriendList("1", 0, -1);
	}

	public void getContactList(ContentResolver cr) {
		// Without permission this method only requests it; onRequestPermissionsResult with code 0
		// calls back here once it is granted.
		if (ContextCompat.checkSelfPermission(FriendListInviteActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			Log.i(getClass().getName(), "Need to grant permission.");
			
			// Both dialog buttons request the permission again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(FriendListInviteActivity.this, Manifest.permission.READ_CONTACTS)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FriendListInviteActivity.this);
				builder.setTitle("Contacts access needed");
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@TargetApi(23)
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 0);
					}
				});
				builder.setMessage("Please confirm Contacts access");
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@TargetApi(23)
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 0);
					}
				});
				builder.show();
			} else {
				ActivityCompat.requestPermissions(FriendListInviteActivity.this, new String[] { Manifest.permission.READ_CONTACTS }, 0);
			}
		} else {
			Log.i(getClass().getName(), "Permission is already granted.");
			
			Cursor phones = cr.query(Phone.CONTENT_URI, null, null, null, null);
			
			if (phones != null && phones.getCount() > 0) {
				phones.moveToFirst();
				
				List<String> tmpMobileList = new ArrayList<String>();
				
				try {
					do {
						String name = phones.getString(phones.getColumnIndex(Contacts.DISPLAY_NAME));
						String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						
						phoneNumber = parsePhoneNumberToStandardFormat(phoneNumber);
						
						/* only Hong Kong mobile number */
						if (phoneNumber.length() == 8 && checkPhoneNumber(phoneNumber)) {
							/* not my exsiting friend, label for inviting */
							int status = 1;
							// Existing friends are always added with status 0, even when repeated.
							// Other numbers already seen are skipped; the continue goes straight
							// to the moveToNext condition.
							if (_existingFriendMobileList.contains(phoneNumber)) {
								status =  0;
							} else {
								/* the number is in the list */
								if (tmpMobileList.contains(phoneNumber)) {
									Log.i(DEBUG_TAG, "duplicate -- " + phoneNumber);
									continue;
								}
							}
							
							FriendInviteContent friendContent = new FriendInviteContent(name, phoneNumber, status);
							
							tmpMobileList.add(phoneNumber);
							_friendInviteList.add(friendContent);
						}
					} while (phones.moveToNext());
					// Closed on the normal path; the finally block closes the cursor if an
					// exception left it open.
					phones.close();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showFriendInvite();
						}
					});
				} finally {
					if (!phones.isClosed()) {
						phones.close();
					}
				}
			} else {
				// With no contacts, showFriendInvite still runs so the no-record view appears and
				// the refresh indicator stops.
				if (phones != null) {
					phones.close();
				}
				Log.i(getClass().getName(), "phones == null");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFriendInvite();
					}
				});
			}
		}
	}

	protected void showFriendInvite() {
		// The adapter gets a copy, so filtering never changes _friendInviteList.
		_filterFriendInviteList = new ArrayList<FriendInviteContent>(_friendInviteList);
		
		if (_filterFriendInviteList.size() == 0) {
			_friendRecyclerView.setVisibility(View.GONE);
			_noRecordView.setVisibility(View.VISIBLE);
		} else {
			_friendRecyclerView.setVisibility(View.VISIBLE);
			_noRecordView.setVisibility(View.GONE);
			_friendListInviteAdapter = new FriendListInviteAdapter(this, _filterFriendInviteList);
			_friendRecyclerView.setAdapter(_friendListInviteAdapter);
		}
		
		// Runs on both branches, ending any pull-to-refresh in progress.
		_friendScrollView.onRefreshComplete();
	}

	@Override
	public void onServerResponse(byte[] responseData) {
		// Decoded with the platform default charset.
		String jsonData = new String(responseData);
		Log.d(DEBUG_TAG, jsonData);

		try {
			JSONObject obj = new JSONObject(jsonData);
			String from = obj.getString("from");

			// Only responses marked "friendslist" (any letter case) add numbers; other responses
			// still continue to the contact reading below.
			if (from.equalsIgnoreCase("friendslist")) {
				String result = obj.getString("data");
				JSONArray jsonArray = new JSONArray(result);
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject jsonObject = jsonArray.getJSONObject(index);
					jsonObject.getString("mem_name");
					String phone = jsonObject.getString("mem_tel");
					_existingFriendMobileList.add(phone);
				}
			}
		} catch (JSONException e) {
			// On a parse error the contacts are still read, using whatever numbers were collected
			// before the error.
			e.printStackTrace();
		}

		 _progressDialog.dismiss();
		// Contacts are read only after the friend numbers are known, so each entry's status
		// reflects the server list.
		getContactList(getContentResolver());
	}

	@Override
	public void onServerError() {
		 _progressDialog.dismiss();
		// On a server error the refresh indicator is stopped but contacts are not read.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_friendScrollView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 0:
				// Code 0 matches every request in this class; if the permission is granted the
				// contacts are loaded, and if it is denied or the result is empty the activity
				// closes.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getContactList(getContentResolver());
				} else {
					finish();
				}
				break;
		}
	}

	private String parsePhoneNumberToStandardFormat(String number) {
		// Removes the "+852" prefix, spaces and hyphens, e.g. "+852 5123-4567" becomes "51234567".
		return number.replace("+852", "").replace(" ", "").replace("-", "");
	}

	private boolean checkPhoneNumber(String number) {
		// Accepts numbers whose first digit is 5, 6 or 9.
		return number.startsWith("6") || number.startsWith("9") || number.startsWith("5");
	}
}
