/*
 * Backs a RecyclerView of friends, where each row shows a profile picture, a display name and an
 * add button. Rows come from maps of string fields. Tapping add sends a friend request through
 * AppManager for the logged-in member and switches the button to the pending label.
 * _pendingFriendIds remembers the tapped ids, so a recycled row shows the pending label again only
 * for those friends.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.config.UserConfig;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.view.CircleImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacebookFriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String DEBUG_TAG = FacebookFriendListAdapter.class.getSimpleName();
    private Context _context;
    private LayoutInflater _layoutInflater;
    /**
     * Each map is read by the keys "friend_id", "type", "display_name", "facebook_id" and
     * "profile_pic". The adapter keeps the caller's list itself, and getItemCount reports its
     * current size.
     */
    private List<HashMap<String,String>> _facebookFriendList;
    /**
     * Ids whose add button was tapped while this adapter existed. They are kept only in memory, so
     * a new adapter starts with none pending.
     */
    private Set<String> _pendingFriendIds = new HashSet<>();

    private AppManager appManager;
    private UserConfig userConfig;
    private ImageLoader imgLoader;

    String _memberId;

    public FacebookFriendListAdapter(Context context, List<HashMap<String, String>> friendContactList) {
        this._context = context;
        this._layoutInflater = LayoutInflater.from(context);
        this._facebookFriendList = friendContactList;

        appManager = AppManager.getInstance(_context);
        userConfig = UserConfig.getInstance(_context);
        imgLoader = appManager.getImageLoader();
        // Read once, with "" as the default, and sent as the requesting member with every add.
        _memberId = (String) userConfig.getAppDataByKey(_context.getString(R.string.KEY_LOGIN_MEMBER_ID), "", UserConfig.SHARE_PREFERENCES_MODE_STRING);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FacebookFriendListContentViewHolder(_layoutInflater.inflate(R.layout.item_add_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        HashMap<String, String> friendDetail = _facebookFriendList.get(position);
        String friend_id = friendDetail.get("friend_id");
        String type = friendDetail.get("type");
        String display_name = friendDetail.get("display_name");
        String facebookId = friendDetail.get("facebook_id");
        String profile_pic = friendDetail.get("profile_pic");

        // Holders are recycled, so the button label is set on every bind: the pending text if this
        // friend was tapped, otherwise the label the button had when its holder was inflated.
        imgLoader.displayImage(profile_pic, ((FacebookFriendListContentViewHolder) holder).icon);
        ((FacebookFriendListContentViewHolder)holder).displayName.setText(display_name);
        ((FacebookFriendListContentViewHolder)holder).addBtn.setText(_pendingFriendIds.contains(friend_id)
                ? _context.getResources().getString(R.string.friend_pedning)
                : ((FacebookFriendListContentViewHolder)holder).defaultAddLabel);
        ((FacebookFriendListContentViewHolder)holder).addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is recorded before the request so later rebinds of this position keep the
                // pending label; adding an id already in the set changes nothing.
                _pendingFriendIds.add(friend_id);
                ((FacebookFriendListContentViewHolder)holder).addBtn.setText(_context.getResources().getString(R.string.friend_pedning));
                appManager.addFriends(_memberId,friend_id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return _facebookFriendList.size();
    }

    private class FacebookFriendListContentViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout itemLayout;
        CircleImageView icon;
        TextView displayName;
        Button addBtn;
        CharSequence defaultAddLabel;

        FacebookFriendListContentViewHolder(View view) {
            super(view);

            itemLayout = (RelativeLayout) view.findViewById(R.id.root_view);
            icon = (CircleImageView) view.findViewById(R.id.img_friend_icon);
            displayName = (TextView) view.findViewById(R.id.tv_friend_name);
            addBtn = (Button) view.findViewById(R.id.addBtn);
            // Captured at inflation, before any bind changes the text, so rebinding can restore
            // the layout's own label.
            defaultAddLabel = addBtn.getText();
        }
    }


}
