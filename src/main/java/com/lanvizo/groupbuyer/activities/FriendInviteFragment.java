/*
 * Shows three invite options and turns each tap into an activity launch. The phone book row opens
 * FriendListInviteActivity, while the Facebook and QR code rows both open FriendAddActivity. All
 * views are looked up once in onCreateView from the fragment_friend_invite layout.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FriendInviteFragment extends Fragment {
    public static final  String DEBUG_TAG = FriendInviteFragment.class.getSimpleName() ;
    private LinearLayout phoneBook_invite;
    private LinearLayout facebook_invite;
    private LinearLayout qrCode_invite;
    private TextView invitePhoneBookTxt,inviteFacebookTxt,inviteQrCodeTxt;
    private ImageView invitePhoneBookImg,inviteFacebookImg,inviteQrCodeImg;
    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public FriendInviteFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, " onCreate()");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, " onCreateView()");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_friend_invite, container, false);
        phoneBook_invite = (LinearLayout)v.findViewById(R.id.phoneBook_invite);
        facebook_invite = (LinearLayout)v.findViewById(R.id.facebook_invite);
        qrCode_invite = (LinearLayout)v.findViewById(R.id.qrCode_invite);

        invitePhoneBookImg = (ImageView)v.findViewById(R.id.img_phone_icon);
        inviteFacebookImg = (ImageView)v.findViewById(R.id.img_facebook_icon);;
        inviteQrCodeImg = (ImageView)v.findViewById(R.id.img_qr_icon);;

        invitePhoneBookTxt = (TextView)v.findViewById(R.id.tv_phoneBook);
        inviteFacebookTxt = (TextView)v.findViewById(R.id.tv_facebook);
        inviteQrCodeTxt = (TextView)v.findViewById(R.id.tv_qrCode);

        // Each listener builds its Intent from getActivity(), so taps depend on the fragment being
        // attached to an activity.
        phoneBook_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(),FriendListInviteActivity.class);
                startActivity(in);
            }
        });

        facebook_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(),FriendAddActivity.class);
                startActivity(in);
            }
        });
        // The QR code row starts the same screen as the Facebook row, with no extras to tell the
        // two apart.
        qrCode_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(),FriendAddActivity.class);
                startActivity(in);
            }
        });

        return v;
    }
}
