/*
 * Shows one merchant's stamp card as a grid and routes taps on it to gift-redeem, gift-history and
 * stamp-void screens. On each start, loadCampaign fetches the merchant's available campaigns in
 * the background, and displayCampaigns then loads gifts, gift redemptions and used and available
 * stamps for the first campaign only. It hands those to StampGridAdapter, which lays out used
 * stamps first, then one slot per available stamp or empty card, with gift slots marked. The click
 * handlers read the adapter's position maps to choose a screen, and an OK result from those
 * screens triggers loadCampaign again.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.database.Campaign;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.database.MerchantGift;
import com.lanvizo.groupbuyer.activities.database.MerchantGiftRedeem;
import com.lanvizo.groupbuyer.activities.database.StampRedeem;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens for clicks and long clicks on its own grid; both handlers assume the adapter already
 * exists, which only happens after the first successful load with at least one campaign.
 */
public class MerchantStampFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String DEBUG_TAG = "MerchantStampFragment";

    /**
     * Argument keys read in onCreate; the merchant parcelable is required because loadCampaign
     * dereferences it.
     */
    public static final String INTENT_MERCHANT = "intentMerchanat";
    public static final String INTENT_BLINK_LATEST_STAMP = "intentBlinkLatestStamp";

    private MerchantDetails _merchant;
    private List<Campaign> _campaignList;

    private View _infoView;
    private TextView _titleTextView;
    private GridView _gridView;
    private TextView _tncTextView;

    private TextView _noDataTextView;
    private View _progressView;

    /**
     * At most one load runs at a time: loadCampaign cancels any earlier task before starting a new
     * one, and onDestroy cancels the last one.
     */
    private AsyncTask<Void, Void, List<Campaign>> _loadingTask;

    /**
     * Starts from the fragment argument, then is turned on when a gift redemption is launched and
     * off when a void is launched; getView reads it to decide whether the newest available stamp
     * blinks.
     */
    private boolean _blankLatestStamp;
    /**
     * Static, so the blink target computed by one instance's adapter is shared by every instance
     * of this fragment; it is refreshed whenever an adapter is built or updated.
     */
    private static String _lastUpdate = "";

    /**
     * Created on the first non-empty load and reused afterwards, so the grid keeps one adapter for
     * the fragment's life.
     */
    private StampGridAdapter _adapter;

    /**
     * Fragment-level copies of the last loaded lists; onItemClick and getMaxLastUpdate read these,
     * not the adapter's own copies.
     */
    private List<StampRedeem> _usedStampList;
    private List<StampRedeem> _availableStampList;
    private List<MerchantGift> _giftList;
    private List<MerchantGiftRedeem> _giftRedeemList;

    public MerchantStampFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle.
        _merchant = getArguments().getParcelable(INTENT_MERCHANT);
        _blankLatestStamp = getArguments().getBoolean(INTENT_BLINK_LATEST_STAMP, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_merchant_stamp, container, false);

        _infoView = view.findViewById(R.id.mer_stamp_layout_info);
        _titleTextView = (TextView) view.findViewById(R.id.mer_stamp_text_title);
        _titleTextView.setSelected(true);
        _gridView = (GridView) view.findViewById(R.id.mer_stamp_grid_view);
        _gridView.setOnItemClickListener(this);
        _gridView.setOnItemLongClickListener(this);
        _tncTextView = (TextView) view.findViewById(R.id.mer_stamp_text_tnc);

        _noDataTextView = (TextView) view.findViewById(R.id.mer_stamp_text_no_data);
        _progressView = view.findViewById(R.id.mer_stamp_progress_layout);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");

        // Reloading on every start means returning from any other screen refreshes the card.
        loadCampaign();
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
        // Cancelling here keeps a late background result from reaching views that are being
        // destroyed.
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result codes lead to a reload, but a gift redemption reloads only when the returned
        // intent carries the redeemed flag set to true.
        switch (requestCode) {
            case ActivityCode.STAMP_REDEEM: {
                if (resultCode == Activity.RESULT_OK) {
                    loadCampaign();
                }
            }
            break;

            case ActivityCode.MERCHANT_GIFT_REDEEM: {
                if (resultCode == Activity.RESULT_OK) {
                    // data is read without a null check, so an OK result from the gift screen must
                    // come with an intent.
                    boolean giftRedeemed = data.getBooleanExtra("intentGiftRedeemed", false);
                    if (giftRedeemed) {
                        loadCampaign();
                    }
                }
            }
            break;

            default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(DEBUG_TAG, "onItemClick: " + position);

        // Redeemed-gift positions are checked first because they sit among the used stamps, where
        // isEnabled lets only these positions be clicked.
        boolean isGiftRedeem = _adapter.isRedeemedGiftIndex(position);
        if (isGiftRedeem) {
            MerchantGiftRedeem giftRedeem = _adapter.getGiftRedeem(position);

            // Matches by id; if no gift in the current list matches, the history screen is opened
            // with a null gift.
            MerchantGift redeemedGift = null;
            for (MerchantGift gift: _giftList) {
                if (gift.getId() == giftRedeem.getGiftId()) {
                    redeemedGift = gift;
                    break;
                }
            }

            // History
            showGiftRedeemHistory(redeemedGift, giftRedeem);

        } else {
            boolean isGift = _adapter.isGiftIndex(position);
            if (isGift) {
                // Converts the grid position to a 1-based card number: with 3 used stamps,
                // position 7 gives 8 - 3 = 5, matching gifts that need 5 stamps.
                int stampNo = (position + 1) - _usedStampList.size();
                List<MerchantGift> giftList = new ArrayList<MerchantGift>();
                for (MerchantGift gift: _giftList) {
                    if (gift.getStampRequired() == stampNo) {
                        giftList.add(gift);
                    }
                }

                // Redeem
                showGiftRedeem(giftList, _availableStampList);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(DEBUG_TAG, "onItemLongClick: " + position);

        // Returns null for empty slots past the available stamps, and showVoidStamp then does
        // nothing.
        StampRedeem stampRedeem = _adapter.getItem(position);
        showVoidStamp(stampRedeem);
        return true;
    }

    private void loadCampaign() {
        // A newer load replaces an older one, so only the most recent request updates the display.
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }

        _loadingTask = new AsyncTask<Void, Void, List<Campaign>>() {
            @Override
            protected void onPreExecute() {
                _progressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Campaign> doInBackground(Void... params) {
                List<Campaign> campaignList = AppManager.getInstance(getActivity()).loadAvailableMerchantCampaign(_merchant.getId());
                return campaignList;
            }

            @Override
            protected void onPostExecute(List<Campaign> campaignList) {
                _progressView.setVisibility(View.GONE);

                // Cancelled tasks leave _campaignList and the grid untouched; the progress view is
                // hidden in either case.
                if (!isCancelled()) {
                    _campaignList = campaignList;
                    displayCampaigns();
                    _loadingTask = null;
                }
            }
        };

        _loadingTask.execute();
    }

    private void displayCampaigns() {
        // An empty list hides the card and shows the no-data text; a null list would throw here.
        if (_campaignList.size() <= 0) {
            _infoView.setVisibility(View.GONE);
            _noDataTextView.setVisibility(View.VISIBLE);

        } else {
            _noDataTextView.setVisibility(View.GONE);
            _infoView.setVisibility(View.VISIBLE);

            String lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
            // Only the first campaign is shown, whatever the list order from AppManager is.
            Campaign campaign = _campaignList.get(0);
            _titleTextView.setText(campaign.getTitle(lang));
            _tncTextView.setText(constructTncString(campaign.getTnc(lang)));

            _giftList = AppManager.getInstance(getActivity()).loadAvailableGiftForCampaign(campaign);
            _giftRedeemList = AppManager.getInstance(getActivity()).loadUserRedeemedGiftListForCampaign(campaign);
            // The boolean picks the list: false loads used stamps, true loads still-available
            // ones; both run on the UI thread inside onPostExecute.
            _usedStampList = AppManager.getInstance(getActivity()).loadUserRedeemedStampForCampaign(campaign, false);
            _availableStampList = AppManager.getInstance(getActivity()).loadUserRedeemedStampForCampaign(campaign, true);

            // On later loads the existing adapter is refilled instead of being replaced, so the
            // grid keeps its adapter.
            if (_adapter == null) {
                _adapter = new StampGridAdapter(_giftList, _giftRedeemList, _usedStampList, _availableStampList);
                _gridView.setAdapter(_adapter);

            } else {
                _adapter.updateGiftAndStampList(_giftList, _giftRedeemList, _usedStampList, _availableStampList);
            }
        }
    }

    /**
     * Builds the title followed by one formatted line per term; an empty array yields just the
     * title.
     */
    private String constructTncString(String[] tnc) {
        String tncString = getString(R.string.MERCHANT_COMMON_TNC_TITLE);
        for (String term: tnc) {
            tncString = tncString + "\n" + getString(R.string.MERCHANT_COMMON_TNC_FORMAT, term);
        }
        return tncString;
    }

    private void showGiftRedeem(List<MerchantGift> giftList, List<StampRedeem> stampList) {
        if (giftList != null && giftList.size() > 0) {
            // Set before launching so that, when the card reloads after the redemption, the newest
            // available stamp blinks.
            _blankLatestStamp = true;

            // Copied into an ArrayList because the intent extra needs that type.
            ArrayList<StampRedeem> stampArrayList = new ArrayList<StampRedeem>(stampList);

            // When several gifts need the same stamp count, only the first one is passed to the
            // redeem screen.
            MerchantGift firstGift = giftList.get(0);
            Intent intent = new Intent(getActivity(), MerchantGiftRedeemActivity.class);
            intent.putExtra("intentMode", MerchantGiftRedeemActivity.Mode.REDEEM);
            intent.putExtra("intentGift", firstGift);
            intent.putParcelableArrayListExtra("intentUserStamp", stampArrayList);
            startActivityForResult(intent, ActivityCode.MERCHANT_GIFT_REDEEM);
        }
    }

    private void showGiftRedeemHistory(MerchantGift gift, MerchantGiftRedeem redeem) {
        if (redeem != null) {
            Intent intent = new Intent(getActivity(), MerchantGiftRedeemActivity.class);
            intent.putExtra("intentMode", MerchantGiftRedeemActivity.Mode.HISTORY);
            intent.putExtra("intentGift", gift);
            intent.putExtra("intentRedeemHistory", redeem);
            startActivityForResult(intent, ActivityCode.MERCHANT_GIFT_REDEEM);
        }
    }

    private void showVoidStamp(StampRedeem stampRedeem) {
        if (stampRedeem != null) {
            // Cleared so a reload after voiding does not blink any stamp.
            _blankLatestStamp = false;

            Intent intent = new Intent(getActivity(), StampRedeemActivity.class);
            intent.putExtra("IntentRedeemType", StampRedeemActivity.RedeemType.VOID);
            intent.putExtra("IntentStampId", stampRedeem.getId());
            startActivityForResult(intent, ActivityCode.STAMP_REDEEM);
        }
    }

    /**
     * Finds the newest update time across both stamp lists by plain string comparison, which
     * orders correctly for timestamps written with fixed-width year-first fields. The seed is a
     * floor, so times not greater than it are ignored.
     */
    private String getMaxLastUpdate() {
        String maxLastUpdate = "1987-03-10 00:00:00";
        boolean usedStampLast = false;
        for (int i = 0; i < _usedStampList.size(); i++) {
            StampRedeem stampRedeem = _usedStampList.get(i);
            if (stampRedeem != null) {
                String lastUpdate = stampRedeem.getUpdateTime();
                // Strictly greater wins, so on a tie the list scanned first keeps it; a used stamp
                // tied with an available one leaves usedStampLast true.
                int compareValue = lastUpdate.compareTo(maxLastUpdate);
                if (compareValue > 0) {
                    maxLastUpdate = lastUpdate;
                    usedStampLast = true;
                }
            }
        }
        for (int i = 0; i < _availableStampList.size(); i++) {
            StampRedeem stampRedeem = _availableStampList.get(i);
            if (stampRedeem != null) {
                String lastUpdate = stampRedeem.getUpdateTime();
                int compareValue = lastUpdate.compareTo(maxLastUpdate);
                if (compareValue > 0) {
                    maxLastUpdate = lastUpdate;
                    usedStampLast = false;
                }
            }
        }

        // When the newest change belongs to a used stamp, the result is empty, so no available
        // stamp is set as the blink target.
        if (usedStampLast) {
            maxLastUpdate = "";
        }

        Log.e(DEBUG_TAG, "maxLastUpdate=" + maxLastUpdate);
        return maxLastUpdate;
    }

    /**
     * Lays out positions [0, used count) as used stamps, then empty-card indices 0, 1, 2… for
     * available stamps and blank slots; gift slots and redeemed-gift positions come from
     * calculateDisplayCount.
     */
    private class StampGridAdapter extends BaseAdapter {

        private int TYPE_USED = 0;
        private int TYPE_AVAILABLE = 1;

        /**
         * Used count plus the larger of the highest gift stamp requirement and the available
         * count, so every gift threshold has a slot even without stamps.
         */
        private int _totalDisplayCount;

        private List<StampRedeem> _usedStampList;
        private List<StampRedeem> _availableStampList;
        /**
         * The adapter owns its own copies of all four lists, so later changes to the fragment's
         * lists do not reach it until updateGiftAndStampList is called.
         */
        private List<MerchantGift> _giftList = new ArrayList<MerchantGift>();
        private List<MerchantGiftRedeem> _giftRedeemList;

        private Set<Integer> _giftIndexSet;
        private SparseIntArray _giftRedeemArray;

        /**
         * Null arguments become empty lists; the index set and map must exist before
         * calculateDisplayCount fills them.
         */
        public StampGridAdapter(List<MerchantGift> giftList, List<MerchantGiftRedeem> giftRedeemList, List<StampRedeem> usedStampList, List<StampRedeem> availableStampList) {
            if (giftList != null) {
                _giftList.addAll(giftList);
            }
            _giftRedeemList = new ArrayList<MerchantGiftRedeem>();
            if (giftRedeemList != null) {
                _giftRedeemList.addAll(giftRedeemList);
            }

            _usedStampList = new ArrayList<StampRedeem>();
            if (usedStampList != null) {
                _usedStampList.addAll(usedStampList);
            }

            _availableStampList = new ArrayList<StampRedeem>();
            if (availableStampList != null) {
                _availableStampList.addAll(availableStampList);
            }

            _giftIndexSet = new HashSet<Integer>();
            _giftRedeemArray = new SparseIntArray();
            calculateDisplayCount();

            // Calls the fragment's method, which reads the fragment's lists, not the copies held
            // here; displayCampaigns sets both from the same load.
            _lastUpdate = getMaxLastUpdate();
        }

        @Override
        public int getCount() {
            return (_totalDisplayCount);
        }

        /**
         * Used positions return the used stamp; later positions return an available stamp only
         * while the empty-card index is within that list, otherwise null.
         */
        @Override
        public StampRedeem getItem(int position) {
            int viewType = getItemViewType(position);
            StampRedeem item = null;
            if (viewType == TYPE_USED) {
                item = _usedStampList.get(position);
            } else {
                int index = emptyCardIndex(position);
                if (index < _availableStampList.size()) {
                    item = _availableStampList.get(index);
                }
            }
            return (item);
        }

        @Override
        public long getItemId(int position) {
            return (0);
        }

        /**
         * Any position from the used count onward, including blank slots, reports the available
         * type.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = TYPE_AVAILABLE;
            if (position < _usedStampList.size()) {
                viewType = TYPE_USED;
            }
            return (viewType);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.grid_item_stamp, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.stampImageView = (ImageView) view.findViewById(R.id.grid_item_stamp_image);
                holder.numberTextView = (TextView) view.findViewById(R.id.grid_item_stamp_text_number);
                holder.statusTextView = (TextView) view.findViewById(R.id.grid_item_stamp_text_status);
                view.setTag(holder);
            }

            // Computed for every position; it is negative for used stamps but is displayed only
            // for blank non-gift slots.
            int emptyCardIndex = emptyCardIndex(position);
            StampRedeem item = getItem(position);
            boolean redeemed = isRedeemedGiftIndex(position);
            boolean gift = isGiftIndex(position);

            ViewHolder holder = (ViewHolder) view.getTag();
            if (item != null) {
                String statusText = "";
                int fontColor = 0;
                int imageRes = 0;
                // Status 1 shows the first ten characters of the creation time in the date colour,
                // 0 shows the used or redeemed label, and -1 shows the cancelled label; other
                // values leave an empty label, colour 0 and image resource 0.
                switch (item.getStatus()) {
                    case 1:
                    // Assumes the creation time has at least ten characters; shorter strings would
                    // throw.
                    statusText = item.getCreationTime().substring(0, 10);
                    fontColor = getResources().getColor(R.color.merchant_stamp_date);
                    imageRes = gift ? R.drawable.merchant_stamp_gift_stamp: R.drawable.merchant_stamp_redeemed;
                    break;

                    case 0:
                    fontColor = getResources().getColor(R.color.merchant_stamp_used);
                    if (redeemed) {
                        imageRes = R.drawable.merchant_stamp_gift_used;
                        statusText = getString(R.string.MERCHANT_STAMP_REDEEMED);
                    } else {
                        imageRes = R.drawable.merchant_stamp_used;
                        statusText = getString(R.string.MERCHANT_STAMP_USED);
                    }
                    break;

                    case -1:
                    statusText = getString(R.string.MERCHANT_STAMP_CANCELED);
                    fontColor = getResources().getColor(R.color.merchant_stamp_used);
                    imageRes = gift ? R.drawable.merchant_stamp_gift_used: R.drawable.merchant_stamp_used;
                    break;
                }

                holder.stampImageView.setImageResource(imageRes);
                holder.numberTextView.setVisibility(View.GONE);
                holder.statusTextView.setText(statusText);
                holder.statusTextView.setTextColor(fontColor);

                // Blinks only when blinking is enabled, the stamp has status 1, and its update
                // time equals the shared target from getMaxLastUpdate.
                if (_blankLatestStamp && item.getStatus() == 1 && item.getUpdateTime().equals(_lastUpdate)) {
                    Animation blink = AnimationUtils.loadAnimation(view.getContext(), R.anim.blink);
                    holder.stampImageView.startAnimation(blink);
                    Log.e(DEBUG_TAG, "Blink!");
                } else {
                    // Recycled views are cleared here and in the blank-slot branch, so a view
                    // reused for another position does not keep blinking.
                    holder.stampImageView.setAnimation(null);
                }

            } else {
                if (gift) {
                    holder.stampImageView.setImageResource(R.drawable.merchant_stamp_gift);
                    holder.numberTextView.setVisibility(View.GONE);

                } else {
                    holder.stampImageView.setImageResource(R.drawable.merchant_stamp_empty);
                    holder.numberTextView.setVisibility(View.VISIBLE);
                    holder.numberTextView.setText(Integer.toString(emptyCardIndex + 1));
                }

                holder.statusTextView.setText("-");
                holder.statusTextView.setTextColor(Color.WHITE);
                holder.stampImageView.clearAnimation();
            }
            return (view);
        }

        /**
         * Used stamps are clickable only where a gift redemption is mapped; available and blank
         * slots stay enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            boolean isEnabled = true;
            int viewType = getItemViewType(position);
            if (viewType == TYPE_USED) {
                isEnabled = isRedeemedGiftIndex(position);
            }
            return (isEnabled);
        }

        /**
         * Unlike the constructor, this copies without null checks, so every list passed in must be
         * non-null.
         */
        public void updateGiftAndStampList(List<MerchantGift> giftList, List<MerchantGiftRedeem> giftRedeemList, List<StampRedeem> usedStampList, List<StampRedeem> availableStampList) {
            _giftList.clear();
            _giftList.addAll(giftList);
            _giftRedeemList.clear();
            _giftRedeemList.addAll(giftRedeemList);
            _usedStampList.clear();
            _usedStampList.addAll(usedStampList);
            _availableStampList.clear();
            _availableStampList.addAll(availableStampList);
            // Cleared first because calculateDisplayCount only adds entries, so stale gift indices
            // and redeem positions would otherwise remain.
            _giftIndexSet.clear();
            _giftRedeemArray.clear();
            calculateDisplayCount();
            _lastUpdate = getMaxLastUpdate();
            notifyDataSetChanged();
        }

        /**
         * True only for grid positions recorded in calculateDisplayCount's redeem map.
         */
        public boolean isRedeemedGiftIndex(int position) {
            return _giftRedeemArray.get(position, -1) != -1;
        }

        /**
         * Compares against empty-card indices, so a used-stamp position gives a negative index and
         * never matches a gift.
         */
        public boolean isGiftIndex(int position) {
            return _giftIndexSet.contains(emptyCardIndex(position));
        }

        /**
         * Falls back to null when the position is unmapped or the mapped index is outside the
         * current redeem list.
         */
        public MerchantGiftRedeem getGiftRedeem(int position) {
            int index = _giftRedeemArray.get(position, -1);
            return index >= 0 && index < _giftRedeemList.size() ? _giftRedeemList.get(index): null;
        }

        private int emptyCardIndex(int position) {
            return (position - _usedStampList.size());
        }

        /**
         * Gift slots are stored as stampRequired - 1, so gifts at 5 and 10 stamps mark empty-card
         * indices 4 and 9. With 3 used and 2 available stamps, the total is 3 + max(10, 2) = 13.
         */
        private void calculateDisplayCount() {
            int maxStampRequired = 0;
            for (MerchantGift gift: _giftList) {
                int stampRequired = gift.getStampRequired();
                maxStampRequired = Math.max(maxStampRequired, stampRequired);
                _giftIndexSet.add(stampRequired - 1);
            }
            _totalDisplayCount = _usedStampList.size() + Math.max(maxStampRequired, _availableStampList.size());

            // Each redemption consumes its required stamps in list order, so its position is the
            // running sum minus one: redemptions needing 5 and then 10 stamps map positions 4 → 0
            // and 14 → 1.
            int displayIndex = -1;
            int listIndex = -1;
            for (MerchantGiftRedeem giftRedeem: _giftRedeemList) {
                int stampRequired = giftRedeem.getStampRequired();
                displayIndex += stampRequired;
                listIndex++;
                Log.w(DEBUG_TAG, "dis: " + displayIndex + " / list: " + listIndex);
                _giftRedeemArray.put(displayIndex, listIndex);
            }
        }

        private class ViewHolder {
            public ImageView stampImageView;
            public TextView numberTextView;
            public TextView statusTextView;
        }
    }
}
