/*
 * Hosts three deal lists as pages of a view pager that is linked to a tab layout. onCreateView
 * inflates the layout, wires the pager and the tabs, reads the three localized tab titles and
 * builds three DealsFragment instances, each with its own argument bundle. No pages are attached
 * at that point. onStart then builds a fresh adapter over those fragments with the child fragment
 * manager and afterwards writes the titles onto the tabs, so setupViewPager must run before
 * setupTabIcons. Both steps rely on the fields filled in onCreateView, so onStart depends on
 * onCreateView having run first.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class DealsViewPagerFragment extends Fragment
{
    private CustomViewPager _viewPager;
    private ViewPagerAdapter _viewPagerAdapter;
    private TabLayout _tabLayout;
    /**
     * Entry i becomes the text of tab i in setupTabIcons, so its order must match the order in
     * which pages are added to the adapter.
     */
    private List<String> _tabTitleList; // in various languages
    /**
     * Holds the leftmost visible page from the last scroll callback; while dragging from page 0
     * toward page 1 it stays 0 until page 1 fills the screen.
     */
    private int _currentPosition;

    /**
     * The three page fragments are created in onCreateView and added to the adapter in onStart, in
     * this order: special, hot, latest.
     */
    private DealsFragment _specialDealsFragment;
    private DealsFragment _hotDealsFragment;
    private DealsFragment _latestDealsFragment;

    public DealsViewPagerFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ///////////////////////////////////////////////////////////////////////
        // Inflate the layout for this fragment
        ///////////////////////////////////////////////////////////////////////
        Log.d("DealsViewPagerFragment", "onCreateView");
        View root = inflater.inflate(R.layout.fragment_deals_viewpager, container, false);

        ///////////////////////////////////////////////////////////////////////
        // Setup view pager
        ///////////////////////////////////////////////////////////////////////
        _viewPager = (CustomViewPager) root.findViewById(R.id.viewpager);
        _viewPager.setSwipeEnabled(false);
        // Keeps one page on each side of the current one alive: on page 0, pages 0 and 1 stay
        // created, while page 2 can be torn down until the user moves next to it.
        _viewPager.setOffscreenPageLimit(1);
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                _currentPosition = position;
            }

            @Override public void onPageSelected(int position)
            {

            }

            @Override public void onPageScrollStateChanged(int state)
            {

            }
        });

        ///////////////////////////////////////////////////////////////////////
        // Setup the tab layout
        ///////////////////////////////////////////////////////////////////////
        _tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        // The tabs mirror the pager's pages, so getTabAt in setupTabIcons depends on this link and
        // on the adapter set later in setupViewPager.
        _tabLayout.setupWithViewPager(_viewPager);
        // Normal and selected text get the same colour, so text colour does not mark which tab is
        // selected.
        _tabLayout.setTabTextColors(getResources().getColor(R.color.crWhite), getResources().getColor(R.color.crWhite));
        _tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        ///////////////////////////////////////////////////////////////////////
        // Setup tabTitle
        ///////////////////////////////////////////////////////////////////////
        _tabTitleList = new ArrayList<String>();
        // Read from string resources so the titles follow the device language; the order is
        // special, hot, new, matching the pages.
        _tabTitleList.add(getResources().getString(R.string.main_tab_special));
        _tabTitleList.add(getResources().getString(R.string.main_tab_hot));
        _tabTitleList.add(getResources().getString(R.string.main_tab_new));

        ///////////////////////////////////////////////////////////////////////
        // The fragments of each tab
        ///////////////////////////////////////////////////////////////////////
        _specialDealsFragment = new DealsFragment();
        Bundle specialDealsFragmentArgs = new Bundle();
        // The special list uses MAIN mode and, unlike the other two, gets no category code and
        // keeps location hidden.
        specialDealsFragmentArgs.putSerializable("intentDealListMode", DealsFragment.Mode.MAIN);
        specialDealsFragmentArgs.putBoolean("intentShowSubCategory", false);
        specialDealsFragmentArgs.putBoolean("intentShowLocation", false);
        _specialDealsFragment.setArguments(specialDealsFragmentArgs);

        _hotDealsFragment = new DealsFragment();
        Bundle hotDealsFragmentArgs = new Bundle();
        // The hot and latest lists differ only in their category code, hot versus new; both use
        // CATEGORY mode and show location.
        hotDealsFragmentArgs.putSerializable("intentDealListMode", DealsFragment.Mode.CATEGORY);
        hotDealsFragmentArgs.putString("intentCategoryCode", "hot");
        hotDealsFragmentArgs.putBoolean("intentShowSubCategory", false);
        hotDealsFragmentArgs.putBoolean("intentShowLocation", true);
        _hotDealsFragment.setArguments(hotDealsFragmentArgs);

        _latestDealsFragment = new DealsFragment();
        Bundle latestDealsFragmentArgs = new Bundle();
        latestDealsFragmentArgs.putSerializable("intentDealListMode", DealsFragment.Mode.CATEGORY);
        latestDealsFragmentArgs.putString("intentCategoryCode", "new");
        latestDealsFragmentArgs.putBoolean("intentShowSubCategory", false);
        latestDealsFragmentArgs.putBoolean("intentShowLocation", true);
        _latestDealsFragment.setArguments(latestDealsFragmentArgs);

        return(root);
    }

    @Override
    public void onStart()
    {
        ///////////////////////////////////////////////////////////////////////
        // Called once the fragment is ready to be displayed on screen
        ///////////////////////////////////////////////////////////////////////
        super.onStart();
        Log.d("", "onStart");
        // Runs on every start, so each return to the screen installs a new adapter over the same
        // three fragment objects.
        setupViewPager(_viewPager);
        // Must follow setupViewPager, since the tabs being renamed come from the pages the adapter
        // supplies.
        setupTabIcons();
    }

    private void setupViewPager(ViewPager viewPager)
    {
        ///////////////////////////////////////////////////////////////////////
        // Setup view pager adaptor and add tabs to adaptor
        ///////////////////////////////////////////////////////////////////////
        _viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        _viewPagerAdapter.addFragment(_specialDealsFragment, "SpecialDealsFragment");
        _viewPagerAdapter.addFragment(_hotDealsFragment, "HotDealsFragment");
        _viewPagerAdapter.addFragment(_latestDealsFragment, "LatestDealsFragment");

        viewPager.setAdapter(_viewPagerAdapter);
    }

    private void setupTabIcons()
    {
        ///////////////////////////////////////////////////////////////////////
        // Setup tab title in given language
        ///////////////////////////////////////////////////////////////////////
        for (int i = 0; i < _tabTitleList.size(); i++)
        {
            String tabTitleString = _tabTitleList.get(i);
            // getTabAt returns null for an index past the last tab, so the title list must not
            // hold more entries than there are pages; with three of each, tabs 0 to 2 are set.
            _tabLayout.getTabAt(i).setText(tabTitleString);
        }
    }
}
