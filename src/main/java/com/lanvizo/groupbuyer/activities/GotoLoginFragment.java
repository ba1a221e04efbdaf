/*
 * Shows a single login button that opens the mobile payment login screen.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class GotoLoginFragment extends Fragment {
	public static final String DEBUG_TAG = "GotoLoginFragment";

	Button gotoLoginBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.d(DEBUG_TAG, " onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		Log.d(DEBUG_TAG, " onCreateView()");

		View view = inflater.inflate(R.layout.fragment_goto_login, container, false);		

		gotoLoginBtn = (Button) view.findViewById(R.id.login_btn);
		// The label is set in code as well as in the layout, so the button always reads the login
		// string.
		gotoLoginBtn.setText(R.string.login);
		
		gotoLoginBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// Starts the login activity with no extras; this fragment does not wait for a
				// result from it.
				Intent in = new Intent(getActivity(), MobilePaymentLoginActivity.class);
				startActivity(in);
			}
		});
		
		return view;
	}	

}
