/*
 * Shows the first available e-coupon of one merchant and lets the user share it to another app.
 * onCreate reads the merchant from the fragment arguments, and onCreateView starts loadCoupon.
 * That method's background task fetches the merchant's coupons through AppManager and hands the
 * list to displayCoupons on the UI thread. _couponList holds the last finished result and is read
 * by both the display code and the share callback. _loadingTask holds the running task so that a
 * new load or onDestroy can cancel it.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.ECoupon;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.AutoScaleImageView;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.List;

public class MerchantCouponFragment extends Fragment implements View.OnClickListener{
	private static final String DEBUG_TAG = "MerchantCouponFragment";
	/**
	 * Argument key under which the caller must put the MerchantDetails parcelable before the
	 * fragment is created.
	 */
	public static final String INTENT_MERCHANT = "intentMerchanat";	
	
	private ImageLoader imgLoader;
	
	private View _infoView;
    private AutoScaleImageView _couponImageView;
    private TextView _titleTextView; 
    private TextView _descTextView; 
    private TextView _tncTextView; 
    private TextView _noDataTextView; 
    private View _progressView;     
    
    private MerchantDetails _merchant;
    /**
     * Holds the list from the most recent load that finished without cancellation and stays null
     * until then; only its first element is ever shown or shared.
     */
    private List<ECoupon> _couponList;
    
    /**
     * Set by loadCoupon and cleared when the task finishes or is cancelled, so a non-null value
     * means a load may still be running.
     */
    private AsyncTask<Void, Void, List<ECoupon>> _loadingTask;
        
    @Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Log.d(DEBUG_TAG, "onAttach");
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState){   	
        super.onCreate(savedInstanceState);
        
        Log.d(DEBUG_TAG, "onCreate");
        
        // retrieve input from arguments
        Bundle bundle = getArguments();
        // The background load later reads this merchant's id, so the arguments must carry it.
        _merchant = bundle.getParcelable(INTENT_MERCHANT);        
        
        // init image loader
        imgLoader = AppManager.getInstance(getActivity()).getImageLoader();        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(DEBUG_TAG, "onCreateView");
    	
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_merchant_coupon, container, false);        

        // init views
        _infoView = view.findViewById(R.id.mer_coupon_layout_info);        
        _couponImageView = (AutoScaleImageView)view.findViewById(R.id.mer_coupon_image_coupon);
        _titleTextView = (TextView)view.findViewById(R.id.mer_coupon_text_title);
        _descTextView = (TextView)view.findViewById(R.id.mer_coupon_text_description);
        _tncTextView = (TextView)view.findViewById(R.id.mer_coupon_text_tnc);
        _noDataTextView = (TextView)view.findViewById(R.id.mer_coupon_text_no_data);
        _progressView = view.findViewById(R.id.mer_coupon_progress_bar);
        
        ImageButton shareBn = (ImageButton)view.findViewById(R.id.mer_coupon_button_share);
        shareBn.setOnClickListener(this);
        
        // load coupon
        loadCoupon();
        
        return view;
    }

    @Override
	public void onStart(){
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");        
    }
    
    @Override
	public void onResume(){
		super.onResume();
		Log.d(DEBUG_TAG, "onResume");
	}
    
    @Override
	public void onPause(){
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
    }    
    
    @Override
	public void onStop() {       
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }
    
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.d(DEBUG_TAG, "onDestroyView");
	}
	
	@Override
    public void onDestroy() {
    	// A cancelled AsyncTask does not run onPostExecute, so a fetch still in flight cannot
    	// update views of a fragment that is being destroyed.
    	if(_loadingTask != null){
    		_loadingTask.cancel(true);
    		_loadingTask = null;
    	}
		
		super.onDestroy();
		Log.d(DEBUG_TAG, "onDestroy");
	}
    
    @Override
	public void onDetach(){
		super.onDetach();
		Log.d(DEBUG_TAG, "onDetach");
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.mer_coupon_button_share:
				shareCoupon();
				break;
				
			default:
				break;
		}
	}	
	
	private void loadCoupon(){
		// Any earlier load is cancelled first so that only the newest task can publish into
		// _couponList.
		if(_loadingTask != null){
			_loadingTask.cancel(true);
			_loadingTask = null;
		}
		
		// create execution task
    	AsyncTask<Void, Void, List<ECoupon>> task = new AsyncTask<Void, Void, List<ECoupon>>(){   		    	
    		
	   		 protected void onPreExecute(){    			 
	   			 _progressView.setVisibility(View.VISIBLE);	   			 
	   		 }
	   		 
	   		 @Override
	   		 protected List<ECoupon> doInBackground(Void... params) {    			 	   					
	   			// Runs on a worker thread and returns whatever AppManager gives for the merchant
	   			// id; displayCoupons calls size() on it, so an empty list is what shows the
	   			// no-data text.
	   			List<ECoupon> result = AppManager.getInstance(getActivity()).loadAvailableMerchantCoupons(_merchant.getId()); 
	   			return result;    			 	
	   		 }
	   		     	    
	   		 protected void onPostExecute(List<ECoupon> resultList) {
	   			 // Hides the spinner that onPreExecute showed before the result is applied.
	   			 _progressView.setVisibility(View.GONE);
	   			 	   				    			 
	   		     // Only an uncancelled task stores its list, updates the views and clears the task
	   		     // field.
	   		     if(!this.isCancelled()){	   		    	 	   		    	 	   		    	 	   		    	 	   		    	 	   		    	 	   		    	 	   		    	 	   		    	 	   		    	 	   		 
	   		    	_couponList = resultList;	   		    		   		    	
	   		    	
	   		    	displayCoupons();	   		    	   		    	
	   		    	_loadingTask = null;
	    		}    			 	
	   		 }	    	 	 
	   	};
	   	task.execute();
	   	// The field is set right after execute(), but onPostExecute runs later on the UI thread,
	   	// so the null written there is not overwritten by this line.
	   	_loadingTask = task;
	}	
	
	private void displayCoupons(){
		// An empty list swaps the info panel for the no-data text, and a non-empty list does the
		// reverse, so exactly one of the two is visible.
		if(_couponList.size() <= 0){
			_infoView.setVisibility(View.GONE);
			_noDataTextView.setVisibility(View.VISIBLE);
		}
		else{
			_noDataTextView.setVisibility(View.GONE);
			_infoView.setVisibility(View.VISIBLE);
			
			// determine current language
			String lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
			
			// display only the first coupon
			ECoupon coupon = _couponList.get(0);
			_titleTextView.setText(coupon.getTitle(lang));
			_descTextView.setText(coupon.getDescription(lang));
			// The language name chooses which translation the title, description and terms getters
			// return.
			_tncTextView.setText(constructTncString(coupon.getTnc(lang)));		
			
			// load image
			imgLoader.displayImage(coupon.getImage(), _couponImageView);
		}		
	}		
	
	/**
	 * Builds the title string followed by one formatted line per entry. For example, entries A and
	 * B give title, newline, format(A), newline, format(B), and an empty array gives the title
	 * alone.
	 */
	private String constructTncString(String[] tncArray){		
		String tncString = getString(R.string.MERCHANT_COMMON_TNC_TITLE);
		for(String tnc:tncArray){
			tncString += ("\n" + getString(R.string.MERCHANT_COMMON_TNC_FORMAT, tnc));
		}
		return tncString;		
	}
	
	/**
	 * Lists activities that accept a plain-text ACTION_SEND and sends the coupon to the one the
	 * user picks. The intent is created here, but its target and text are filled in only inside
	 * the callback.
	 */
	private void shareCoupon(){
		Intent waIntent = new Intent(Intent.ACTION_SEND);
    	waIntent.setType("text/plain");   
    	
    	final Activity activity = getActivity();
    	DialogUtils.showActivityListDialog(activity, waIntent, R.string.DEAL_DESC_SHARE_TO, new DialogUtils.OnActivitySelectListener(){

			@Override
			public void onActivitySelect(ResolveInfo info) {
				String packageName = info.activityInfo.packageName;
				
				Log.d(DEBUG_TAG, packageName);
				
				String lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
				// Shares the same first coupon that is displayed. Nothing is shared until a
				// finished load has yielded at least one coupon.
				if(_couponList == null || _couponList.isEmpty()){
					return;
				}
				ECoupon coupon = _couponList.get(0);
				
				// The share URL is the formatted resource with the coupon id as its only argument.
				String couponUrl = getString(R.string.API_CONSTANT_PATH_ECOUPON_SHARE, Integer.toString(coupon.getId()));
				
				String content = "";
				// Targets whose package name contains one of these fragments get the bare URL.
				// Every other target gets a sentence built from the merchant name, the coupon
				// title and the URL in the current language.
				if(packageName.contains("com.facebook") || packageName.contains("android.apps.plus") || 
				   packageName.contains("com.twitter") || packageName.contains("sina.weibo")){
					content = couponUrl;
				}
				else{
					content = getString(R.string.MERCHANT_ECOUPON_SHARE_CONTENT_V310, 						 
						                _merchant.getName(lang), 
						                coupon.getTitle(lang), 
						                couponUrl);
				}				    			
    			
				// Naming the chosen class makes the send explicit, so it goes straight to the
				// picked activity and no second chooser appears.
				waIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    			waIntent.putExtra(Intent.EXTRA_TEXT, content);
    			activity.startActivity(waIntent);
			}				
    	});		
	}	
}
