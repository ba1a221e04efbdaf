/*
 * Shows Facebook feeds as a flip book with two feeds per page, loaded in batches of
 * NUM_OF_FEED_PER_LOADING. The flow is split in two. loadFeedListFromServer asks AppManager to
 * fetch from the server. The later feed-updated broadcast reaches MessageReceiver, and
 * onFacebookFeedUpdated then runs an AsyncTask that reads the stored feeds, merges them into
 * _feedList and pushes that list to NewsAdapter. _reloadType is written when a request is made and
 * read when the broadcast arrives, so it carries the mode across that gap. Flipping past the first
 * page asks for newer feeds, and flipping past the last page asks for older ones.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aphidmobile.flip.FlipViewController;
import com.beyondz.android.library.BZUtils;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.network.FacebookImageDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement OnNewsSelectListener; onAttach enforces this.
 */
public class NewsFragment extends Fragment implements FlipViewController.ViewFlipListener, View.OnClickListener
{
	private final static String DEBUG_TAG = "NewsFragment";
	
	/**
	 * Receives the feed whose button was tapped on a page.
	 */
	public interface OnNewsSelectListener
	{
		public void onFacebookFeedSelect(FacebookFeed feed);
	}
	
	/**
	 * Also the page-size test for the end of the feed: a batch shorter than this sets _noMoreFeed.
	 */
	private final static int NUM_OF_FEED_PER_LOADING = 20;
	
	/**
	 * FULL replaces the list, PREPEND puts feeds newer than the first one at the front, and APPEND
	 * puts feeds older than the last one at the end.
	 */
	private enum ReloadType
	{
		FULL,
		PREPEND,
		APPEND
	};
	
	private OnNewsSelectListener _listener;
	private FlipViewController _flipView;
	private NewsAdapter _adapter;
	/**
	 * Page index from the previous flip callback; it starts at 0.
	 */
	private int _lastPosition;
	
	/**
	 * A second request made before the first broadcast arrives overwrites this, so the task
	 * handles the result in the newest mode.
	 */
	private ReloadType _reloadType;
	private boolean _noMoreFeed;
	private List<FacebookFeed> _feedList;
	/**
	 * The running read of stored feeds, kept so it can be cancelled when a newer broadcast arrives
	 * or the fragment is destroyed.
	 */
	private AsyncTask<Void, Void, List<FacebookFeed>> _loadingTask;
	
	private View _networkErrorView;
	private View _progressView;

	private IntentFilter _messageFilter;
	private MessageReceiver _messageReceiver;
	
	/**
	 * The button's tag is the FacebookFeed set in updateView, and it is forwarded to the host.
	 */
	private View.OnClickListener _feedClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v) {
			FacebookFeed feed = (FacebookFeed)v.getTag();
			_listener.onFacebookFeedSelect(feed);
		}
	};
	
	public NewsFragment() {}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Log.d(DEBUG_TAG, "onAttach");
		
		// Fails at attach time, rather than on the first tap, when the host lacks the callback.
		if(!(activity instanceof OnNewsSelectListener))
		{
			throw new ClassCastException(activity.toString() + " must implemenet OnNewsSelectListener");
		}
		
		_listener = (OnNewsSelectListener)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(DEBUG_TAG, "onCreate");
		
		_reloadType = ReloadType.FULL;
		_noMoreFeed = false;
		_feedList = new ArrayList<FacebookFeed>();
		_messageReceiver = new MessageReceiver();
		
		_messageFilter = new IntentFilter();
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_FEED_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_STATISTIC_UPDATED");
		_messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED");
		// Registered before onCreateView asks for the feed, so its reply is not missed; removed in
		// onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.d(DEBUG_TAG, "onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		
		_flipView = (FlipViewController)view.findViewById(R.id.news_flip_view);
		_flipView.setOnViewFlipListener(this);
		
		_networkErrorView = view.findViewById(R.id.news_layout_network_error);
		
		Button button = (Button)view.findViewById(R.id.news_button_retry);
		button.setOnClickListener(this);
		
		_progressView = view.findViewById(R.id.news_progress_layout);
		
		// The result comes back as a broadcast, which MessageReceiver handles.
		loadFeedListFromServer(ReloadType.FULL);
		
		return view;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Log.d(DEBUG_TAG, "onStart");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(DEBUG_TAG, "onResume");
		
		_flipView.onResume();
	}
	
	@Override
	public void onPause()
	{
		_flipView.onPause();
		
		super.onPause();
		Log.d(DEBUG_TAG, "onPause");
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(DEBUG_TAG, "onStop");
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.d(DEBUG_TAG, "onDestroyView");
	};
	
	@Override
	public void onDestroy() {
		// Cancelling the task means onPostExecute is not run, so it never touches views after
		// destruction.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
		
		if(_loadingTask != null)
		{
			_loadingTask.cancel(true);
			_loadingTask = null;
		}
		
		super.onDestroy();
		
		Log.d(DEBUG_TAG, "onDestroy");
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		Log.d(DEBUG_TAG, "onDetach");
	}
	
	/**
	 * A load starts only when the reported page equals the previous one at an edge. For example,
	 * on page 0 a repeated 0 prepends, and with 3 pages a repeated 2 appends.
	 */
	@Override
	public void onViewFlipped(View view, int position)
	{
		Log.d(DEBUG_TAG, "onViewFlipped: " + position);
		
		if(_lastPosition == position)
		{
			if(_lastPosition == 0)
			{
				loadFeedListFromServer(ReloadType.PREPEND);
			}
			else
			{
				if(_lastPosition == _adapter.getCount() - 1)
				{
					loadFeedListFromServer(ReloadType.APPEND);
				}
			}
		}
		
		_lastPosition = position;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		// Hides the error view and retries a full load.
		case R.id.news_button_retry:
			_networkErrorView.setVisibility(View.GONE);
			loadFeedListFromServer(ReloadType.FULL);
			break;

		default:
			break;
		}
	}
	
	/**
	 * For APPEND, the creation time of the last feed is sent as the until value so that older
	 * feeds are fetched; this needs at least one feed in _feedList. FULL and PREPEND send null.
	 * The progress view stays visible until onPostExecute hides it.
	 */
	private void loadFeedListFromServer(ReloadType reloadType)
	{
		_reloadType = reloadType;
		
		String until = null;
		
		if(_reloadType == ReloadType.APPEND)
		{
			FacebookFeed feed = _feedList.get(_feedList.size() - 1);
			until = feed.getCreatedTime();
		}
		
		_progressView.setVisibility(View.VISIBLE);
		AppManager.getInstance(getActivity()).getFacebookFeedFromServer(NUM_OF_FEED_PER_LOADING, until);
	}
	
	/**
	 * updated is the server fetch's success flag from the broadcast. The results are read from
	 * AppManager's stored feeds, not from the broadcast.
	 */
	private void onFacebookFeedUpdated(final boolean updated)
	{
		// Only the newest broadcast's task may finish.
		if(_loadingTask != null)
		{
			_loadingTask.cancel(true);
			_loadingTask = null;
		}
		
		AsyncTask<Void, Void, List<FacebookFeed>> loadingTask = new AsyncTask<Void, Void, List<FacebookFeed>>()
		{
			@Override
			protected List<FacebookFeed> doInBackground(Void... args)
			{
				List<FacebookFeed> list = null;
				
				switch (_reloadType)
				{
					case FULL:
					{	
						// A full load takes the first batch whether or not the fetch succeeded, so
						// stored feeds can still be shown after a failure.
						list = AppManager.getInstance(getActivity()).getFacebookFeedList(null, null, NUM_OF_FEED_PER_LOADING);
					}
					break;
						
					case PREPEND:
					{
						// On failure the list stays null; onPostExecute returns early for PREPEND
						// and APPEND, before it uses the list.
						if(updated)
						{
							FacebookFeed feed = _feedList.get(0);
							// The first feed's creation time goes in the first argument here;
							// APPEND below uses the last feed's time in the second argument.
							list = AppManager.getInstance(getActivity()).getFacebookFeedList(feed.getCreatedTime(), null, NUM_OF_FEED_PER_LOADING);
						}
					}
					break;
						
					case APPEND:
					{
						if(updated)
						{
							FacebookFeed feed = _feedList.get(_feedList.size() - 1);
							list = AppManager.getInstance(getActivity()).getFacebookFeedList(null, feed.getCreatedTime(), NUM_OF_FEED_PER_LOADING);
						}
					}
					break;
								
					default:
						break;
				}
				
				return list;
			}
			
			@Override
			protected void onPostExecute(List<FacebookFeed> resultList)
			{
				_progressView.setVisibility(View.GONE);
				
				boolean selectNextPage = false;
				
				switch (_reloadType)
				{
					case FULL:
					{
						// If a full fetch failed with nothing stored, the error view is shown. If
						// stored feeds exist, they are shown with a toast.
						if(!updated)
						{
							if(resultList == null || resultList.size() == 0)
							{
								_networkErrorView.setVisibility(View.VISIBLE);
								return;
							}
							else
							{
								DialogUtils.showToastMessage(getActivity(), R.string.NEWS_LOADING_FEED_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
								_feedList.clear();
								_feedList.addAll(resultList);
							}
						}
						else
						{
							_feedList.clear();
							_feedList.addAll(resultList);
						}
						
						// For example, a batch of 13 is fewer than 20, so no more feeds are
						// expected.
						if(resultList.size() < NUM_OF_FEED_PER_LOADING)
						{
							_noMoreFeed = true;
						}
					}
					break;
						
					case PREPEND:
					{
						if(!updated)
						{
							DialogUtils.showToastMessage(getActivity(), R.string.NEWS_LOADING_FEED_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
							return;
						}
						
						// Newer feeds go in front. An empty batch returns before the adapter
						// refresh, since nothing changed.
						_feedList.addAll(0, resultList);
						
						if(resultList.size() == 0)
						{
							return;
						}
					}
					break;
						
					case APPEND:
					{
						if(!updated)
						{
							DialogUtils.showToastMessage(getActivity(), R.string.NEWS_LOADING_FEED_ERROR, Toast.LENGTH_SHORT, Gravity.CENTER);
							return;
						}
						
						// An even count means the last page is full, so new feeds start a new page
						int count = _feedList.size();
						// For example, 20 feeds fill 10 pages, so feed 21 opens page 11 and the
						// view moves there. With 21 feeds, the new first feed fills page 11's
						// empty slot instead.
						selectNextPage = (count % 2 == 0) ? true : false;
						
						_feedList.addAll(resultList);
						
						if(resultList.size() < NUM_OF_FEED_PER_LOADING)
						{
							_noMoreFeed = true;
						}
					}
					break;
						
					default:
						break;
				}
				
				// The adapter keeps its own copy of the list, so later loads must pass the list
				// through updateFeedList.
				if(_adapter == null)
				{
					_adapter = new NewsAdapter(_feedList);
					_flipView.setAdapter(_adapter);
				}
				else
				{
					_adapter.updateFeedList(_feedList);
				}
				
				if(selectNextPage)
				{
					// Moves to the page that the appended feeds start on.
					_flipView.setSelection(_flipView.getSelectedItemPosition() + 1);
				}
				
				_loadingTask = null;
			}
		};
		
		// The task is stored after execute; onPostExecute runs later on the UI thread and clears
		// it.
		loadingTask.execute();
		
		_loadingTask = loadingTask;
	}
	
	/**
	 * Redraws the current pages so that like and comment counts are read again from the feed
	 * objects. Before the first load there is no adapter, so nothing happens.
	 */
	private void onFacebookFeedStatisticUpdated()
	{
		NewsAdapter adapter = (NewsAdapter)_flipView.getAdapter();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Redraws the pages so that dates pass through getFacebookPrettyDate again.
	 */
	private void onAppLanguageChanged()
	{
		NewsAdapter adapter = (NewsAdapter)_flipView.getAdapter();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * INVISIBLE keeps the image's space in the layout when there is no source; otherwise the URL
	 * goes to AppManager's image loader.
	 */
	private void loadFeedImage(String feedId, String imageSource,
				ImageView imageView, int pageIndex)
	{
		if(BZUtils.isNullOrEmptyString(imageSource))
		{
			imageView.setVisibility(View.INVISIBLE);
		}
		else
		{
			imageView.setVisibility(View.VISIBLE);
			AppManager.getInstance(getActivity()).getImageLoader().displayImage(imageSource, imageView);
		}
	}
	
	/**
	 * Returns true when no task is attached or the attached task loading another source was
	 * cancelled. Returns false when the attached task already loads imageSource.
	 */
	private boolean cancelPotentialWork(String feedId, String imageSource, ImageView imageView)
	{
		boolean willCancel = true;
		final FacebookImageDownloadTask task = getDownloadTask(imageView);
		
		if(task != null)
		{
			String taskSource = task.getSourcePath();
			
			if(!taskSource.equals(imageSource))
			{
				task.cancel(true);
			}
			else
			{
				willCancel = false;
			}
		}
		
		return willCancel;
	}
	
	/**
	 * Finds the download task through the AsyncDrawable set on the view; any other drawable, or a
	 * null view, gives null.
	 */
	private FacebookImageDownloadTask getDownloadTask(ImageView imageView)
	{
		if(imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();
			if(drawable instanceof AsyncDrawable)
			{
				final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
				return (FacebookImageDownloadTask)asyncDrawable.getTask();
			}
		}
		
		return null;
	}
	
	// Each page shows two feeds side by side
	private class NewsAdapter extends BaseAdapter
	{
		/**
		 * Copied in the constructor, so later changes to _feedList are not seen until
		 * updateFeedList is called.
		 */
		private List<FacebookFeed> _list;
		
		public NewsAdapter(List<FacebookFeed> list)
		{
			_list = new ArrayList<FacebookFeed>(list);
		}
		
		@Override
		public int getCount() {
			// Gives the page count. For example, 5 feeds make ceil(2.5) = 3 pages, and an empty
			// list gives 0.
			return (int)Math.ceil((float)_list.size() / 2);
		}

		@Override
		public FacebookFeed getItem(int index) {
			// Takes a feed index, not a page position; getView maps pages to feeds.
			return _list.get(index);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ViewHolder holder;
			
			// Views and click listeners are bound only when a row is inflated; recycled rows reuse
			// the holder from their tag.
			if(convertView == null)
			{
				LayoutInflater li = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = li.inflate(R.layout.list_row_news, parent, false);
				
				holder = new ViewHolder();
				
				holder.feed1View.newsImageView = (ImageView)view.findViewById(R.id.list_row_news_feed1_image_news);
				holder.feed1View.messageTextView = (TextView)view.findViewById(R.id.list_row_news_feed1_text_message);
				holder.feed1View.likeImageView = (ImageView)view.findViewById(R.id.list_row_news_feed1_image_like);
				holder.feed1View.likeTextView = (TextView)view.findViewById(R.id.list_row_news_feed1_text_like);
				holder.feed1View.commentImageView = (ImageView)view.findViewById(R.id.list_row_news_feed1_image_comment);
				holder.feed1View.commentTextView = (TextView)view.findViewById(R.id.list_row_news_feed1_text_comment);
				holder.feed1View.dateTextView = (TextView)view.findViewById(R.id.list_row_news_feed1_text_date);
				holder.feed1View.button = (Button)view.findViewById(R.id.list_row_news_feed1_button);
				holder.feed1View.button.setOnClickListener(_feedClickListener);

				holder.feed2View.newsImageView = (ImageView)view.findViewById(R.id.list_row_news_feed2_image_news);
				holder.feed2View.messageTextView = (TextView)view.findViewById(R.id.list_row_news_feed2_text_message);
				holder.feed2View.likeImageView = (ImageView)view.findViewById(R.id.list_row_news_feed2_image_like);
				holder.feed2View.likeTextView = (TextView)view.findViewById(R.id.list_row_news_feed2_text_like);
				holder.feed2View.commentImageView = (ImageView)view.findViewById(R.id.list_row_news_feed2_image_comment);
				holder.feed2View.commentTextView = (TextView)view.findViewById(R.id.list_row_news_feed2_text_comment);
				holder.feed2View.dateTextView = (TextView)view.findViewById(R.id.list_row_news_feed2_text_date);
				holder.feed2View.button = (Button)view.findViewById(R.id.list_row_news_feed2_button);
				holder.feed2View.button.setOnClickListener(_feedClickListener);
				
				view.setTag(holder);
			}
			
			holder = (ViewHolder)view.getTag();
			
			// Page p shows feeds 2p and 2p+1. For example, page 2 of 5 feeds shows index 4, and
			// index 5 is out of range, so the second slot is hidden.
			int feedIndex = position * 2;
			FacebookFeed feed = getItem(feedIndex);
			updateView(feed, holder.feed1View, position);
			
			feedIndex++;
			feed = (feedIndex < _list.size()) ? getItem(feedIndex) : null;
			updateView(feed, holder.feed2View, position);
			
			return view;
		}
		
		/**
		 * Replaces the copy and redraws; passing _feedList itself is fine because the copy is a
		 * separate list.
		 */
		public void updateFeedList(List<FacebookFeed> list)
		{
			_list.clear();
			_list.addAll(list);
			
			notifyDataSetChanged();
		}
		
		/**
		 * A null feed hides its slot's container, keeping its space, and disables the button so an
		 * empty slot can't be tapped.
		 */
		private void updateView(FacebookFeed feed, ViewHolder.FeedView feedView, int pageIndex)
		{
			if(feed == null)
			{
				View parentView = (View)feedView.newsImageView.getParent();
				parentView.setVisibility(View.INVISIBLE);
				feedView.button.setEnabled(false);
			}
			else
			{
				View parentView = (View)feedView.newsImageView.getParent();
				parentView.setVisibility(View.VISIBLE);
				feedView.button.setEnabled(true);
				
				String feedId = feed.getId();
				String picture = feed.getPicture();
				String message = feed.getMessage();
				String date = AppManager.getInstance(getActivity()).getFacebookPrettyDate(feed.getCreatedTime());
				int likeCount = feed.getLikeCount();
				int commentCount = feed.getCommentCount();
				
				feedView.messageTextView.setText(message);
				
				// A zero count removes both the icon and the number from the layout.
				if(likeCount > 0)
				{
					feedView.likeImageView.setVisibility(View.VISIBLE);
					feedView.likeTextView.setText(String.valueOf(likeCount));
					feedView.likeTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					feedView.likeImageView.setVisibility(View.GONE);
					feedView.likeTextView.setVisibility(View.GONE);
				}
				
				if(commentCount > 0)
				{
					feedView.commentImageView.setVisibility(View.VISIBLE);
					feedView.commentTextView.setText(String.valueOf(commentCount));
					feedView.commentTextView.setVisibility(View.VISIBLE);
				}
				else
				{
					feedView.commentImageView.setVisibility(View.GONE);
					feedView.commentTextView.setVisibility(View.GONE);
				}
				
				feedView.dateTextView.setText(date);
				// _feedClickListener reads this tag.
				feedView.button.setTag(feed);

				loadFeedImage(feedId, picture, feedView.newsImageView, pageIndex);
			}
		}
		
		/**
		 * Caches each slot's child views, so findViewById runs only when a row is inflated.
		 */
		private class ViewHolder
		{
			FeedView feed1View;
			FeedView feed2View;
			
			public ViewHolder()
			{
				feed1View = new FeedView();
				feed2View = new FeedView();
			}
			
			class FeedView
			{
				ImageView newsImageView;
				TextView messageTextView;
				ImageView likeImageView;
				TextView likeTextView;
				ImageView commentImageView;
				TextView commentTextView;
				TextView dateTextView;
				Button button;
			}
		}
	}
	
	/**
	 * Dispatches on the action name, compared case-insensitively.
	 */
	private class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_FEED_UPDATED"))
			{
				// A missing extra reads as false and is handled as a failed fetch.
				boolean updated = intent.getBooleanExtra("intentSuccess", false);
				onFacebookFeedUpdated(updated);
			}
			else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_STATISTIC_UPDATED"))
			{
				onFacebookFeedStatisticUpdated();
			}
			else if(action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_APP_LANGUAGE_CHANGED"))
			{
				onAppLanguageChanged();
			}
		}
	}
}
