/*
 * Embeds FriendMainActivity's window inside a fragment through a LocalActivityManager. Each
 * fragment lifecycle step is forwarded to the manager, which moves the embedded activity through
 * the matching step. onCreateView starts the activity and returns its decor view with the
 * activity's own header hidden.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvizo.groupbuyer.activities.adapter.ViewPagerAdapter;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.CustomViewPager;

import java.util.List;

public class FriendMenuFragment extends Fragment {

    public static final String KEY_FRIEND_LIST_TYPE = "key_friend_list_type";
    public static final String TYPE_ALL = "all";
    public static final String TYPE_STAR = "1";

    public static final String TYPE_DEFAULT = TYPE_ALL;
    public static final String DEBUG_TAG = FriendMenuFragment.class.getSimpleName();
    HeaderFragment _headerFragment;

    private int _currentTab;

    private String _memberId;

    private ViewPagerAdapter _viewPagerAdapter;

    private AppManager appManager;
    private UserConfig userConfig;

    private List<Integer> _tabIconList;
    private TabLayout _tabLayout;
    private CustomViewPager _viewPager;

    private ImageView mImgAddFriend, mImgFavorite, mImgContact;

    /**
     * Created in onCreate; every other lifecycle method uses it, so onCreate must run first.
     */
    private LocalActivityManager manager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The false argument turns off single mode; dispatchCreate passes the saved state on to
        // the hosted activity.
        manager = new LocalActivityManager(getActivity(), false);
        manager.dispatchCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        manager.dispatchResume();
    }

    @Override
    public void onPause() {
        // isFinishing tells the manager whether the host is finishing, so the embedded activity is
        // paused the same way.
        manager.dispatchPause(getActivity().isFinishing());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Passing true finishes the embedded activity along with the fragment.
        manager.dispatchDestroy(true);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        // Embeds FriendMainActivity's window and hides its own header
        View view = manager.startActivity("D", new Intent(getActivity(), FriendMainActivity.class)).getDecorView();
        // This is the container FriendMainActivity looks up as its HeaderFragment, so the embedded
        // screen shows no back button of its own.
        view.findViewById(R.id.content_fragment_header).setVisibility(View.GONE);
        return view;
    }
}
