/*
 * Shows one mission passed in the launching intent. It fills in the title, description, days left
 * and terms, and starts the gift image download. It then picks a layout by mission type: a grid of
 * required merchant slots, a grid of merchants with stamp counts, or a status text for ranking
 * missions and unknown types. Each supported branch asks AppManager for the mission progress, and
 * the reply arrives as a local broadcast that MessageReceiver passes to onMissionProgressUpdated,
 * which fills the adapter or status text and sets the apply button. Redemption reported by the
 * application screen is kept and handed back to the caller when the user leaves.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.lanvizo.groupbuyer.activities.database.Merchant;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.ApiError;
import com.lanvizo.groupbuyer.activities.network.MerchantImageDownloadTask;
import com.lanvizo.groupbuyer.activities.network.MissionImageDownloadTask;
import com.lanvizo.groupbuyer.activities.network.MissionProgressResult;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View represents mission details
 */
public class MissionDetailsActivity extends Activity implements HeaderFragment.OnButtonClickListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    private static final String DEBUG_TAG = "MissionDetailsActivity";
    
    /**
     * INTENT_MISSION carries the Mission parcelable that onCreate reads. INTENT_REDEEMED is read
     * from the application screen's result and written into this screen's own result.
     */
    public static final String INTENT_MISSION = "intentMission";
    public static final String INTENT_REDEEMED = "intentRedeemed";

    // header
    private HeaderFragment _headerFragment;
    
    // content views
    private ImageView _giftImageView;
    private TextView _titleTextView;
    private TextView _descTextView;
    private TextView _daysLeftTextView;
    private TextView _tncTextView;
    private GridView _merchantGridView;
    /**
     * Background merchant load for stamp missions. It is non-null only while a load is pending and
     * is cleared when the load finishes, is replaced, or the activity is destroyed.
     */
    private AsyncTask<Void, Void, List<Merchant>> _loadingTask;
    private TextView _statusTextView;
    private Button _applyButton;
        
    // data
    private Mission _mission;
    /**
     * Set to true once the application screen reports redemption, and returned to the caller by
     * onBackPressed. Nothing here sets it back to false.
     */
    private boolean _redeemed;
    /**
     * Only one of the two adapters is created, because the mission type decides the layout: Type1
     * for collect-N-merchant and Type2 for collect-N-stamp.
     */
    private Type1GridAdapter _type1Adapter;
    private Type2GridAdapter _type2Adapter;
    private MessageReceiver _messageReceiver;    
    private IntentFilter _messageFilter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mission_details);
        
        // Every later step reads _mission, so the launching intent must carry it under
        // INTENT_MISSION.
        _mission = (Mission)getIntent().getParcelableExtra(INTENT_MISSION);
        
        // find header fragment
        _headerFragment = (HeaderFragment)getFragmentManager().findFragmentById(R.id.mission_details_fragment_header);
        _headerFragment.setButtonsEnable(true, false);
        _headerFragment.setSearchEnable(false);
        _headerFragment.setButtonLeftIcon(HeaderFragment.Tag.BACK);

        // find views
        _giftImageView = (ImageView)findViewById(R.id.mission_details_image_gift);
        _titleTextView = (TextView)findViewById(R.id.mission_details_text_title);
        _descTextView = (TextView)findViewById(R.id.mission_details_text_desc);
        // A TextView only scrolls a marquee ellipsis while it is selected, so this matters if the
        // layout uses one for the description.
        _descTextView.setSelected(true);
        _daysLeftTextView = (TextView)findViewById(R.id.mission_details_text_days_left);
        _merchantGridView = (GridView)findViewById(R.id.mission_details_merchant_grid_view);
        _merchantGridView.setOnItemClickListener(this);
        _statusTextView = (TextView)findViewById(R.id.mission_details_text_status);
        _tncTextView = (TextView)findViewById(R.id.mission_details_text_tnc);
        _applyButton = (Button)findViewById(R.id.mission_details_button_apply);
        _applyButton.setOnClickListener(this);
        // Stays disabled until a progress reply reports the mission as completed and not yet
        // applied.
        _applyButton.setEnabled(false);
        
        //Prepare local broadcast receiver
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        // This action must match the string checked in MessageReceiver and the one the progress
        // broadcaster sends. The receiver is registered before setMissionInfo asks for the
        // progress, so its reply is not missed; it is removed in onDestroy.
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.CHECK_MISSION_PROGRESS_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(_messageReceiver, _messageFilter);
        
        // populate data
        setMissionInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");

        String apiKey = getString(R.string.FLURRY_API_KEY);
        // The analytics sessions opened here are closed in onStop, so each one spans a visible
        // period of the screen.
        FlurryAgent.onStartSession(this, apiKey);
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(DEBUG_TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(DEBUG_TAG, "onPause");
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
        
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }    
    
    @Override
    public void onDestroy() {
        // Unregistering first means a progress reply that arrives during teardown never reaches
        // onMissionProgressUpdated. Cancelling the stamp load makes its onPostExecute see
        // isCancelled and leave the views alone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_messageReceiver);
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }
        
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK on every back press, including one from the header button. The
        // redeemed flag is false unless the application screen reported redemption.
        Intent intent = new Intent();
        intent.putExtra(INTENT_REDEEMED, _redeemed);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the application request is handled. The result from the merchant details screen
        // (MERCHANT_DETAILS) falls through the switch unused.
        switch (requestCode)
        {
            // Application completed
            case ActivityCode.MISSION_APPLICATION:
                boolean redeemed = data.getBooleanExtra(MissionDetailsActivity.INTENT_REDEEMED, false);
                // A false or missing flag leaves the button as the last progress reply set it.
                if (redeemed) {
                    // disable apply button
                    _applyButton.setEnabled(false);        
                    _applyButton.setText(R.string.MERCHANT_MISSION_APPLIED);
                    _redeemed = redeemed;
                }
                break;
        }
    }
    
    @Override
    public void onHeaderButtonClick(int id) {
        switch (id)
        {
            // The header button with this id acts as back, so it also returns the redeemed result.
            case R.id.header_button_more:
                onBackPressed();
                break;
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mission_details_button_apply:
                showApplicationForm();
                break;
            default:
                Log.w(DEBUG_TAG, "### Unknown button ID: "+view.getId());    
        }
    }    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the stamp grid opens merchant details. Type1GridAdapter marks every cell disabled,
        // and its getItem returns null for empty slots.
        if (parent.getAdapter() instanceof Type2GridAdapter) {
            Type2GridAdapter adapter = (Type2GridAdapter)parent.getAdapter();
            Merchant merchant = adapter.getItem(position);
            showMerchantDetails(merchant);
        }
    }
    
    /* Private methods */
    
    private void setMissionInfo() {
        // All texts are resolved with the name of the app's current language, and the days left
        // are computed from the mission end date.
        String lang = AppManager.getInstance(this).getAppLanauage().getName();
        
        // get info
        String giftImage = _mission.getImage();
        String title = _mission.getTitle(lang);
        String desc = _mission.getDescription(lang);
        int daysLeft = AppManager.getInstance(this).calculateDaysLeft(_mission.getEndDate());
        String daysLeftString = AppManager.getInstance(this).getMissionDayLeftString(daysLeft);        
        String[] tnc = _mission.getTnc(lang);
        
        // set info
        _titleTextView.setText(title);
        _descTextView.setText(desc);
        _daysLeftTextView.setText(daysLeftString);
        _tncTextView.setText(constructTncString(tnc));
        
        // create image loading task
        MissionImageDownloadTask task = new MissionImageDownloadTask(this, giftImage, _giftImageView, null);
        AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, task);
        _giftImageView.setImageDrawable(asyncDrawable);
        // set INVISIBLE
        _giftImageView.setVisibility(View.INVISIBLE);
        task.execute();
        
        // An unknown type shows the app-outdated text and requests no progress, so the apply
        // button stays disabled.
        switch (_mission.getType()) {
            case Mission.TYPE_COLLECT_N_MERCHANT:
                setupMerchantGrids();
                break;
                
            case Mission.TYPE_COLLECT_N_STAMP:
                setupCollectedStampStatus();
                break;
            case Mission.TYPE_COLLECT_MOST_STAMPS:
                setupCollectedStampRanking();
                break;
            case Mission.TYPE_COLLECT_MOST_MERCHANTS:
                setupCollectedMerchantRanking();
                break;

            default:
                setupAppVersionUnsupported();
                break;
        }
    }
    
    private void setupMerchantGrids() {
        // setup adapter / update data
        if (_type1Adapter == null) {
            // The adapter is sized by the required count and starts with no completed merchants,
            // so every cell starts without a stamp until the progress reply fills the completed
            // list.
            _type1Adapter = new Type1GridAdapter(_mission.getParamMerchantRequired(), null);
            _merchantGridView.setAdapter(_type1Adapter);
        }
        else {
            _type1Adapter.updateMerchantAndCompletedIdList(_mission.getParamMerchantRequired(), null);
        }
        
        Log.i(DEBUG_TAG, "_mission.getParamMerchantRequired(): "+_mission.getParamMerchantRequired());
        _merchantGridView.setVisibility(View.VISIBLE);
        
        // start checking stamp status
        AppManager.getInstance(MissionDetailsActivity.this).getMissionProgress(_mission.getId());
    }
    
    private void setupCollectedStampStatus() {
        // cancel previous loading task
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }
        
        // create / start async loading task
        AsyncTask<Void, Void, List<Merchant>> loadingTask = new AsyncTask<Void, Void, List<Merchant>>() {
            @Override
            protected List<Merchant> doInBackground(Void... args) {
                // Merchants are loaded by the mission's id list off the UI thread. The result is
                // handed to onPostExecute on the main thread.
                List<Integer> idList = _mission.getParamMerchantIdList();
                List<Merchant> merchantList = AppManager.getInstance(MissionDetailsActivity.this).loadMerchants(idList);
                return merchantList;
            }
            
            @Override
            protected void onPostExecute(List<Merchant> resultList) {
                // A cancelled task skips every view update, so a superseded or destroyed load
                // touches nothing.
                if (isCancelled() == false) {
                    // The required counts match the merchants by position, not by id. For example,
                    // merchants [A, B] with required [3, 5] means A needs 3 stamps and B needs 5.
                    // The loaded list must therefore keep the order of the id list.
                    List<Integer> stampRequiredList = _mission.getParamStampRequired();
                    
                    // setup adapter / update data
                    if (_type2Adapter == null) {
                        _type2Adapter = new Type2GridAdapter(resultList, stampRequiredList, null);
                        _merchantGridView.setAdapter(_type2Adapter);
                    }
                    else {
                        _type2Adapter.updateMerchantAndStampRequiredList(resultList, stampRequiredList);
                    }

                    _merchantGridView.setVisibility(View.VISIBLE);
                    _statusTextView.setVisibility(View.GONE);
                    
                    // start checking stamp status
                    AppManager.getInstance(MissionDetailsActivity.this).getMissionProgress(_mission.getId());
                    
                    // Done
                    _loadingTask = null;
                }
            }
        };
        loadingTask.execute();
        // Storing the task after execute() is still correct: onPostExecute runs later on this same
        // main thread, so its reset to null always comes after this assignment.
        _loadingTask = loadingTask;
    }
    
    /**
     * The status text is shown but stays empty until the ranking reply arrives.
     */
    private void setupCollectedStampRanking() {
        // hide stamp grid
        _merchantGridView.setVisibility(View.GONE);
        _statusTextView.setVisibility(View.VISIBLE);
        
        // start checking ranking
        AppManager.getInstance(MissionDetailsActivity.this).getMissionProgress(_mission.getId());        
    }
    
    private void setupCollectedMerchantRanking() {
        // hide stamp grid
        _merchantGridView.setVisibility(View.GONE);
        _statusTextView.setVisibility(View.VISIBLE);
        
        // start checking ranking
        AppManager.getInstance(MissionDetailsActivity.this).getMissionProgress(_mission.getId());
    }
    
    /**
     * No progress is requested for unsupported types, so this text is final.
     */
    private void setupAppVersionUnsupported() {
        // hide stamp grid
        _merchantGridView.setVisibility(View.GONE);
        _statusTextView.setVisibility(View.VISIBLE);
        
        // show app outdated message
        _statusTextView.setText(R.string.MERCHANT_MISSION_APP_VERSION_OUTDATED);
    }
    
    /**
     * Called only from MessageReceiver. On success it fills the layout for the mission type and
     * then sets the apply button. On failure it shows the error as a toast or as status text.
     */
    private void onMissionProgressUpdated(boolean success, MissionProgressResult missionProgress, ApiError error) {
        if (success) {
            // load grid data
            switch (_mission.getType()) {
                case Mission.TYPE_COLLECT_N_MERCHANT:
                {
                    // The completed ids are turned into merchants on the main thread.
                    // Type1GridAdapter stamps the first cells in order; for example, 5 required
                    // with 2 completed gives stamps in cells 0 and 1 and empty cells 2 to 4.
                    List<Integer> completedIdList = missionProgress.getCompletedIdList();
                    List<Merchant> completedMerchantList = AppManager.getInstance(this).loadMerchants(completedIdList);
                    _type1Adapter.updateCompletedMerchantList(completedMerchantList);
                    _merchantGridView.setVisibility(View.VISIBLE);
                    _statusTextView.setVisibility(View.GONE);
                    break;
                }
                case Mission.TYPE_COLLECT_N_STAMP:
                {
                    // Stamp counts are keyed by merchant id, and the adapter looks them up for
                    // each cell.
                    SparseIntArray stampCountArray = missionProgress.getStampCountArray();
                    _type2Adapter.updateStampCountArray(stampCountArray);
                    _merchantGridView.setVisibility(View.VISIBLE);
                    _statusTextView.setVisibility(View.GONE);
                    break;
                }
                case Mission.TYPE_COLLECT_MOST_STAMPS:
                {
                    int rank = missionProgress.getRanking();
                    int outOfRank = missionProgress.getOutOfRank();
                    String rankMessage = Integer.toString(rank);
                    // check if ranked in, or show ranked out message
                    if ((rank <= 0) || (rank > outOfRank)) {
                        rankMessage = getString(R.string.MERCHANT_MISSION_RANKING_OUT_OF, outOfRank);
                    }
                    // check login status, if logged out, show login message first
                    String message;
                    // A user id of 0 is treated as logged out, and the login prompt replaces the
                    // ranking.
                    if (missionProgress.getUserId() != 0) {
                        message = getString(R.string.MERCHANT_MISSION_RANKING, rankMessage);
                    }
                    else {
                        message = getString(R.string.MERCHANT_MISSION_LOGIN_TO_CHECK);
                    }
                    _merchantGridView.setVisibility(View.GONE);
                    _statusTextView.setText(message);
                    _statusTextView.setVisibility(View.VISIBLE);
                    break;
                }
                case Mission.TYPE_COLLECT_MOST_MERCHANTS:
                {
                    int collectedCount = missionProgress.getCompletedIdList().size();
                    // The plural form is chosen by the collected count. The collected line appears
                    // only for a logged-in user, above the ranking line.
                    String collectMessage = getResources().getQuantityString(R.plurals.MERCHANT_MISSION_COLLECTED_COUNT, collectedCount, collectedCount);
                    int rank = missionProgress.getRanking();
                    int outOfRank = missionProgress.getOutOfRank();
                    String rankMessage = Integer.toString(rank);
                    // check if ranked in, or show ranked out message
                    if ((rank <= 0) || (rank > outOfRank)) {
                        rankMessage = getString(R.string.MERCHANT_MISSION_RANKING_OUT_OF, outOfRank);
                    }
                    // check login status, if logged out, show login message first
                    String message;
                    if (missionProgress.getUserId() != 0) {
                        message = collectMessage+"\n"+getString(R.string.MERCHANT_MISSION_RANKING, rankMessage);
                    }
                    else {
                        message = getString(R.string.MERCHANT_MISSION_LOGIN_TO_CHECK);
                    }
                    _merchantGridView.setVisibility(View.GONE);
                    _statusTextView.setText(message);
                    _statusTextView.setVisibility(View.VISIBLE);
                    break;
                }
            }
            
            Log.d(DEBUG_TAG, "completed: "+missionProgress.isCompleted()+" / applied: "+missionProgress.isApplied());
            
            // set apply button
            if (missionProgress.isCompleted()) 
            {
                 if (missionProgress.isApplied()) 
                 {
                     _applyButton.setText(R.string.MERCHANT_MISSION_APPLIED);
                     _applyButton.setEnabled(false);
                 }
                 else // not applied
                 {
                     _applyButton.setText(R.string.MERCHANT_MISSION_APPLY);
                     _applyButton.setEnabled(true);
                 }
            }
            else // not yet completed
            {
                _applyButton.setEnabled(false);
            }
        }
        else // fail
        {
            // The API error text is resolved in the app language and wrapped in the
            // progress-failure message.
            String lang = AppManager.getInstance(this).getAppLanauage().getName();
            
            String errorMessage = getString(R.string.MERCHANT_MISSION_CHECK_PROGRESS_FAIL, error.getMessage(lang));
            
            // Grid missions keep their grid and show a toast. Ranking missions replace the status
            // text. Unknown types match no case and show nothing.
            switch (_mission.getType()) {
                // Show as toast message
                case Mission.TYPE_COLLECT_N_MERCHANT:
                case Mission.TYPE_COLLECT_N_STAMP:
                    DialogUtils.showToastMessage(this, errorMessage, Toast.LENGTH_LONG, Gravity.CENTER);
                    break;

                // Show as status text
                case Mission.TYPE_COLLECT_MOST_STAMPS:
                case Mission.TYPE_COLLECT_MOST_MERCHANTS:
                    _merchantGridView.setVisibility(View.GONE);
                    _statusTextView.setText(errorMessage);
                    _statusTextView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void showMerchantDetails(Merchant merchant) {
        // The tapped grid Merchant is looked up again by id as a MerchantDetails before the
        // details screen opens.
        MerchantDetails merchantDetails = AppManager.getInstance(this).loadMerchantById(merchant.getId());
        showMerchantDetails(merchantDetails);
    }
    
    private void showMerchantDetails(MerchantDetails merchant) {
        Intent intent = new Intent(this, MerchantDetailsActivity.class);
        intent.putExtra("intentMerchant", merchant);
        startActivityForResult(intent, ActivityCode.MERCHANT_DETAILS);
    }
    
    private void showApplicationForm() {
        Intent intent = new Intent(this, MissionApplicationActivity.class);
        // The key literal equals the INTENT_MISSION value, so the application screen receives the
        // mission under the same key. Its result returns to onActivityResult under
        // MISSION_APPLICATION.
        intent.putExtra("intentMission", _mission);
        startActivityForResult(intent, ActivityCode.MISSION_APPLICATION);
    }
        
    /**
     * Builds the title line followed by one formatted line per item. For example, ["A", "B"] gives
     * the title, then the formatted A, then the formatted B, each on its own line. An empty array
     * gives just the title.
     */
    private String constructTncString(String[] tncArray) {
        String tncString = getString(R.string.MERCHANT_COMMON_TNC_TITLE);
        for (String tnc : tncArray) {
            tncString += "\n"+getString(R.string.MERCHANT_COMMON_TNC_FORMAT, tnc);
        }
        return tncString;
    }    
    
    //UI Adapters
    private class Type1GridAdapter extends BaseAdapter
    {
        private int _requiredCount;
        private List<Merchant> _completedMerchantList;
        
        public Type1GridAdapter(int requiredCount, List<Merchant> completedMerchantList) {
            _requiredCount = requiredCount;
            _completedMerchantList = new ArrayList<Merchant>();
            if (completedMerchantList != null) {
                _completedMerchantList.addAll(completedMerchantList);
            }
        }
        
        @Override
        public int getCount() {
            return _requiredCount;
        }

        @Override
        public Merchant getItem(int position) {
            // Positions past the completed list return null, which getView shows as an empty slot.
            return (position < _completedMerchantList.size()) ? _completedMerchantList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A view holder is created only when a cell is inflated; recycled cells reuse the one
            // stored in their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate layout
                view = inflater.inflate(R.layout.grid_item_mission_type1, parent, false);
                // setup view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.merchantImageView = (ImageView)view.findViewById(R.id.grid_item_mission_type1_image_thumbnail);
                viewHolder.stampImageView = (ImageView)view.findViewById(R.id.grid_item_mission_type1_image_stamp);
                view.setTag(viewHolder);
                
                Log.d(DEBUG_TAG, "merchantImageView: "+viewHolder.merchantImageView.getWidth()+" / stamp: "+viewHolder.stampImageView.getWidth());
            }
            
            Merchant merchant = getItem(position);
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            // Each bind of a completed cell starts a new icon download, including for recycled
            // cells. Empty cells only hide the stamp.
            if (merchant != null) {
                viewHolder.stampImageView.setVisibility(View.VISIBLE); //Toggle visible
                
                // create new image downloading task
                MerchantImageDownloadTask task = new MerchantImageDownloadTask(MissionDetailsActivity.this, merchant.getIconImg(), viewHolder.merchantImageView, null);
                AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, task);
                viewHolder.merchantImageView.setImageDrawable(asyncDrawable);
                // set INVISIBLE
                viewHolder.merchantImageView.setVisibility(View.INVISIBLE);
                // start loading immediately
                task.execute();
            }
            else {
                viewHolder.stampImageView.setVisibility(View.GONE); //Toggle invisible
            }
            
            return view;
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Disabled cells deliver no item clicks, so tapping a merchant slot does nothing.
            return false;
        }
        
        public void updateRequiredCount(int requiredCount) {
            _requiredCount = requiredCount;
            notifyDataSetChanged();
        }
        
        public void updateCompletedMerchantList(List<Merchant> completedMerchantList) {
            _completedMerchantList.clear();
            _completedMerchantList.addAll(completedMerchantList);
            notifyDataSetChanged();
        }
        
        public void updateMerchantAndCompletedIdList(int requiredCount, List<Merchant> completedMerchantList) {
            _requiredCount = requiredCount;
            _completedMerchantList.clear();
            _completedMerchantList.addAll(completedMerchantList);
            notifyDataSetChanged();
        }        
        
        private class ViewHolder {
            public ImageView merchantImageView;
            public ImageView stampImageView;
        }
    }
    
    /**
     * Has one enabled cell per merchant. Merchants and required stamp counts are parallel lists
     * matched by position, while collected counts sit in a SparseIntArray keyed by merchant id.
     */
    private class Type2GridAdapter extends BaseAdapter
    {
        private List<Merchant> _merchantList;
        private List<Integer> _stampRequiredList;
        private SparseIntArray _stampCountArray;
        
        public Type2GridAdapter(List<Merchant> merchantList, List<Integer> stampRequiredList, SparseIntArray stampCountArray) {
            _merchantList = new ArrayList<Merchant>();
            if (merchantList != null) {
                _merchantList.addAll(merchantList);
            }
            _stampRequiredList = new ArrayList<Integer>();
            if (stampRequiredList != null) {
                _stampRequiredList.addAll(stampRequiredList);
            }
            // Starts empty, so every merchant reads as 0 collected until a progress reply arrives.
            // A given array is kept by reference, not copied.
            _stampCountArray = new SparseIntArray();
            if (stampCountArray != null) {
                _stampCountArray = stampCountArray;
            }
        }
        
        @Override
        public int getCount() {
            return _merchantList.size();
        }

        @Override
        public Merchant getItem(int position) {
            return _merchantList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate layout
                view = inflater.inflate(R.layout.grid_item_mission_type2, parent, false);
                // setup view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.merchantImageView = (ImageView)view.findViewById(R.id.grid_item_mission_type2_image_thumbnail);
                viewHolder.stampImageView = (ImageView)view.findViewById(R.id.grid_item_mission_type2_image_stamp);
                viewHolder.progressTextView = (TextView)view.findViewById(R.id.grid_item_mission_type2_text_progress);
                view.setTag(viewHolder);
            }
            
            Merchant merchant = getItem(position);
            int stampRequired = _stampRequiredList.get(position);
            // A merchant missing from the array counts as 0. For example, with 3 required, a count
            // of 3 shows the stamp and "3 / 3", while a count of 1 hides it and shows "1 / 3".
            int stampCount = _stampCountArray.get(merchant.getId(), 0);
            boolean completed = (stampCount >= stampRequired) ? true : false;
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            viewHolder.stampImageView.setVisibility(completed ? View.VISIBLE : View.GONE);
            viewHolder.progressTextView.setText(String.format("%d / %d", stampCount, stampRequired));
            
            // create new image downloading task
            MerchantImageDownloadTask task = new MerchantImageDownloadTask(MissionDetailsActivity.this, merchant.getIconImg(), viewHolder.merchantImageView, null);
            AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, task);
            viewHolder.merchantImageView.setImageDrawable(asyncDrawable);
            // set INVISIBLE
            viewHolder.merchantImageView.setVisibility(View.INVISIBLE);
            // start loading immediately
            task.execute();
            
            return view;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return true;
        }
        
        public void updateMerchantAndStampRequiredList(List<Merchant> merchantList, List<Integer> stampRequiredList) {
            _merchantList.clear();
            _merchantList.addAll(merchantList);
            _stampRequiredList.clear();
            _stampRequiredList.addAll(stampRequiredList);
            notifyDataSetChanged();
        }
        
        public void updateStampCountArray(SparseIntArray stampCountArray) {
            // Replaces the reference and redraws, so each cell recomputes its completion against
            // the new counts.
            _stampCountArray = stampCountArray;
            notifyDataSetChanged();
        }
        
        public void updateAllDataList(List<Merchant> merchantList, List<Integer> stampRequiredList, SparseIntArray stampCountArray) {
            _merchantList.clear();
            _merchantList.addAll(merchantList);
            _stampRequiredList.clear();
            _stampRequiredList.addAll(stampRequiredList);
            _stampCountArray = stampCountArray;
            notifyDataSetChanged();
        }
        
        private class ViewHolder {
            public ImageView merchantImageView;
            public ImageView stampImageView;
            public TextView progressTextView;
        }
    }
    
    private class MessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is compared ignoring case. The result, the error and the success flag are
            // read from their extras, and the success flag defaults to false when missing.
            if (intent.getAction().equalsIgnoreCase("com.beyondz.gb.groupbuyer.CHECK_MISSION_PROGRESS_COMPLETED")) {
                boolean success = intent.getBooleanExtra("intentSuccess", false);
                MissionProgressResult progressResult = (MissionProgressResult)intent.getParcelableExtra("intentDataObject");
                ApiError error = (ApiError)intent.getParcelableExtra("intentError");
                
                onMissionProgressUpdated(success, progressResult, error);
            }
        }
    }
}
