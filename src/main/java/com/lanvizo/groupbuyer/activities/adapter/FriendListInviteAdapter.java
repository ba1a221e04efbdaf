/*
 * Shows friend invite entries in a RecyclerView, with each row reading "name -- status" on a
 * background that alternates with the row's position. Tapping a row opens ShareActivity and passes
 * that friend's mobile number as the "number" extra. The adapter keeps the caller's list itself
 * rather than a copy, so changes the caller makes to that list show up once the RecyclerView is
 * told to refresh.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.ShareActivity;
import com.lanvizo.groupbuyer.activities.model.FriendInviteContent;

import java.util.List;

public class FriendListInviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final static String DEBUG_TAG = FriendListInviteAdapter.class.getSimpleName();
    public final static int ITEM_TYPE_CONTENT = 1;

    private List<FriendInviteContent> _friendInviteList;
    private Context _context;
    private LayoutInflater _layoutInflater;
    /**
     * Set back to zero by resetBackgroundColorCount. The row background follows the row position.
     */
    private int _backgroundColorCount = 0;

    public FriendListInviteAdapter(Context context, List<FriendInviteContent> friendsList) {
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
        _friendInviteList = friendsList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, because getItemViewType falls back to the default and
        // returns one value for all positions, so viewType is not checked here.
        return new FriendListInviteContentViewHolder(_layoutInflater.inflate(R.layout.adapter_friend_list_invite, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Adapter positions index the list directly, since this adapter adds no header or footer
        // rows.
        FriendInviteContent friendInviteContent = _friendInviteList.get(position);
        // The colour follows the row position, not the order of bind calls, so even positions get
        // background_1 and odd positions get background_2.
        if(position % 2 == 0){
            ((FriendListInviteContentViewHolder)holder)._friendListInviteLinearLayout.setBackgroundColor(_context.getResources().getColor(R.color.friend_list_contact_content_background_1));
        }else{
            ((FriendListInviteContentViewHolder)holder)._friendListInviteLinearLayout.setBackgroundColor(_context.getResources().getColor(R.color.friend_list_contact_content_background_2));
        }
        ((FriendListInviteContentViewHolder)holder)._Name.setText(friendInviteContent.getName() + " -- " + friendInviteContent.getStatus());
    }

    @Override
    public int getItemCount() {
        return _friendInviteList.size();
    }

    @Override
    public int getItemViewType(int position){
        return super.getItemViewType(position);
    }

    private class FriendListInviteContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView _Name;
        LinearLayout _friendListInviteLinearLayout;

        FriendListInviteContentViewHolder(View view) {
            super(view);
            // The holder itself handles clicks on the whole row, so the entire row is tappable and
            // not just the name text.
            view.setOnClickListener(this);

            _Name = (TextView) view.findViewById(R.id.tv_name);
            _friendListInviteLinearLayout = (LinearLayout) view.findViewById(R.id.friend_list_invite_ll);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens rather than when the row is bound, so a
            // recycled holder opens the friend it is showing now.
            FriendInviteContent friendInviteContent = _friendInviteList.get(getLayoutPosition());
            Intent intent = new Intent(_context, ShareActivity.class);
            intent.putExtra("number", friendInviteContent.getMobile());
            _context.startActivity(intent);
        }
    }

    /**
     * Sets the count back to zero. Row backgrounds follow row position and do not depend on it.
     */
    public void resetBackgroundColorCount(){
        _backgroundColorCount = 0;
    }
}
