/*
 * Shows one feed post passed in the fragment arguments: its text, date, like count, picture and a
 * paged list of comments, with buttons to like, share, load more comments and reply. Comment pages
 * are requested through AppManager and come back as a local broadcast, which MessageReceiver hands
 * to onFacebookCommentUpdated; that method inserts the rows and stores the paging cursor in _after
 * for the next "load more" request. Liking and replying both start with Facebook authorization
 * through FacebookLoginHandler. The chosen action waits in _pendingAction until publish permission
 * is granted, then proceedPendingAction runs it. Each result is applied on the UI thread, saves
 * the changed feed through AppManager and sends a statistic-updated local broadcast.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beyondz.android.library.BZDevice;
import com.beyondz.android.library.BZUtils;
import com.facebook.Response;
import com.lanvizo.groupbuyer.activities.database.FacebookComment;
import com.lanvizo.groupbuyer.activities.database.FacebookFeed;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.main.SocialManager;
import com.lanvizo.groupbuyer.activities.network.FacebookImageDownloadTask;
import com.lanvizo.groupbuyer.activities.network.FacebookProfileDownloadTask;
import com.lanvizo.groupbuyer.activities.view.AsyncDrawable;
import com.lanvizo.groupbuyer.activities.view.DialogUtils;

import java.util.List;

public class NewsDetailFragment extends Fragment implements View.OnClickListener {

    private static final String              DEBUG_TAG                  = "NewsDetailFragment";

    /**
     * Argument key for the FacebookFeed parcelable. onCreate reads it from getArguments(), so the
     * fragment must be created with an arguments Bundle that holds it.
     */
    public static final String               INTENT_NEWS                = "intentNews";

    /**
     * Page size of the automatic request made when a view is first set up.
     */
    private static final int                 NUM_OF_COMMENT_FIRST_LOADING = 10;
    /**
     * Page size of each request made by the "load more" button.
     */
    private static final int                 NUM_OF_COMMENT_PER_LOADING = 20;

    /**
     * The shown post. It is changed in place by adjustLikeCount and increaseCommentCount and then
     * saved through AppManager.updateFacebookFeed.
     */
    private FacebookFeed                     _selectedFeed;

    /**
     * Set when a view is to be built, so the user info and the first comment page are requested
     * again for each new view of the fragment.
     */
    private boolean                          _firstLoad;

    private ImageView                        _imageView;

    private TextView                         _messageTextView;

    private TextView                         _dateTextView;

    /**
     * Kept from onCreateView so createCommentView can inflate comment rows later, from broadcast
     * and request callbacks as well.
     */
    private LayoutInflater                   _inflater;

    private TextView                         _likeTextView;

    private ImageButton                      _likeButton;

    private LinearLayout                     _commentLayout;

    /**
     * Holds the progress bar and the load label. It is hidden for good once a comment reply
     * carries no next cursor.
     */
    private View                             _loadCommentView;

    private ProgressBar                      _loadCommentProgressBar;

    private TextView                         _loadCommentTextView;

    private ImageView                        _userImageView;

    private EditText                         _replyEditText;

    /**
     * Filled by updateUserInfo from the stored Facebook account Bundle and used as the author of a
     * reply added locally. It stays null while no account info is stored.
     */
    private String                           _userId;

    private String                           _userName;

    private MessageReceiver                  _messageReceiver;

    private IntentFilter                     _messageFilter;

    /**
     * Cursor for the next comment page: the "next" value of the latest comment broadcast. A null
     * value means there are no further pages.
     */
    private String                           _after;

    /**
     * Action to run after authorization and permission grant. It is set by likeNews or
     * validatePostComment and cleared by onLikeNewsCompleted or onPostCommentCompleted.
     */
    private PendingAction                    _pendingAction;

    private enum PendingAction {
        LIKE,
        COMMENT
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
        _selectedFeed = getArguments().getParcelable(INTENT_NEWS);
        _firstLoad = true;
        _after = "";
        _messageReceiver = new MessageReceiver();
        _messageFilter = new IntentFilter();
        _messageFilter.addAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_COMMENT_UPDATED");
        // Comment results arrive only as local broadcasts. The receiver is registered before
        // onCreateView asks for the first comments, so their reply is not missed; it is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_messageReceiver, _messageFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        _inflater = inflater;
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = _inflater.inflate(R.layout.fragment_news_detail, container, false);
        _imageView = (ImageView) rootView.findViewById(R.id.news_detail_image);
        _messageTextView = (TextView) rootView.findViewById(R.id.news_detail_text_message);
        _dateTextView = (TextView) rootView.findViewById(R.id.news_detail_text_date);
        _likeTextView = (TextView) rootView.findViewById(R.id.news_detail_text_like);
        _likeButton = (ImageButton) rootView.findViewById(R.id.news_detail_button_like);
        _likeButton.setOnClickListener(this);
        ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.news_detail_button_share);
        shareButton.setOnClickListener(this);
        _commentLayout = (LinearLayout) rootView.findViewById(R.id.news_detail_layout_comments);
        _loadCommentView = rootView.findViewById(R.id.news_detail_layout_load_comment);
        _loadCommentProgressBar = (ProgressBar) rootView.findViewById(R.id.news_detail_progress_bar);
        _loadCommentTextView = (TextView) rootView.findViewById(R.id.news_detail_text_load_comment);
        Button loadCommentButton = (Button) rootView.findViewById(R.id.news_detail_button_load_comment);
        loadCommentButton.setOnClickListener(this);
        _userImageView = (ImageView) rootView.findViewById(R.id.news_detail_image_user_thumbnail);
        _replyEditText = (EditText) rootView.findViewById(R.id.news_detail_text_reply);
        ImageButton postButton = (ImageButton) rootView.findViewById(R.id.news_detail_button_post);
        postButton.setOnClickListener(this);
        // Runs on every view creation so the new widgets get the post's data; comments are fetched
        // only when _firstLoad is set.
        setupNewsDetail();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(DEBUG_TAG, "onStart");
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
        // The comment rows belonged to the destroyed layout, so the next view has to request the
        // first page again.
        _firstLoad = true;
    }

    @Override
    public void onDestroy() {
        // Unregister before super.onDestroy, while getActivity() still returns the host activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_messageReceiver);
        super.onDestroy();
        Log.d(DEBUG_TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(DEBUG_TAG, "onDetach");
    }

    @Override
    public void onClick(View v) {
        // Only the four buttons wired in onCreateView route clicks here.
        switch (v.getId()) {
            case R.id.news_detail_button_like:
                likeNews();
                break;
            case R.id.news_detail_button_share:
                shareNews();
                break;
            case R.id.news_detail_button_load_comment:
                // Continues from the cursor stored by the last comment broadcast rather than
                // starting over.
                loadCommentFromServer(_selectedFeed.getId(), NUM_OF_COMMENT_PER_LOADING, _after);
                break;
            case R.id.news_detail_button_post:
                validatePostComment();
                break;
        }
    }

    private void setupNewsDetail() {
        String feedId = _selectedFeed.getId();
        String picture = _selectedFeed.getPicture();
        String message = _selectedFeed.getMessage();
        AppManager appMgr = AppManager.getInstance(getActivity());
        String date = appMgr.getFacebookPrettyDate(_selectedFeed.getCreatedTime());
        int likeCount = _selectedFeed.getLikeCount();
        boolean liked = _selectedFeed.isLiked();
        _messageTextView.setText(message);
        _dateTextView.setText(date);
        _likeTextView.setText(String.valueOf(likeCount));
        _likeButton.setSelected(liked);
        loadFeedImage(feedId, picture, _imageView);
        // Runs only once per view; later calls just refill the text, like state and image.
        if (_firstLoad) {
            updateUserInfo();
            // A null cursor asks for the first page.
            loadCommentFromServer(feedId, NUM_OF_COMMENT_FIRST_LOADING, null);
            _firstLoad = false;
        }
    }

    private void loadFeedImage(String feedId, String imageSource, ImageView imageView) {
        // A post without a picture hides the image view entirely instead of leaving an empty
        // frame.
        if (BZUtils.isNullOrEmptyString(imageSource)) {
            imageView.setVisibility(View.GONE);
        }
        else {
            FacebookImageDownloadTask imageDownloadTask = new FacebookImageDownloadTask(getActivity(), feedId,
                    imageSource, imageView, null, 0);
            // The placeholder drawable holds a reference to the download task and is set on the
            // view before the task starts.
            AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, imageDownloadTask);
            imageView.setImageDrawable(asyncDrawable);
            imageDownloadTask.execute();
        }
    }

    private void loadCommentFromServer(String feedId, int limit, String after) {
        // Only starts the request and shows progress. The result arrives by broadcast, and
        // onFacebookCommentUpdated hides the spinner and resets the label.
        _loadCommentProgressBar.setVisibility(View.VISIBLE);
        _loadCommentTextView.setText(R.string.NEWS_LOADING_REPLY);
        AppManager appMgr = AppManager.getInstance(getActivity());
        appMgr.getFacebookFeedCommentFromServer(feedId, limit, after);
    }

    private View createCommentView(FacebookComment comment) {
        String userId = comment.getFromId();
        String userName = comment.getFromName();
        String message = comment.getMessage();
        String date = AppManager.getInstance(getActivity()).getFacebookPrettyDate(comment.getCreatedTime());
        // Inflated with no parent, so the row's root layout parameters take effect only when it is
        // added to _commentLayout.
        View commentView = _inflater.inflate(R.layout.view_news_detail_comment, null);
        TextView userNameTextView = (TextView) commentView.findViewById(R.id.news_detail_comment_text_user_name);
        userNameTextView.setText(userName);
        TextView commentTextView = (TextView) commentView.findViewById(R.id.news_detail_comment_text_message);
        commentTextView.setText(message);
        TextView dateTextView = (TextView) commentView.findViewById(R.id.news_detail_comment_text_date);
        dateTextView.setText(date);
        ImageView thumbnailImageView = (ImageView) commentView.findViewById(R.id.news_detail_comment_image_thumbnail);
        loadProfileImage(userId, thumbnailImageView);
        return commentView;
    }

    private void loadProfileImage(String userId, ImageView imageView) {
        FacebookProfileDownloadTask imageDownloadTask = new FacebookProfileDownloadTask(getActivity(), userId,
                imageView);
        AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, imageDownloadTask);
        imageView.setImageDrawable(asyncDrawable);
        // The thumbnail stays hidden while the download runs.
        imageView.setVisibility(View.INVISIBLE);
        imageDownloadTask.execute();
    }

    private void likeNews() {
        // The like itself is not sent here. It is recorded as pending and run from the
        // authorization callbacks.
        _pendingAction = PendingAction.LIKE;
        SocialManager.getInstance(getActivity()).setContext(getActivity());
        SocialManager.getInstance(getActivity()).facebookAuthorize(getActivity(), true, new FacebookLoginHandler());
    }

    private void shareNews() {
        // Shares the post link when it has one and falls back to the message text.
        String message = _selectedFeed.getLink();
        if (BZUtils.isNullOrEmptyString(message)) {
            message = _selectedFeed.getMessage();
        }
        final String shareMessage = message;
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        final Activity activity = getActivity();
        DialogUtils.showActivityListDialog(activity, sendIntent, R.string.NEWS_SHARE_TO,
                new DialogUtils.OnActivitySelectListener() {

            @Override
            public void onActivitySelect(ResolveInfo resolveInfo) {
                // An explicit component makes the intent go straight to the activity picked in the
                // dialog. The text extra is added only at that point.
                sendIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                activity.startActivity(sendIntent);
            }
        });
    }

    private void validatePostComment() {
        // Trimmed, so a reply of only spaces starts no authorization.
        String message = _replyEditText.getText().toString().trim();
        if (!BZUtils.isNullOrEmptyString(message)) {
            _pendingAction = PendingAction.COMMENT;
            SocialManager.getInstance(getActivity()).setContext(getActivity());
            SocialManager.getInstance(getActivity()).facebookAuthorize(getActivity(), true, new FacebookLoginHandler());
        }
    }

    private void postCommentToFacebook() {
        // The dialog is hidden in onPostCommentCompleted on both the success and the failure path.
        DialogUtils.showProgressDialog(getActivity(), R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
        // The field is read again at send time, and once more on success to build the local
        // comment, so edits made in between change what is shown.
        String message = _replyEditText.getText().toString().trim();
        SocialManager.FacebookRequestListener requestListener = new SocialManager.FacebookRequestListener() {

            @Override
            public void onFacebookRequestCompleted(Response response) {
                Log.d(DEBUG_TAG, "onFacebookRequestCompleted: " + response);
                String replyId;
                try {
                    // A missing graph object or a non-String id throws here and is treated as a
                    // failed post with a null id.
                    replyId = (String) response.getGraphObject().getProperty("id");
                    onPostCommentCompleted(replyId);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    onPostCommentCompleted(null);
                }
            }

            @Override
            public void onFacebookRequestError(SocialManager.FacebookRequestListener.Error error) {
                Log.d(DEBUG_TAG, "onFacebookRequestError: " + error);
                onPostCommentCompleted(null);
            }
        };
        SocialManager.getInstance(getActivity()).facebookPostComment(_selectedFeed.getId(), message, requestListener);
    }

    private void updateLikeCount() {
        DialogUtils.showProgressDialog(getActivity(), R.string.COMMON_EMPTY_STRING, R.string.COMMON_PROCESSING, null);
        // Toggles the current state. Example: a selected (liked) button gives isLike false, so an
        // unlike request is sent.
        final boolean isLike = !_likeButton.isSelected();
        SocialManager.FacebookRequestListener requestListener = new SocialManager.FacebookRequestListener() {
            @Override
            public void onFacebookRequestCompleted(Response response) {
                Log.d(DEBUG_TAG, "onFacebookRequestCompleted: " + response);
                try {
                    // If the property is missing, the null Boolean fails to unbox when passed to
                    // onLikeNewsCompleted. The exception is caught, and the catch reports a
                    // failure.
                    Boolean success = (Boolean) response.getGraphObject().getProperty("FACEBOOK_NON_JSON_RESULT");
                    onLikeNewsCompleted(success, isLike);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // On failure the second argument is only logged, because the button and the
                    // count change only when success is true.
                    onLikeNewsCompleted(false, !isLike);
                }
            }

            @Override
            public void onFacebookRequestError(SocialManager.FacebookRequestListener.Error error) {
                Log.d(DEBUG_TAG, "onFacebookRequestError: " + error);
                onLikeNewsCompleted(false, !isLike);
            }
        };
        SocialManager.getInstance(getActivity()).facebookLikeObject(_selectedFeed.getId(), isLike, requestListener);
    }

    private void proceedPendingAction() {
        // The action stored by likeNews or validatePostComment decides which request is sent.
        switch (_pendingAction) {
            case LIKE:
                updateLikeCount();
                break;
            case COMMENT:
                postCommentToFacebook();
                break;
        }
    }

    private void updateUserInfo() {
        // A null Bundle leaves the stored user id, name and thumbnail as they were.
        Bundle fAccount = AppManager.getInstance(getActivity()).loadFacebookAccountInfo();
        if (fAccount != null) {
            _userId = fAccount.getString("FacebookUserId");
            _userName = fAccount.getString("FacebookUserName");
            loadProfileImage(_userId, _userImageView);
        }
    }

    private void onFacebookCommentUpdated(Bundle data) {
        // Missing extras count as a failed load. A toast is shown and the label returns to "load
        // more" so the user can retry.
        if (data == null) {
            DialogUtils.showToastMessage(getActivity(), R.string.NEWS_LOADING_REPLY_ERROR, Toast.LENGTH_SHORT,
                    Gravity.CENTER);
            _loadCommentProgressBar.setVisibility(View.GONE);
            _loadCommentTextView.setText(R.string.NEWS_LOAD_MORE_REPLY);
        }
        else {
            List<FacebookComment> commentList = data.getParcelableArrayList("comment_list");
            // A null "next" ends paging below; any other value is sent on the next button press.
            _after = data.getString("next");
            // Older comments go above the ones already shown
            for (int i = commentList.size() - 1; i >= 0; i--) {
                FacebookComment comment = commentList.get(i);
                View commentView = createCommentView(comment);
                _commentLayout.addView(commentView, 0);
            }
            if (_after != null) {
                _loadCommentProgressBar.setVisibility(View.GONE);
                _loadCommentTextView.setText(R.string.NEWS_LOAD_MORE_REPLY);
            }
            else {
                // Hides both the button area and the label, because no page is left to request.
                _loadCommentView.setVisibility(View.GONE);
            }
        }
    }

    private void onLikeNewsCompleted(final boolean success, final boolean isLike) {
        Log.d(DEBUG_TAG, "onLikeNewsCompleted: " + success + " | " + isLike);
        // View changes are posted through runOnUiThread, so this method can be called from
        // whatever thread delivers the request callback.
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.hideProgressDialog();
                if (success) {
                    _likeButton.setSelected(isLike);
                    // adjustLikeCount returns the updated total, which is shown directly rather
                    // than counted in this class.
                    int likeCount = _selectedFeed.adjustLikeCount(isLike);
                    _likeTextView.setText(String.valueOf(likeCount));
                    AppManager appMgr = AppManager.getInstance(getActivity());
                    appMgr.updateFacebookFeed(_selectedFeed);
                    Intent intent = new Intent();
                    // Sent only after the feed is saved, so listeners that reload it see the new
                    // like state.
                    intent.setAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_STATISTIC_UPDATED");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                else {
                    DialogUtils.showToastMessage(activity, R.string.NEWS_PUBLISH_FAILED, Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                }
            }
        });
        // Cleared right after the runnable is posted, before it runs.
        _pendingAction = null;
    }

    private void onPostCommentCompleted(final String commentId) {
        Log.d(DEBUG_TAG, "onPostCommentCompleted: " + commentId);
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.hideProgressDialog();
                if (commentId != null) {
                    // The reply text is read from the field again when the result arrives.
                    String message = _replyEditText.getText().toString().trim();
                    FacebookComment comment = new FacebookComment();
                    comment.setId(commentId);
                    comment.setMessage(message);
                    comment.setFromId(_userId);
                    comment.setFromName(_userName);
                    // The local timestamp later goes through getFacebookPrettyDate in
                    // createCommentView, like server comments.
                    String createdTime = BZDevice.getCurrentTimeStringWithFormat("yyyy-MM-dd HH:mm:ss");
                    comment.setCreatedTime(createdTime);
                    _selectedFeed.increaseCommentCount(1);
                    AppManager appMgr = AppManager.getInstance(getActivity());
                    appMgr.updateFacebookFeed(_selectedFeed);
                    View commentView = createCommentView(comment);
                    // A new reply is appended at the bottom, while loaded pages are inserted at
                    // the top.
                    _commentLayout.addView(commentView);
                    // The field is cleared only after success, so a failed post keeps the text for
                    // another try.
                    _replyEditText.setText("");
                    Intent intent = new Intent();
                    intent.setAction("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_STATISTIC_UPDATED");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                else {
                    DialogUtils.showToastMessage(activity, R.string.NEWS_PUBLISH_FAILED, Toast.LENGTH_SHORT,
                            Gravity.CENTER);
                }
            }
        });
        _pendingAction = null;
    }

    /**
     * A new handler is created for each like or reply, so _havePublishPermissions starts false
     * every time. The first successful authorization always asks for publish permissions, and the
     * pending action then runs from onFacebookNewPermissionsGranted.
     */
    private class FacebookLoginHandler implements SocialManager.FacebookSessionListener {

        private boolean _havePublishPermissions;

        public FacebookLoginHandler() {
            _havePublishPermissions = false;
        }

        @Override
        public void onFacebookAuthorizeCancelled() {
        }

        @Override
        public void onFacebookAuthorizeSucceeded(String accessToken) {
            Log.d(DEBUG_TAG, "onFacebookAuthorizeSucceeded: " + accessToken);
            // Refreshes the user id, name and thumbnail after login, so a reply posted next shows
            // the logged-in author.
            updateUserInfo();
            if (_havePublishPermissions) {
                proceedPendingAction();
            }
            else {
                SocialManager.getInstance(getActivity()).facebookRequestNewPublishPermissions(getActivity(),
                        SocialManager.FACEBOOK_PUBLISH_PERMISSIONS);
            }
        }

        @Override
        public void onFacebookNewPermissionsGranted(String accessToken) {
            Log.d(DEBUG_TAG, "onFacebookNewPermissionsGranted: " + accessToken);
            // After this, a later onFacebookAuthorizeSucceeded on this handler skips the
            // permission request and runs the action at once.
            _havePublishPermissions = true;
            proceedPendingAction();
        }
    }

    private class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onCreate lists only this action; the check compares the
            // action without regard to case.
            if (action.equalsIgnoreCase("com.beyondz.gb.groupbuyer.ACTION_FACEBOOK_COMMENT_UPDATED")) {
                Bundle data = intent.getExtras();
                onFacebookCommentUpdated(data);
            }
        }
    }
}
