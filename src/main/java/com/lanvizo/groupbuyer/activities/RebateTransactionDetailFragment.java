/*
 * Shows the rebate entries for one created date in a pull-to-refresh list. The member id comes
 * from the user config and the date from the fragment arguments. The same request goes through the
 * app manager when the view is built and on each pull-to-refresh. Replies come back through the
 * server-response listener callbacks: onServerResponse either fills the list or shows the
 * no-record panel, and onServerError shows an alert. The blocking progress dialog opened in
 * onCreateView is dismissed on the reply-handling paths.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvizo.groupbuyer.activities.adapter.RebateTransactionDetailListAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.RebateTransactionDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RebateTransactionDetailFragment extends Fragment implements OnServerResponseListener
{
	private static final String DEBUG_TAG = "RebateTransDetailFrag";
	private AppManager appManager;
	private UserConfig userConfig;
	private String _memberId;
	private String _createdDate;
	private String _friendType;
	private String _type;
	private PullToRefreshListView _rebateTransactionDetailListView;
	private RebateTransactionDetailListAdapter _rebateTransactionDetailListAdapter;
	private List<RebateTransactionDetail> _rebateTransactionDetailList;
	private ProgressDialog _progressDialog;
	private ILoadingLayout loadingLayout = null;
	private RelativeLayout _noRecord;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, " onCreate()");
		appManager = AppManager.getInstance(getActivity());
		userConfig = UserConfig.getInstance(getActivity());
		// Falls back to an empty string when no member id is stored, and the request is then sent
		// with that value.
		_memberId = (String)userConfig.getAppDataByKey(
				this.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID),
				"",
				UserConfig.SHARE_PREFERENCES_MODE_STRING
				);
		// Each missing argument becomes an empty string, so these three fields are null only when
		// the fragment has no arguments at all. Only _createdDate is sent with the request.
		if(this.getArguments() != null)
		{
			_createdDate = (this.getArguments().getString("create_date") == null ? "" : this.getArguments().getString("create_date"));
			_type = (this.getArguments().getString("type") == null ? "" : this.getArguments().getString("type"));
			_friendType = (this.getArguments().getString("friend_type") == null ? "" : this.getArguments().getString("friend_type"));
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, " onCreateView()");
		View v = inflater.inflate(
				R.layout.fragment_rebate_list,
				container,
				false
				);
		_rebateTransactionDetailListView = (PullToRefreshListView) v.findViewById(R.id.rebate_list_view);
		// A refresh repeats the same member and date request, and the whole list is then rebuilt
		// from the new reply.
		_rebateTransactionDetailListView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pullToRefresh();
			}

		});
		// The labels are set only when the list supplies a loading-layout proxy.
		loadingLayout =_rebateTransactionDetailListView.getLoadingLayoutProxy();
		if(loadingLayout != null){
			loadingLayout.setPullLabel(this.getResources().getString(R.string.DEAL_LIST_PULL_TO_REFRESH));
			loadingLayout.setReleaseLabel(this.getResources().getString(R.string.DEAL_LIST_RELEASE_TO_REFRESH));
			loadingLayout.setRefreshingLabel(this.getResources().getString(R.string.DEAL_LIST_REFRESHING));
		}
		_progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);
		// The listener is registered before the request is sent, so the reply is delivered to
		// onServerResponse.
		appManager.setOnServerResponseListener(this);
		appManager.getRebateTransactionDetailList(_memberId,_createdDate);
		_noRecord = (RelativeLayout) v.findViewById(R.id.noRecord);
		return v;
	}
	private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
		appManager.getRebateTransactionDetailList(_memberId,_createdDate);
		
	}
	@Override
	public void onServerResponse(byte[] response) {
		// The list is rebuilt on every reply, so a refresh replaces the rows instead of appending
		// to them.
		_rebateTransactionDetailList = new ArrayList<RebateTransactionDetail>();
		String jsonData = new String(response);
		// Once the fragment has no activity, the reply is dropped before any parsing or view work.
		if(getActivity() == null)
		{
			return;
		}
		try {
			JSONObject obj = new JSONObject(jsonData);
			
			// getString throws JSONException when a key is missing, which sends control to the
			// catch block and the no-record panel.
			final String from = obj.getString("from");
			String result = obj.getString("status");
			// Replies tagged with any other source are ignored here.
			if(from.equalsIgnoreCase("rebateTransactionDetail"))
			{
				// Only status "1" carries rows; any other status shows the no-record panel.
				if(result.equals("1"))
				{
					final String data =  obj.getString("data");
					JSONArray jsonArray=new JSONArray(data);
					// Every element must have all six keys. One missing key throws and abandons
					// the whole reply, so none of its rows are shown.
					for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject jsonObject=jsonArray.getJSONObject(i);
						String friendId=jsonObject.getString("Friend_id");
						String type=jsonObject.getString("type");
						String friendType=jsonObject.getString("friend_type");
						String amount=jsonObject.getString("amount");
						String createdAt=jsonObject.getString("created_at");
						String status=jsonObject.getString("status");
						_rebateTransactionDetailList.add(new RebateTransactionDetail(friendId,type,friendType,amount,createdAt,status));
					}
					
					// The view changes are posted to the UI thread, and the progress dialog is
					// dismissed there after the list or the empty panel is shown.
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A successful reply with an empty array is shown like a failed one:
							// the list is hidden and the no-record panel is shown.
							if(_rebateTransactionDetailList.size()== 0 )
							{	
								_noRecord.setVisibility(ListView.VISIBLE);
								_rebateTransactionDetailListView.setVisibility(ListView.GONE);
							}
							else
							{	
								// A new adapter is built for each reply. onRefreshComplete stops
								// the pull-to-refresh spinner when the reply answered a pull.
								_rebateTransactionDetailListAdapter = new RebateTransactionDetailListAdapter(getActivity(),_rebateTransactionDetailList);
								_rebateTransactionDetailListView.setAdapter(_rebateTransactionDetailListAdapter);
								_rebateTransactionDetailListView.onRefreshComplete();
								_rebateTransactionDetailListView.setVisibility(ListView.VISIBLE);
								_noRecord.setVisibility(ListView.GONE);
							}
							_progressDialog.dismiss();
						}
					});
				}
				else
				{
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							_progressDialog.dismiss();
							_noRecord.setVisibility(ListView.VISIBLE);
							_rebateTransactionDetailListView.setVisibility(ListView.GONE);
						}
					});
				}
			}
   		} catch (JSONException e) {
   			  // A malformed reply ends the same way as a failed status: the dialog closes and the
   			  // no-record panel replaces the list.
   			  _progressDialog.dismiss();
   			  e.printStackTrace();
   			  _noRecord.setVisibility(ListView.VISIBLE);
   			  _rebateTransactionDetailListView.setVisibility(ListView.GONE);
   		}
		
	}
	@Override
	public void onServerError() {
		// The dialog is closed before the activity check, and the alert is shown on the UI thread
		// only while an activity is attached.
		_progressDialog.dismiss();
		if(getActivity() == null)
		{
			return;
		}
		final String title = this.getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE);
		final String message = this.getResources().getString(R.string.COMMON_NETWORK_ERROR);
		getActivity().runOnUiThread(
				new Runnable(){
					@Override
					public void run() {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(title);
						alert.setMessage(message);
						alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
					}
    		});
		
	}

}
