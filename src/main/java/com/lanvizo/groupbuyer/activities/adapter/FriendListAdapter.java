/*
 * Binds friend entries to RecyclerView rows in one of two modes, chosen by the fragment type
 * string. In "friendPendingList" mode rows use the pending layout, and their accept and reject
 * buttons send the answer through AppManager. In "friendList" mode a star marks star friends. Only
 * FriendListContent entries get ITEM_TYPE_CONTENT and are bound. Each bind resets the background
 * and icon, because row views are recycled.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.FriendListContent;
import com.lanvizo.groupbuyer.activities.view.CircleImageView;

import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String DEBUG_TAG = FriendListAdapter.class.getSimpleName();
    public static final int ITEM_TYPE_CONTENT = 1;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<Object> mFriendContactList;

    /**
     * Compared with equals when holders are created and bound, so it must not be null;
     * "friendPendingList" and "friendList" are the values the code reacts to.
     */
    private String mFragmentType;

    private int mBackgroundColorCount = 0;

    ImageLoader imgLoader;

    private AppManager appManager;

    public FriendListAdapter(Context context, List<Object> friendContactList, String fragmentType) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mFriendContactList = friendContactList;
        this.mFragmentType = fragmentType;

        imgLoader = AppManager.getInstance(mContext).getImageLoader();
        appManager = AppManager.getInstance(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         FriendListContentViewHolder holder = null;
        switch(viewType) {
            case ITEM_TYPE_CONTENT:
                // The pending layout holds the accept and reject buttons that the holder looks up
                // in this mode.
                if(mFragmentType.equals("friendPendingList")) {
                    holder = new FriendListContentViewHolder(mLayoutInflater.inflate(R.layout.adapter_friend_pending_content, parent, false));
                }
                else{
                    holder = new FriendListContentViewHolder(mLayoutInflater.inflate(R.layout.adapter_friend_content, parent, false));
                }
                break;

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        switch(getItemViewType(position)) {
            case ITEM_TYPE_CONTENT:

                final FriendListContent friendListContent = (FriendListContent) mFriendContactList.get(position);

                ((FriendListContentViewHolder)holder).mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.friend_list_contact_content_background_1));

                // getIcon must not be null. With an empty icon address, any pending load for this
                // view is cancelled and the drawable cleared, so a recycled row neither keeps nor
                // later receives the previous friend's picture.
                if(!friendListContent.getIcon().equals("")) {
                    imgLoader.displayImage(friendListContent.getIcon(), ((FriendListContentViewHolder) holder).mIcon);
                } else {
                    imgLoader.cancelDisplayTask(((FriendListContentViewHolder) holder).mIcon);
                    ((FriendListContentViewHolder) holder).mIcon.setImageDrawable(null);
                }
                if(this.mFragmentType.equals("friendList")) {
                    // NORMAL_FRIEND hides the star with INVISIBLE, which keeps its space in the
                    // row, and STAR_FRIEND shows it; any other type leaves the star as the
                    // recycled view had it.
                    if (friendListContent.getType().equals(FriendListContent.NORMAL_FRIEND)) {
                        ((FriendListContentViewHolder) holder).mStatus.setImageResource(R.drawable.star);
                        ((FriendListContentViewHolder) holder).mStatus.setVisibility(View.INVISIBLE);
                    } else if (friendListContent.getType().equals(FriendListContent.STAR_FRIEND)) {
                        ((FriendListContentViewHolder) holder).mStatus.setImageResource(R.drawable.star);
                        ((FriendListContentViewHolder) holder).mStatus.setVisibility(View.VISIBLE);
                    }
                }

                ((FriendListContentViewHolder)holder).mName.setText(friendListContent.getName());


                ((FriendListContentViewHolder)holder).mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                // The buttons exist only in this mode. Accept sends "1" and reject sends "-1" to
                // updateFriendResponse, with the entry's member and friend ids; each tap sends the
                // answer again.
                if(this.mFragmentType.equals("friendPendingList")) {
                    ((FriendListContentViewHolder)holder).mAcceiptBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appManager.updateFriendResponse(friendListContent.getMemID(), friendListContent.getFriendID(), "1");
                        }
                    });
                    ((FriendListContentViewHolder)holder).mRejectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appManager.updateFriendResponse(friendListContent.getMemID(), friendListContent.getFriendID(),"-1");
                        }
                    });
                }
                break;

            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return mFriendContactList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // FriendListContent entries map to ITEM_TYPE_CONTENT and anything else to -1, which the
        // switch in onBindViewHolder passes over.
        return this.mFriendContactList.get(position) instanceof FriendListContent ? ITEM_TYPE_CONTENT : -1;
    }

    public void resetBackgroundColorCount() {
        mBackgroundColorCount = 0;
    }

    private class FriendListContentViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mRootView;
        CircleImageView mIcon;
        ImageView mStatus;
        TextView mName;
        ImageView mIsAdd;
        Button mAcceiptBtn;
        Button mRejectBtn;


        FriendListContentViewHolder(View view) {
            super(view);

            mRootView = (RelativeLayout) view.findViewById(R.id.root_view);
            mIcon = (CircleImageView) view.findViewById(R.id.img_friend_icon);
            mStatus = (ImageView) view.findViewById(R.id.img_friend_status_icon);
            mName = (TextView) view.findViewById(R.id.tv_friend_name);
            // Only the pending layout has these buttons, so in other modes both fields stay null
            // and binding never touches them.
            if(mFragmentType.equals("friendPendingList")) {
                mAcceiptBtn = (Button) view.findViewById(R.id.acceptBtn);
                mRejectBtn = (Button) view.findViewById(R.id.rejectBtn);
            }

        }
    }


}
