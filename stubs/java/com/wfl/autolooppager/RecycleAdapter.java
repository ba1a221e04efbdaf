// Stand-in for the AutoLoopPager library's RecycleAdapter: makes, binds and takes back the page
// view holders an AutoLoopPager shows.
package com.wfl.autolooppager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecycleAdapter<VH extends RecycleAdapter.ViewHolder> {
    private final DataSetObservable _observable = new DataSetObservable();

    public abstract int getCount();

    public abstract VH onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(VH holder, int position);

    /** Called when a holder's page leaves the pager, before the holder is used again. */
    public abstract void onRecycleViewHolder(VH holder);

    public void notifyDataSetChanged() {
        _observable.notifyChanged();
    }

    void registerObserver(DataSetObserver observer) {
        _observable.registerObserver(observer);
    }

    void unregisterObserver(DataSetObserver observer) {
        _observable.unregisterObserver(observer);
    }

    public static class ViewHolder {
        protected View mView;

        public ViewHolder(View view) {
            mView = view;
        }
    }
}
