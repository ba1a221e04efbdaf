/*
 * Declares one argumentless callback for a contact item click.
 */
package com.lanvizo.groupbuyer.activities.listener;

public interface OnFriendListContactItemClickListener {

    public abstract void onFriendListContactItemClick();
}
