/*
 * Fragment that only inflates the group dollar detail layout. It binds no views and holds no
 * state, so anything shown comes from the layout itself.
 */
package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GroupDollarDetailFragment extends Fragment {
    private static final String DEBUG_TAG = "GDDetailFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_groupdollar_detail, container, false);

        return view;
    }
}
