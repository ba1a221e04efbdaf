/*
 * Binds a list of FeedObject entries to feed cards in a RecyclerView. Each card shows name, place
 * and description text, and its icon and banner images are fetched through the image loader that
 * AppManager provides. All rows share one view type and one layout. DownloadImageTask is a
 * separate AsyncTask that fetches a bitmap from a URL in the background and sets it on an
 * ImageView.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.main.AppManager;
import com.lanvizo.groupbuyer.activities.model.FeedObject;
import com.lanvizo.groupbuyer.activities.view.AspectRatioImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class FeedingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Typed as Object, yet every element is cast to FeedObject when bound, so any other type
     * throws ClassCastException.
     */
    private List<Object> mFeedingList;
    private String[] mTitles;

    ImageLoader imgLoader;

    public FeedingAdapter(Context context, List<Object> feedingList) {
        this.mTitles = context.getResources().getStringArray(R.array.titles);
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mFeedingList = feedingList;
        imgLoader = AppManager.getInstance(mContext).getImageLoader();
    }

    @Override
    public FeedingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeedingViewHolder(mLayoutInflater.inflate(R.layout.adapter_feed_items, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        String tName = ((FeedObject)mFeedingList.get(position)).getName();
        String tPlace = ((FeedObject)mFeedingList.get(position)).getPlace();
        String tDescription = ((FeedObject)mFeedingList.get(position)).getDescription();

        ((FeedingViewHolder) holder).mName.setText(tName);
        ((FeedingViewHolder) holder).mPlace.setText(tPlace);
        ((FeedingViewHolder) holder).mDescription.setText(tDescription);

        //Download image using Universal Image Loader
        imgLoader.displayImage(((FeedObject)mFeedingList.get(position)).getIcon(), ((FeedingViewHolder) holder).mIcon);
        // Both images are requested again on every bind, so a recycled card gets this row's icon
        // and banner addresses.
        imgLoader.displayImage(((FeedObject)mFeedingList.get(position)).getBannerURL(), ((FeedingViewHolder) holder).mBanner);
    }

    @Override
    public int getItemCount() {
        return mFeedingList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the base value, 0 for every position, so one holder type serves all rows.
        return super.getItemViewType(position);
    }

    private class FeedingViewHolder extends RecyclerView.ViewHolder{
        AspectRatioImageView mIcon;
        TextView mName;
        TextView mPlace;
        TextView mDescription;
        AspectRatioImageView mBanner;

        FeedingViewHolder(View view) {
            super(view);
            mIcon = (AspectRatioImageView) view.findViewById(R.id.icon);
            mName = (TextView) view.findViewById(R.id.name);
            mPlace = (TextView) view.findViewById(R.id.place);
            mDescription = (TextView) view.findViewById(R.id.description);
            mBanner = (AspectRatioImageView) view.findViewById(R.id.banner);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only logs the tapped row's position; nothing else happens on a click.
                    Log.d("FeedingViewHolder","onClick--> position = "+ getPosition());
                }
            });
        }
    }

    /**
     * Fetches one image off the UI thread. doInBackground opens the URL given to the constructor,
     * not the execute arguments, and decodes the stream; onPostExecute then sets the result on the
     * view on the UI thread.
     */
    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String url;

        public DownloadImageTask(ImageView bmImage, String url) {
            this.bmImage = bmImage;
            this.url = url;
        }

        protected Bitmap doInBackground(String... urls) {

            // Stays null if opening or decoding fails; onPostExecute then sets that null bitmap,
            // leaving the view without an image.
            Bitmap img = null;
            try {
                InputStream in = new java.net.URL(url).openStream();
                img = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return img;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
