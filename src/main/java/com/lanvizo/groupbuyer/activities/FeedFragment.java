/*
 * Shows a vertical feed built from fixed FeedObject entries and offers two navigation helpers that
 * swap the main content for payment screens. onCreateView builds a new list on each call, hands it
 * to a FeedingAdapter with a linear layout manager, and returns the inflated root.
 * gotoPaymentMethod and openQR each replace the content container with a new fragment and push the
 * change onto the back stack, so Back returns to what was shown before. Neither helper is called
 * within this class.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvizo.groupbuyer.activities.adapter.FeedingAdapter;
import com.lanvizo.groupbuyer.activities.model.FeedObject;
import com.lanvizo.groupbuyer.activities.view.TouchyWebView;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment {
    /**
     * The simple class name serves as the log tag for every message here.
     */
    public static final String DEBUG_TAG = FeedFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    /**
     * Declared as a list of Object and passed to the adapter in that form; every entry added here
     * is a FeedObject.
     */
    private List<Object> mFeedingList;
    private Button mPayment;
    private TouchyWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, " onCreate()");

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, " onCreateView()");
        final View rootView = inflater.inflate(R.layout.fragment_feed_list, container, false);

        // Set up the RecyclerView
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Turning nested scrolling off stops the list from handing its scroll to a
        // nested-scrolling parent, so an enclosing scroll container moves it as one piece.
        mRecyclerView.setNestedScrollingEnabled(false);
        // Rebuilt on every onCreateView, so returning to this fragment recreates all fifteen
        // entries instead of keeping earlier state.
        mFeedingList = new ArrayList<Object>();
        // Each FeedObject takes five strings, of which the first and last are URLs; entries two to
        // fifteen all repeat the same values.
        mFeedingList.add(new FeedObject("http://www.iconsfind.com/wp-content/uploads/2015/08/20150831_55e46ad551392.png", "Sample Grill", "2017-03-01 ~ 2017-03-28", "Sample Grill(太子店)$100現金券 正宗韓燒風味如韓國 不限張數", "http://images.deals.example/images/deal/16/16918/web/sample_deal_1.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        mFeedingList.add(new FeedObject("https://cdn.pixabay.com/photo/2016/04/15/18/05/computer-1331579_960_720.png", "川味雞煲", "2017-02-15 ~ 2017-02-28", "川味雞煲/烤魚之火鍋盛宴 冬天㷫恰恰外賣懶人包！", "http://images.deals.example/images/deal/16/16736/web/sample_deal_2.jpg"));
        // A RecyclerView lays out nothing without a layout manager; this one stacks the items
        // vertically.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new FeedingAdapter(getActivity(), mFeedingList));

        return rootView;

    }

    protected void gotoPaymentMethod(){
        Fragment mobilePaymentListFragment = new PaymentMethodListFragment();
        // Uses getFragmentManager rather than the child manager, so the new fragment is placed in
        // the manager that holds this fragment, not nested inside it.
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

        fragmentTransaction.replace(R.id.content_main_fragment_container,
                mobilePaymentListFragment, PaymentMethodListFragment.class.getName());
        // The count is logged before addToBackStack and commit, so it does not include this
        // transaction; commit also runs later rather than at once.
        Log.i(DEBUG_TAG,
                "backEntryCount: "
                        + getFragmentManager().getBackStackEntryCount());
        // Naming the entry after the class lets it be found by name when popping the back stack
        // later.
        fragmentTransaction.addToBackStack(PaymentMethodListFragment.class.getName());

        fragmentTransaction.commit();

    }

    protected void openQR(){
        Bundle bundle = new Bundle();
        // String is Serializable, so these three fixed values go in through putSerializable; the
        // new fragment receives them as its argument bundle.
        bundle.putSerializable("transaction_number","100000050");
        bundle.putSerializable("shop_id","1");
        bundle.putSerializable("company_id","1");

        Fragment paymentDetailFragment = new PaymentDetailFragment();
        paymentDetailFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Uses the same container as gotoPaymentMethod and its own tag and back stack name, so the
        // two helpers differ only in the fragment shown and its arguments.
        fragmentTransaction.replace(R.id.content_main_fragment_container,paymentDetailFragment,PaymentDetailFragment.class.getName());
        fragmentTransaction.addToBackStack(PaymentDetailFragment.class.getName());
        fragmentTransaction.commit();

    }
}
