/*
 * Main menu fragment that turns a RadioGroup of menu buttons into selection events for its host
 * activity. onAttach requires the activity to implement OnMainMenuSelectListener. onCheckedChanged
 * forwards each new selection to that listener, while selectMenu checks a button without any
 * notification. While the fragment is started, a local broadcast receiver listens for the
 * language-changed action and calls refreshMenu to reload the button backgrounds. refreshMenu and
 * selectMenu use _radioGroup, so they need onCreateView to have run first.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

public class MainMenuFragment extends Fragment implements OnCheckedChangeListener {
	private static final String DEBUG_TAG = "MainMenuFragment"; 	//for Debug Tag
	
	/**
	 * Last selected button id, used to filter out repeat selections; 0 means none is stored.
	 */
	private int 							_selectedResId;				//for store selected resource id
	private RadioGroup						_radioGroup;				//for RadioGroup
	
	private OnMainMenuSelectListener 		_listener;					//for OnMainMenuSelect Interface
	public interface OnMainMenuSelectListener { 						//for Communicate with Main Activity
		public void onMainMenuSelect(int resId);
	}
	
	private IntentFilter					_messageFilter;				//for Message Filter
	private MessageReceiver					_messageReceiver;			//for Message Receiver
	
	/*
	 * for From Fragment, attach to parent Activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.d(DEBUG_TAG, "onAttach");
		//for check parent activity is implements OnMainMenuSelectListener or not
		if(activity instanceof OnMainMenuSelectListener) {
			// Otherwise the ClassCastException stops the attach, so once attach succeeds _listener
			// is set.
			_listener = (OnMainMenuSelectListener) activity;
		} else {
			 throw new ClassCastException(activity.toString() + " must implemenet OnMainMenuSelectListener"); 
		}
	}

	/*
	 * onCreate, initial Message Receiver
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        
        // Starts at the deal button, so if the deal button is checked first the ids match and the
        // listener is not called.
        _selectedResId = R.id.main_menu_button_deal;		//default set to deal list
        
        //for Message Receiver
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
    }    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		//for inflate
		View mainMenu = inflater.inflate(R.layout.fragment_main_menu, container, false);
		
		_radioGroup = (RadioGroup) mainMenu.findViewById(R.id.main_menu_button_group);
		_radioGroup.setOnCheckedChangeListener(this);
		
		return mainMenu;
	}
	
	
    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
        
        // Paired with the unregister in onStop, so refreshMenu runs from a broadcast only while
        // the fragment is started and its views exist.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
    }    

    @Override
    public void onResume() {
        super.onResume();
        Log.d(DEBUG_TAG, "onResume");
        
    }       
    
    @Override
    public void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
        
    }    

    @Override
    public void onStop() {
    	
    	// Unregistered before super.onStop so no broadcast reaches the receiver while the fragment
    	// is stopping.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
    	
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
        
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(DEBUG_TAG, "onDestroyView");
        
    }        

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
        
    }        

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    /*
	 * for OnCheckedChangeListener, notify listener when selection changes
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, final int checkedId) {
		Log.d(DEBUG_TAG, "onCheckedChanged: " + checkedId);
		
		//for check if the selected resouce is same or not
		if(_selectedResId == 0 || _selectedResId != checkedId) {
			_selectedResId = checkedId;
			
			//for main menu change action
			if(_listener != null) {
				_listener.onMainMenuSelect(_selectedResId);
			}
		}
		//for check if the selected resouce is same or not END
	}
	
	/*
	 * for select menu
	 */
	public void selectMenu(int menuResId) {
		RadioButton selectRB = (RadioButton) _radioGroup.findViewById(menuResId);
		if(selectRB != null) {
			// Stored before setChecked, so the onCheckedChanged callback that follows sees equal
			// ids and does not call the listener; a selection made in code is silent.
			_selectedResId = menuResId;
			selectRB.setChecked(true);
		}
	}
	
	/*
	 * for refresh Main Menu Button backgrounds after change language
	 */
	public void refreshMenu() {
		Log.d(DEBUG_TAG, "refreshMenu");
		
		int[] buttonIdArray = {R.id.main_menu_button_deal, R.id.main_menu_button_gift, R.id.main_menu_button_payment, R.id.main_menu_button_notification, R.id.main_menu_button_friend, R.id.main_menu_button_profile};
		int[] buttonImgArray = {R.drawable.main_menu_toggle_home, R.drawable.main_menu_toggle_shops, R.drawable.main_menu_toggle_payment, R.drawable.main_menu_toggle_notification, R.drawable.main_menu_toggle_friend, R.drawable.main_menu_toggle_profile};
		for(int i = 0; i < buttonIdArray.length; i ++) {
			RadioButton mainMenuButton = (RadioButton) _radioGroup.findViewById(buttonIdArray[i]);
			// View.setBackgroundResource returns early when given the same non-zero id, so
			// clearing to 0 first forces the drawable to load again under the new language; the
			// two arrays pair up by index, and each of the six buttons must be in the group.
			mainMenuButton.setBackgroundResource(0);
			mainMenuButton.setBackgroundResource(buttonImgArray[i]);
		}
		
	}
	
	/*
	 * for MessageReceiver
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// This string must match the action added to _messageFilter in onCreate.
			if(intent.getAction().equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
				refreshMenu();
			}

		}
		
	}
}
