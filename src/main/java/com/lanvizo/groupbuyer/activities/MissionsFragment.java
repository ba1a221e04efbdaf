/*
 * Shows the available missions in a ListView and reloads them whenever the app language changes or
 * a mission details screen reports a redemption. loadMissionList runs an AsyncTask that fetches
 * the missions from AppManager on a worker thread, then fills a single MissionListAdapter or
 * refills it in place. Only one load is tracked in _loadingTask, and starting a new load cancels
 * the old one. Each row's gift image is downloaded by a MissionImageDownloadTask that an
 * AsyncDrawable attaches to the ImageView, so a recycled row can tell whether its running download
 * is already for the same image. The language receiver is registered in onStart and unregistered
 * in onStop, so language changes arrive only while the fragment is started.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.database.Mission;
import com.lanvizo.groupbuyer.activities.main.ActivityCode;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.MissionImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;

import java.util.ArrayList;
import java.util.List;

public class MissionsFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String DEBUG_TAG = "MissionsFragment";

    private View _progressView;
    private ListView _listView;
    /**
     * Null until the first load result for the current view; onDestroyView clears it, so a
     * recreated view gets a new adapter attached to its new ListView.
     */
    private MissionListAdapter _adapter;
    private IntentFilter _messageFilter;
    private MessageReceiver _messageReceiver;

    /**
     * Language name passed to each Mission's title and description getters in getView.
     */
    private String _lang;
    private List<Mission> _missionList;
    /**
     * The load in progress, or null once its result has been applied or the fragment is destroyed;
     * loadMissionList cancels it before starting another.
     */
    private AsyncTask<Void, Void, List<Mission>> _loadingTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(DEBUG_TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        _lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        // MessageReceiver checks incoming intents against this same action string, ignoring case.
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_missions, container, false);

        _listView = (ListView) view.findViewById(R.id.missions_list_view);
        _listView.setOnItemClickListener(this);

        _progressView = view.findViewById(R.id.missions_progress_layout);

        // Runs on every view creation, so a recreated view reloads from AppManager; _adapter is
        // null again by then because onDestroyView cleared it.
        loadMissionList();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                _messageReceiver, _messageFilter);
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
        // Balances the registration made in onStart; broadcasts sent while the fragment is stopped
        // are not delivered to this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        super.onStop();
        Log.d(DEBUG_TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        // The next result then builds a fresh adapter for the new ListView instead of refilling
        // one bound to the destroyed view.
        _adapter = null;
        super.onDestroyView();
        Log.d(DEBUG_TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        if (_loadingTask != null) {
            // AsyncTask does not deliver onPostExecute for a cancelled task, so a late result
            // never touches views after destruction.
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
        switch (requestCode) {
            case ActivityCode.MISSION_DETAILS:
                if (resultCode == Activity.RESULT_OK) {
                    // Any other result code, or RESULT_OK without the redeemed flag, leaves the
                    // current list untouched.
                    boolean redeemed = data.getBooleanExtra("intentRedeemed", false);
                    if (redeemed) {
                        loadMissionList();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(DEBUG_TAG, "onItemClick: " + position);

        // Reads from the adapter's own copy, which always matches the rows on screen.
        Mission mission = _adapter.getItem(position);
        showMissionDetails(mission);
    }

    /**
     * 加載任務列表資料
     */
    private void loadMissionList() {
        // Cancelling first means quick successive reloads, such as a language change followed by a
        // redemption, apply only the latest result.
        if (_loadingTask != null) {
            _loadingTask.cancel(true);
            _loadingTask = null;
        }

        AsyncTask<Void, Void, List<Mission>> loadingTask = new AsyncTask<Void, Void, List<Mission>>() {
            @Override
            protected void onPreExecute() {
                _progressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Mission> doInBackground(Void... params) {
                // Runs on a worker thread; the size is logged at once, so the returned list must
                // not be null.
                List<Mission> missionList = AppManager.getInstance(getActivity()).loadAllAvailableMissionList();

                Log.i(DEBUG_TAG, "missionList: " + missionList.size());

                return missionList;
            }

            @Override
            protected void onPostExecute(List<Mission> resultList) {
                // Hidden before the cancellation check, so the indicator is cleared whichever
                // branch follows.
                _progressView.setVisibility(View.INVISIBLE);

                if (!isCancelled()) {
                    // The adapter copies this list, so later changes to _missionList do not reach
                    // the rows until the next update.
                    _missionList = resultList;
                    // The adapter is created on the first result for each view and refilled in place afterwards,
                    // so the ListView keeps the same adapter across reloads.
                    if (_adapter == null) {
                        _adapter = new MissionListAdapter(_missionList);
                        _listView.setAdapter(_adapter);
                    } else {
                        _adapter.updateMissionList(_missionList);
                    }

                    // Clearing the field here keeps onDestroy and the next loadMissionList from
                    // cancelling a task that has already finished.
                    _loadingTask = null;
                }
            }
        };

        // Both this line and the next run on the main thread, and onPostExecute is posted to that
        // same thread, so _loadingTask is assigned before the result step can clear it.
        loadingTask.execute();
        _loadingTask = loadingTask;
    }

    /**
     * 加載禮物圖示
     *
     * @param imageSource 圖檔路徑
     * @param imageView   顯示圖檔元件
     */
    private void loadMissionImage(String imageSource, ImageView imageView) {
        // Starts a download only when no task for this same path is already attached to the view.
        if (cancelPotentialWork(imageSource, imageView)) {
            MissionImageDownloadTask task = new MissionImageDownloadTask(getActivity(), imageSource, imageView, null);
            // The placeholder drawable carries the task, which lets getDownloadTask find it later
            // from the ImageView alone.
            AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            imageView.setVisibility(View.INVISIBLE);

            task.execute();
        }
    }

    /**
     * Returns true when a new download should start. That happens when no task is attached, or
     * when the attached task is for another path, which is cancelled first. Example: a recycled
     * row still loading path A is rebound to path B, so A's task is cancelled and true is
     * returned. If the row is rebound to A again, false is returned and the existing task keeps
     * running.
     */
    private boolean cancelPotentialWork(String imageSource, ImageView imageView) {
        boolean isCancel = true;
        MissionImageDownloadTask task = getDownloadTask(imageView);

        if (task != null) {
            String taskSource = task.getSourcePath();
            if (!taskSource.equals(imageSource)) {
                task.cancel(true);
            } else {
                isCancel = false;
            }
        }

        return isCancel;
    }

    /**
     * Any drawable other than an AsyncDrawable, or a null view, yields null, and the caller then
     * treats the view as having no pending download.
     */
    private MissionImageDownloadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return (MissionImageDownloadTask) asyncDrawable.getTask();
            }
        }

        return null;
    }

    private void showMissionDetails(Mission mission) {
        Intent intent = new Intent(getActivity(), MissionDetailsActivity.class);
        // Sent as an extra, so Mission must be Parcelable or Serializable; the details screen's
        // answer comes back to onActivityResult under MISSION_DETAILS.
        intent.putExtra("intentMission", mission);

        startActivityForResult(intent, ActivityCode.MISSION_DETAILS);
    }

    private void onAppLanguageChanged() {
        // _lang is refreshed before the reload, so rows bound from the new data use the new
        // language.
        _lang = AppManager.getInstance(getActivity()).getAppLanauage().getName();
        loadMissionList();
    }

    /*****************************************************************************
     * Adapter Class
     *****************************************************************************/
    private class MissionListAdapter extends BaseAdapter {
        /**
         * The adapter's own copy, so updateMissionList can clear it even when it is handed the
         * fragment's _missionList.
         */
        private List<Mission> _list;

        public MissionListAdapter(List<Mission> list) {
            _list = new ArrayList<Mission>(list);
        }

        @Override
        public int getCount() {
            return _list.size();
        }

        @Override
        public Mission getItem(int position) {
            return _list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; onItemClick relies only on the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A new row is inflated and gets its holder only when no recycled view is passed in;
            // recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_row_mission, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.giftImageView = (ImageView) view.findViewById(R.id.list_row_mission_image);
                viewHolder.titleTextView = (TextView) view.findViewById(R.id.list_row_mission_text_title);
                viewHolder.descTextView = (TextView) view.findViewById(R.id.list_row_mission_text_desc);
                viewHolder.daysLeftTextView = (TextView) view.findViewById(R.id.list_row_mission_text_days_left);
                viewHolder.successImageView = (ImageView) view.findViewById(R.id.list_row_mission_image_success);

                view.setTag(viewHolder);
            }

            Mission mission = getItem(position);

            String giftImage = mission.getImage();
            String title = mission.getTitle(_lang);
            String desc = mission.getDescription(_lang);
            // Days left is recomputed from the end date on every bind, so scrolling picks up the
            // current count.
            int daysLeft = AppManager.getInstance(getActivity()).calculateDaysLeft(mission.getEndDate());
            String daysLeftString = AppManager.getInstance(getActivity()).getMissionDayLeftString(daysLeft);

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.giftImageView.setTag(giftImage);
            viewHolder.titleTextView.setText(title);
            viewHolder.descTextView.setText(desc);
            viewHolder.daysLeftTextView.setText(daysLeftString);
            // GONE, unlike INVISIBLE, frees the badge's space in rows for uncompleted missions.
            viewHolder.successImageView.setVisibility(mission.isCompleted() ? View.VISIBLE : View.GONE);

            // For a recycled row that is already downloading this same image, no new task starts.
            loadMissionImage(giftImage, viewHolder.giftImageView);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        public void updateMissionList(List<Mission> list) {
            _list.clear();
            _list.addAll(list);
            // Redraws the visible rows from the replaced contents without resetting the ListView's
            // adapter.
            notifyDataSetChanged();
        }

        /**
         * Caches a row's child views in its tag, so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public ImageView giftImageView;
            public TextView titleTextView;
            public TextView descTextView;
            public TextView daysLeftTextView;
            private ImageView successImageView;
        }
    }

    /*****************************************************************************
     * 取得專屬指令
     *****************************************************************************/
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the language action triggers a reload; any other action that reaches the
            // receiver is ignored.
            if (intent.getAction().equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED")) {
                onAppLanguageChanged();
            }
        }
    }
}
