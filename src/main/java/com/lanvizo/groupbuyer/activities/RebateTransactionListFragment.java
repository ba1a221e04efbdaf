/*
 * Shows the member's rebate totals, each with its created date, as a paged pull-to-refresh list.
 * Page 1 is requested when the view is built and again on pull-to-refresh. Each time the last row
 * becomes visible, the next page is requested. _page and _item are shared between the request side
 * and onServerResponse: a reply arriving while _page is 1 rebuilds the list and drops the adapter,
 * and any other reply appends its rows at index _item. Status "-1" means no rows, while other
 * replies carry a data array, and network failures raise an alert.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.AlertDialog;
import android.app.Fragment;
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

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvizo.groupbuyer.activities.adapter.RebateTransactionListAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.listener.OnServerResponseListener;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.RebateTransaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RebateTransactionListFragment extends Fragment 
                                           implements OnServerResponseListener,PullToRefreshBase.OnLastItemVisibleListener
{
	private static final String DEBUG_TAG = "RebateTransListFragment";
    private AppManager appManager;
    private UserConfig userConfig;
    private PullToRefreshListView _rebateTransactionListView;
    private RebateTransactionListAdapter _rebateTransactionListAdapter;
    private List<RebateTransaction> _rebateTransactionList;
    /**
     * Page number of the most recent request, starting at 1.
     */
    private int _page = 1;
    /**
     * Number of rows stored so far, used as the insertion index for the next row.
     */
    private int _item = 0;
    private String _memberId;
    /**
     * Stays true from the moment a next page is requested until a non-empty page has been
     * rendered, a first page comes back empty or a reply cannot be read, so repeated last-item
     * events ask for only one page.
     */
    private Boolean _loadingMore = false;
    private LinearLayout _loadingView;
    private ProgressDialog _progressDialog;
    private ILoadingLayout loadingLayout = null;
    private RelativeLayout _noRecord;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, " onCreate()");
        appManager = AppManager.getInstance(getActivity());
        userConfig = UserConfig.getInstance(getActivity());
        _memberId = (String)userConfig.getAppDataByKey(
        		this.getResources().getString(R.string.KEY_LOGIN_MEMBER_ID),
        		"",
        		UserConfig.SHARE_PREFERENCES_MODE_STRING
        		);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container, 
    		Bundle savedInstanceState) 
    {
        Log.d(DEBUG_TAG, " onCreateView()");
    	View v = inflater.inflate(
                R.layout.fragment_rebate_list,
                container,
                false
                );
        _rebateTransactionListView = (PullToRefreshListView) v.findViewById(R.id.rebate_list_view);
        _rebateTransactionListView.setOnLastItemVisibleListener(this);
        _rebateTransactionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
        	@Override
        	public void onRefresh(
    				PullToRefreshBase<ListView> refreshView) {
        		pullToRefresh();
        	}
        });
        			
		_loadingView = (LinearLayout) v.findViewById(R.id.rebate_progress_layout);
		loadingLayout =_rebateTransactionListView.getLoadingLayoutProxy();
		if(loadingLayout != null){
			loadingLayout.setPullLabel(this.getResources().getString(R.string.DEAL_LIST_PULL_TO_REFRESH));
			loadingLayout.setReleaseLabel(this.getResources().getString(R.string.DEAL_LIST_RELEASE_TO_REFRESH));
			loadingLayout.setRefreshingLabel(this.getResources().getString(R.string.DEAL_LIST_REFRESHING));
		}
		_noRecord = (RelativeLayout)v.findViewById(R.id.noRecord);
		_progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_data_from_server), true);
        appManager.setOnServerResponseListener(this);
        // The counters are reset so a recreated view starts again from the first page.
        _page = 1;
        _item = 0;
        appManager.getRebateTransactionList(_memberId,_page);
        return v;
    }
    
    private void pullToRefresh() {
		Log.d(DEBUG_TAG, "pullToRefresh");
	    // Pull-to-refresh restarts at page 1, so the reply replaces the list rather than extending
	    // it.
	    _page = 1;
	    _item = 0;	
	    appManager.getRebateTransactionList(_memberId,_page);
	}
    
    @Override
	public void onServerResponse(byte[] response) {
	       String jsonData = new String(response);
	       Log.i(DEBUG_TAG,jsonData);
	       if(getActivity() == null)
	       {
	    	   return;
	       }
	       try {
	    	   JSONObject obj = new JSONObject(jsonData);
	    	   // Which page a reply belongs to is taken from _page at the moment the reply
	    	   // arrives.
	    	   if(_page == 1)
	           {
	           	   _rebateTransactionList = new ArrayList<RebateTransaction>();
	               _rebateTransactionListAdapter = null;
	           }
	    	   
	    	   // The value is not used; reading it makes a reply without "from" throw and go to
	    	   // the catch block.
	    	   obj.getString("from");
	    	   String result = obj.getString("status");
	    	  
	    	   // For page 1 this shows the no-record panel and clears _loadingMore. For a later
	    	   // page only the footer is hidden and _loadingMore stays true, so later last-item
	    	   // events request no further page.
	    	   if(result.equals("-1"))
	           {
	        	   Log.i(DEBUG_TAG,"No rebate Record found");
	        	   
	        	   getActivity().runOnUiThread(new Runnable(){
	        		   
		       			   
					@Override
					public void run() {
						_loadingView.setVisibility(LinearLayout.GONE);
			            if(_page == 1)
			            {
			            	_noRecord.setVisibility(RelativeLayout.VISIBLE);
			            	_rebateTransactionListView.onRefreshComplete();
			            	_loadingMore = false;
			            }
						_progressDialog.dismiss();
							
					}
	        	   });
	            }
	            else
	            {
	        	   String data = obj.getString("data");	
		           JSONArray jsonArray=new JSONArray(data);
	               for(int i=0;i<jsonArray.length();i++)
		           {
		               JSONObject jsonObject=jsonArray.getJSONObject(i);
		               String totalAmount=jsonObject.getString("total_amount");
			           String createdDate=jsonObject.getString("created_date");
					   // Rows land in order at the end of the list. For example, page 1 with 3
					   // rows fills indexes 0 to 2 and leaves _item at 3, and page 2 with 2 rows
					   // then fills indexes 3 and 4 and leaves _item at 5.
					   _rebateTransactionList.add(_item,new RebateTransaction(totalAmount,createdDate));
					   _item++;
				  }
				  getActivity().runOnUiThread(
						       new Runnable(){
						      @Override
						      public void run() {
			   					    // The no-record panel appears only when page 1 brings no rows.
			   					    // An empty later page still goes to the else branch and clears
			   					    // _loadingMore, so the next last-item event asks for the page
			   					    // after it.
			   					    if(_rebateTransactionList.size()== 0 && _page == 1)
			   					    {	
			   						    _noRecord.setVisibility(RelativeLayout.VISIBLE);
			   						    _progressDialog.dismiss();
			   					    }
			   					    else
			   					    {								
			   						    _noRecord.setVisibility(RelativeLayout.GONE);
			   						    // The adapter is null after every page-1 reply, so the
			   						    // first page gets a new adapter. Later pages hand the
			   						    // grown list to the existing adapter and notify it.
			   						    if(_rebateTransactionListAdapter == null)
			   						    {
			   							    _rebateTransactionListAdapter =  new RebateTransactionListAdapter(
																 getActivity(),
																 _rebateTransactionList
																 );
							                _rebateTransactionListView.setAdapter(_rebateTransactionListAdapter);
			   						    }
			   						    else
			   						    {
							                _rebateTransactionListAdapter.updateRebateTransactionList(_rebateTransactionList);
			   								_rebateTransactionListAdapter.notifyDataSetChanged();
			   						    }
			   						    // A new fragment transaction is started for each render
			   						    // and handed to the adapter.
			   						    FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
			   						    _rebateTransactionListAdapter.passFragmentTransaction(fragmentTransaction);
    						            _rebateTransactionListView.onRefreshComplete();
       						 	        _loadingMore = false;
       						 	        _loadingView.setVisibility(LinearLayout.GONE);
    		  							_progressDialog.dismiss();
			   					    }
	       				    }
	       				 });
	            }
		    }
		        catch (JSONException e) 
		    {
		       // A malformed reply closes the dialog at once, and the paging state is rolled back
		       // on the UI thread.
		       _progressDialog.dismiss();
			  e.printStackTrace();
			  getActivity().runOnUiThread(new Runnable(){
				  @Override
				  public void run() {
					  // A failed next page is asked for again on the next last-item event.
					  if(_page > 1)
					  {
						  _page--;
					  }
					  _rebateTransactionListView.onRefreshComplete();
					  _loadingMore = false;
					  _loadingView.setVisibility(LinearLayout.GONE);
				  }
			  });
		    }
	}
     
	@Override
	public void onPause()
	{
		Log.i(DEBUG_TAG, "onPause");
		// The counters are kept so the next page continues the list already shown.
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		Log.i(DEBUG_TAG, "onResume");
		super.onResume();
	}

	/**
	 * Only the dialog and the alert are handled here; _page, _item and _loadingMore keep their
	 * values.
	 */
	@Override
	public void onServerError() 
	{
		if(getActivity() == null)
		{
			return;
		}
		_progressDialog.dismiss();
		final String title = this.getResources().getString(R.string.COMMON_NETWORK_ERROR_TITLE); 
		final String message = this.getResources().getString(R.string.COMMON_NETWORK_ERROR);
		getActivity().runOnUiThread(
				new Runnable(){
					@Override
					public void run() 
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(title);
						alert.setMessage(message);
						// The button's listener does nothing, so pressing it only closes the
						// alert.
						alert.setPositiveButton(R.string.COMMON_CONTINUE, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alert.show();
					}
    		});
	}
	@Override
	public void onLastItemVisible() 
	{
       Log.i(DEBUG_TAG, "last item visible --  page: " + _page);
	   // This guard keeps a single next-page request in flight, because the last-item event can
	   // fire again before the reply arrives.
	   if(_loadingMore == false)
	   {
		   _loadingMore = true;
		   _loadingView.setVisibility(LinearLayout.VISIBLE);
		   // For example, with page 1 shown, _page goes from 1 to 2 and page 2 is requested.
		   _page++;
		   appManager.getRebateTransactionList(_memberId,_page);
	   }
	}
}
