/*
 * Fragment that only inflates the member detail layout and logs its lifecycle steps. The layout is
 * not attached to the container here (false), because the fragment manager adds the returned view
 * to it. There is no state and no interaction.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MemberDetailFragment extends Fragment {
	private static final String DEBUG_TAG = "MemberDetailFragment"; 	//for Debug Tag
	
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
		return inflater.inflate(R.layout.fragment_member_detail, container, false);
	}
}
