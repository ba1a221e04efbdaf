package com.lanvizo.groupbuyer.activities.adapter;

import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.wfl.autolooppager.RecycleAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages for an AutoLoopPager: each entry of datas is an image URL, shown in a SimpleDraweeView
 * that fills the page. Fresco must be initialized before the first page is made.
 */
public class SimpleDraweeAdapter extends RecycleAdapter<SimpleDraweeAdapter.DraweeViewHolder> {

    public List<String> datas = new ArrayList<String>();

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public DraweeViewHolder onCreateViewHolder(ViewGroup parent) {
        SimpleDraweeView draweeView = new SimpleDraweeView(parent.getContext());
        draweeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new DraweeViewHolder(draweeView);
    }

    @Override
    public void onBindViewHolder(DraweeViewHolder holder, int position) {
        holder.draweeView.setImageURI(Uri.parse(datas.get(position)));
    }

    @Override
    public void onRecycleViewHolder(DraweeViewHolder holder) {
    }

    public static class DraweeViewHolder extends RecycleAdapter.ViewHolder {
        SimpleDraweeView draweeView;

        DraweeViewHolder(SimpleDraweeView view) {
            super(view);
            draweeView = view;
        }
    }
}
