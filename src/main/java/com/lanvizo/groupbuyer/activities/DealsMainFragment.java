/*
 * Shows a deals screen with three tabs, each swapping one of three DealsFragment instances into
 * fragment_container. onCreateView builds the tab title list and the selection listener, and
 * onStart turns the titles into tabs. Selecting a tab calls setFragment with its position, which
 * picks a fragment and its argument bundle, and replaceFragment then commits the swap. The title
 * order must match the switch cases: position 0 is special, 1 is hot and 2 is new.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.List;

public class DealsMainFragment extends Fragment {

	public static final String DEBUG_TAG = DealsMainFragment.class.getSimpleName();

	private AppManager appManager;
	private UserConfig userConfig;

	private TabLayout _tabLayout;
	private List<String> _tabTitleList;

	/**
	 * Each of these is created the first time its tab is selected and reused on later selections,
	 * so a tab keeps one instance while this fragment object lives.
	 */
	private DealsFragment _hotDealsFragment;
	private DealsFragment _latestDealsFragment;
	private DealsFragment _specialDealsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, " onCreate()");

		appManager = AppManager.getInstance(getActivity());
		userConfig = UserConfig.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_deals_main, container, false);

		_tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
		// Normal and selected text get the same colour, so the text colour does not mark which tab
		// is selected.
		_tabLayout.setTabTextColors(getResources().getColor(R.color.crWhite), getResources().getColor(R.color.crWhite));
		_tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				setFragment(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// An entry's index here becomes its tab position in setupTabIcons, and setFragment maps
		// that position to a fragment.
		_tabTitleList = new ArrayList<String>();
		_tabTitleList.add(getResources().getString(R.string.main_tab_special));
		_tabTitleList.add(getResources().getString(R.string.main_tab_hot));
		_tabTitleList.add(getResources().getString(R.string.main_tab_new));

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs each time the fragment starts, so the tabs are rebuilt then; adding the first tab
		// as selected dispatches onTabSelected, which shows the special deals.
		setupTabIcons();
	}

	public void setFragment(int pos) {

		switch(pos) {
			case 0:
				// A new bundle is built on every call, but it is attached only when the fragment
				// is first created; later calls discard it.
				Bundle specialDealsFragmentArgs = new Bundle();
				specialDealsFragmentArgs.putSerializable("intentDealListMode", DealsFragment.Mode.MAIN);
				specialDealsFragmentArgs.putBoolean("intentShowSubCategory", false);
				specialDealsFragmentArgs.putBoolean("intentShowLocation", false);
				if (_specialDealsFragment == null) {
					_specialDealsFragment = new DealsFragment();
					_specialDealsFragment.setArguments(specialDealsFragmentArgs);
				}
				replaceFragment(_specialDealsFragment);
				break;

			case 1:
				Bundle hotDealsFragmentArgs = new Bundle();
				hotDealsFragmentArgs.putSerializable("intentDealListMode", DealsFragment.Mode.CATEGORY);
				hotDealsFragmentArgs.putString("intentCategoryCode", "hot");
				hotDealsFragmentArgs.putBoolean("intentShowSubCategory", false);
				hotDealsFragmentArgs.putBoolean("intentShowLocation", true);
				if (_hotDealsFragment == null) {
					_hotDealsFragment = new DealsFragment();
					_hotDealsFragment.setArguments(hotDealsFragmentArgs);
				}
				replaceFragment(_hotDealsFragment);
				break;

			case 2:
				Bundle latestDealsFragmentArgs = new Bundle();
				latestDealsFragmentArgs.putSerializable("intentDealListMode", DealsFragment.Mode.CATEGORY);
				latestDealsFragmentArgs.putString("intentCategoryCode", "new");
				latestDealsFragmentArgs.putBoolean("intentShowSubCategory", false);
				latestDealsFragmentArgs.putBoolean("intentShowLocation", true);
				if (_latestDealsFragment == null) {
					_latestDealsFragment = new DealsFragment();
					_latestDealsFragment.setArguments(latestDealsFragmentArgs);
				}
				replaceFragment(_latestDealsFragment);
				break;
		}
	}

	public void replaceFragment(Fragment fragment){
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Replace removes whatever fragment is in the container first; all three share one tag
		// because they are all DealsFragment.
		transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
		// commit schedules the transaction to run later on the main thread rather than at once.
		transaction.commit();
	}

	private void setupTabIcons() {
		// Clearing first keeps repeated onStart calls from adding the tabs again.
		_tabLayout.removeAllTabs();
		for(int i = 0; i < _tabTitleList.size(); i++){
			if(i == 0) {
				_tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(i)), true);
			} else {
				_tabLayout.addTab(_tabLayout.newTab().setText(_tabTitleList.get(i)));
			}
		}
	}
}
