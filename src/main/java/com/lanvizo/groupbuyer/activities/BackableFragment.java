package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;

/**
 * Abstract super class of all fragments those would like to relay onBackPressed() call from its host activity.
 */
public abstract class BackableFragment extends Fragment {

    /**
     * Tells the host whether onBackPressed should receive the back press.
     */
    public abstract boolean canGoBack();

    public abstract void onBackPressed();

}
