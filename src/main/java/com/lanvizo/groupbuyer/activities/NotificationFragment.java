/*
 * Shows a notification screen: it only inflates its layout and logs creation steps, holding no
 * data or state.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NotificationFragment extends Fragment 
{
	public static final String DEBUG_TAG = "NotificationFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.d(DEBUG_TAG, " onCreate()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		Log.d(DEBUG_TAG, " onCreateView()");
		
		// attachToRoot is false because the fragment manager adds the view to container itself.
		View v = inflater.inflate(R.layout.fragment_notification, container, false);
		
		return v;
	}
}
