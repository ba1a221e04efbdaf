/*
 * Pages are registered with addFragment, and the pager then calls instantiateItem and destroyItem
 * as positions come into or leave its range. Those calls queue add, attach and detach steps on one
 * shared transaction, which finishUpdate commits and runs at once. setPrimaryItem tracks the page
 * in front: it shows that page's menu and visible hint and hides the previous page's.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over android.app.Fragment pages. Each page is added to the pager's container
 * under a tag made from the container id and the position; a page scrolled out of range is
 * detached, not removed, and attached again when it comes back. The title given with a page is
 * its page title, which a TabLayout set up with the pager shows.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final FragmentManager _fragmentManager;
    /**
     * Index i of this list and of _fragmentTitleList describe the same page; addFragment appends
     * to both, so they stay the same length.
     */
    private final List<Fragment> _fragmentList = new ArrayList<Fragment>();
    private final List<String> _fragmentTitleList = new ArrayList<String>();

    /**
     * Opened by the first instantiateItem or destroyItem of an update pass and closed by
     * finishUpdate, so it is null between passes.
     */
    private FragmentTransaction _curTransaction = null;
    /**
     * The page currently in front; null until setPrimaryItem first runs.
     */
    private Fragment _currentPrimaryItem = null;

    public ViewPagerAdapter(FragmentManager manager) {
        _fragmentManager = manager;
    }

    public void addFragment(Fragment fragment, String title) {
        _fragmentList.add(fragment);
        _fragmentTitleList.add(title);
    }

    @Override
    public int getCount() {
        return _fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return _fragmentTitleList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reusing the open transaction makes every change of one pass commit together.
        if (_curTransaction == null) {
            _curTransaction = _fragmentManager.beginTransaction();
        }

        String name = makeFragmentName(container.getId(), position);
        // A fragment found under this tag was added earlier and then detached, so it is only
        // attached again and keeps its state.
        Fragment fragment = _fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            _curTransaction.attach(fragment);
        } else {
            fragment = _fragmentList.get(position);
            _curTransaction.add(container.getId(), fragment, name);
        }

        // New or reattached pages start hidden; setPrimaryItem later marks the front page visible.
        if (fragment != _currentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (_curTransaction == null) {
            _curTransaction = _fragmentManager.beginTransaction();
        }
        // Detaching keeps the fragment in the manager under its tag, so instantiateItem finds it
        // again.
        _curTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != _currentPrimaryItem) {
            if (_currentPrimaryItem != null) {
                _currentPrimaryItem.setMenuVisibility(false);
                _currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            _currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_curTransaction != null) {
            // Running the pending transaction right away creates the page views before the pager
            // matches them in isViewFromObject.
            _curTransaction.commitAllowingStateLoss();
            _curTransaction = null;
            _fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * For example, container id 7 and position 2 give "android:switcher:7:2".
     */
    private static String makeFragmentName(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
