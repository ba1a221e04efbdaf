package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The comment history page that FragmentContainerActivity shows for the "comment" entry of the
 * member profile. Like MerchantCommentFragment it only shows its own page: the app keeps no
 * record of the member's comments to list on it.
 */
public class CommentHistoryFragment extends Fragment {
	private static final String DEBUG_TAG = "CommentHistoryFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		
		return inflater.inflate(R.layout.fragment_comment_history, container, false);
	}
}
