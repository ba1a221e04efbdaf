/*
 * Callback pair: one receives the response bytes, the other signals failure without any details.
 */
package com.lanvizo.groupbuyer.activities.listener;

public interface OnServerResponseListener {
    abstract void onServerResponse(byte[] response);
    abstract void onServerError();
}
