/*
 * Fragment that only inflates the merchant comment layout and logs onCreate and onCreateView.
 * Passing false lets the fragment manager attach the returned view to the container. It keeps no
 * fields beyond the log tag and handles no input.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MerchantCommentFragment extends Fragment {
	private static final String DEBUG_TAG = "MerchantCommentFragment"; 	//for Debug Tag
	
	/*
	 * onCreate
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        
    }
	
	/*
	 * onCreateView, inflate content
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		//inflate, no need inflater pass to up level
		return inflater.inflate(R.layout.fragment_merchant_comment, container, false);
	}
}
