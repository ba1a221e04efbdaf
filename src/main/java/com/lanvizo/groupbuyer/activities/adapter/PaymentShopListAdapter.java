/*
 * Feeds a RecyclerView whose rows are string maps. A row whose "type" is "1" becomes a header with
 * an optional banner, optional member totals and eight category shortcuts, and every other row
 * becomes a shop entry. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it in and wires taps. These taps start activities,
 * or they go through the supplied FragmentManager to the content_main_fragment_container. Images
 * load through the image loader that AppManager provides.
 */
package com.lanvizo.groupbuyer.activities.adapter;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.ContentActivity;
import com.lanvizo.groupbuyer.activities.FragmentContainerActivity;
import com.lanvizo.groupbuyer.activities.PaymentMainFragment;
import com.lanvizo.groupbuyer.activities.PaymentShopDetailActivity;
import com.lanvizo.groupbuyer.activities.PaymentShopSearchActivity;
import com.lanvizo.groupbuyer.activities.R;
import com.lanvizo.groupbuyer.activities.WebViewFragment;
import com.lanvizo.groupbuyer.activities.main.AppManager;

import java.util.HashMap;
import java.util.List;

public class PaymentShopListAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
    public final static String DEBUG_TAG = PaymentShopListAdapter.class.getSimpleName();

    /**
     * These are the view type codes that getItemViewType returns and onCreateViewHolder checks:
     * header rows get 1 and all other rows get 2.
     */
    private static int ITEM_TYPE_BANNER = 1;
    private static int ITEM_TYPE_SHOP = 2;

    private Context _context;
    private List<HashMap<String,String>> _paymentShopList;
    private LayoutInflater _layoutInflater;
    private AppManager appManager;
    ImageLoader imgLoader;
    /**
     * Used both to add the web view fragment when a banner is tapped and to find the payment
     * fragment when the pay button is tapped.
     */
    private FragmentManager _fragmentManager;


    public PaymentShopListAdapter(Context context, List<HashMap<String,String>> paymentShopList, FragmentManager fragmentManager){
        _context = context;
        _layoutInflater = LayoutInflater.from(context);
        _paymentShopList = paymentShopList;
        _fragmentManager = fragmentManager;
        appManager = appManager.getInstance(context);
        imgLoader = AppManager.getInstance(_context).getImageLoader();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // The view type alone decides the holder class, and onBindViewHolder casts the holder
        // using the same type, so the two methods must keep agreeing.
        return (viewType == ITEM_TYPE_BANNER) ? new HeaderImageContentViewHolder(_layoutInflater.inflate(R.layout.adapter_banner_item, parent, false)) : new PaymentShopListContentViewHolder(_layoutInflater.inflate(R.layout.adapter_payment_shop_list_item, parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is worked out again from the same map, so the casts below match the holder
        // created in onCreateViewHolder.
        int itemType = getItemViewType(position);

        final HashMap<String,String> listContent = _paymentShopList.get(position);

        if (itemType == ITEM_TYPE_BANNER) {
            // Header rows must carry both "hasbanner" and "hasmember", because a missing key
            // returns null and the equals calls below would then throw.
            String hasBanner    = listContent.get("hasbanner");
            String hasMember    = listContent.get("hasmember");

            if(hasBanner.equals("1")) {
                String bannerPath = listContent.get("banner");
                final String link       = listContent.get("link");
                final String type       = listContent.get("browse_type");

                // Any exception while wiring or loading the banner is logged rather than thrown,
                // so the member block and the category shortcuts below are still bound.
                try {
                    // The banner fills the parent's width, and its height wraps to whatever image
                    // gets loaded.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((HeaderImageContentViewHolder)holder)._bannerImg.setLayoutParams(params);
                    ((HeaderImageContentViewHolder)holder)._bannerImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // browse type "2" opens the link in an external browser, otherwise in-app
                            if(type.equals("2")){
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                _context.startActivity(browserIntent);
                            }else{
                                // Any browse type other than "2" adds a WebViewFragment on top of
                                // the current content, with the link stored under
                                // "intent_key_url". Adding it to the back stack lets Back remove
                                // it again.
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("intent_key_url", link);

                                WebViewFragment webViewFragment = new WebViewFragment();
                                FragmentTransaction fragmentTransaction = _fragmentManager.beginTransaction();
                                webViewFragment.setArguments(bundle);
                                fragmentTransaction.add(R.id.content_main_fragment_container, webViewFragment, WebViewFragment.class.getName());
                                fragmentTransaction.addToBackStack(WebViewFragment.class.getName());
                                fragmentTransaction.commit();
                            }
                        }
                    });
                    ((HeaderImageContentViewHolder)holder)._bannerImg.setVisibility(View.VISIBLE);
                    imgLoader.displayImage(bannerPath, ((HeaderImageContentViewHolder)holder)._bannerImg);
                } catch (Exception e) {
                    Log.i(DEBUG_TAG, "error", e);
                }
            } else {
                ((HeaderImageContentViewHolder)holder)._bannerImg.setVisibility(View.GONE);
            }
            // The banner and member blocks are both shown or hidden on every bind, because a
            // recycled header may still carry the other state from an earlier row.
            if(hasMember.equals("1")){
                // The group dollar value is shown with a "$" in front and the friends value as it
                // is; for example "12" appears as "$12".
                String groupdollar  = listContent.get("groupdollar");
                String friends      = listContent.get("friends");
                ((HeaderImageContentViewHolder)holder)._groupdollarTxt.setText("$" + groupdollar);
                ((HeaderImageContentViewHolder)holder)._friendTxt.setText(friends);

                ((HeaderImageContentViewHolder)holder)._memberData.setVisibility(View.VISIBLE);
                ((HeaderImageContentViewHolder)holder)._groupdollar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The group dollar tap opens FragmentContainerActivity with "from" set to
                        // "groupdollar_detail", so that activity knows which screen to host.
                        Intent intent = new Intent(_context, FragmentContainerActivity.class);
                        intent.putExtra("from", "groupdollar_detail");
                        _context.startActivity(intent);
                    }
                });
                ((HeaderImageContentViewHolder)holder)._friends.setOnClickListener(new View.OnClickListener() {
                    // This casts the context to ContentActivity, so the adapter must be built with
                    // that activity as its context for the friends tap to work.
                    @Override
                    public void onClick(View v) {
                        ((ContentActivity) _context).showFriend();
                    }
                });
            }else{
                ((HeaderImageContentViewHolder)holder)._memberData.setVisibility(View.GONE);
            }
            ((HeaderImageContentViewHolder)holder).catRestaurant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The category shortcuts pass fixed ids 1 to 8, in this order: restaurant,
                    // beauty, service, entertainment, hi-tech, fashion, food, shopping.
                    searchByCategory(1);
                }
            });
            ((HeaderImageContentViewHolder)holder).catBeauty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(2);
                }
            });
            ((HeaderImageContentViewHolder)holder).catService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(3);
                }
            });
            ((HeaderImageContentViewHolder)holder).catEntertainment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(4);
                }
            });
            ((HeaderImageContentViewHolder)holder).catHiTech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(5);
                }
            });
            ((HeaderImageContentViewHolder)holder).catFashion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(6);
                }
            });
            ((HeaderImageContentViewHolder)holder).catFood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(7);
                }
            });
            ((HeaderImageContentViewHolder)holder).catShopping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchByCategory(8);
                }
            });
        } else {
            // Appending "" turns each value into a String, so a missing key shows the text "null"
            // instead of throwing.
            final String shopId       = listContent.get("shop_id") + "";
            String shopIcon     = listContent.get("shop_profile_pic") + "";
            String shopName     = listContent.get("shop_information_name")+ "";
            String shopAddr     = listContent.get("shop_information_address") + "";
            String shopDistance = "";
            // Distance is optional: without the key it stays "", and the label is cleared further
            // down.
            if(listContent.containsKey("distance")){
                shopDistance = listContent.get("distance") + "";
            }

            // The app language is read at bind time and captured for the detail screen that opens
            // on a tap.
            final String shopLang = AppManager.getInstance(_context).getAppLanauage().getLang();

            // If loading the logo fails, the error is logged and the logo cleared, so the row does
            // not keep an image from an earlier bind.
            try {
                imgLoader.displayImage(shopIcon, ((PaymentShopListContentViewHolder) holder)._shopLogo);
            } catch (Exception e) {
                Log.i(DEBUG_TAG, "error", e);
                ((PaymentShopListContentViewHolder) holder)._shopLogo.setImageDrawable(null);
            }
            ((PaymentShopListContentViewHolder) holder)._shopName.setText(shopName);
            ((PaymentShopListContentViewHolder) holder)._shopAddr.setText(shopAddr);
            // An empty distance still sets the text to "", so a recycled row drops an old value.
            // Otherwise the row shows the localized distance label, then ": ", then the value.
            if(shopDistance.equals("")){
                ((PaymentShopListContentViewHolder) holder)._shopDistance.setText("");
            } else {
                ((PaymentShopListContentViewHolder) holder)._shopDistance.setText(_context.getResources().getString(R.string.distance) + ": " + shopDistance);
            }

            ((PaymentShopListContentViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen gets the shop id, the app language, and intentAfterPayment
                    // set to false.
                    Intent intent = new Intent(_context,PaymentShopDetailActivity.class);
                    intent.putExtra("intentShopId", shopId);
                    intent.putExtra("intentShopLang", shopLang);
                    intent.putExtra("intentAfterPayment",false);
                    _context.startActivity(intent);
                }
            });

            ((PaymentShopListContentViewHolder) holder)._payBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the fragment in content_main_fragment_container is a
                    // PaymentMainFragment, and switches that fragment to tab 1; any other fragment
                    // there makes the cast fail.
                    PaymentMainFragment paymentMainFragment = (PaymentMainFragment) _fragmentManager.findFragmentById(R.id.content_main_fragment_container);
                    paymentMainFragment.selectTab(1);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return _paymentShopList.size();
    }

    @Override
    public int getItemViewType(int position){
        // Every row must have a "type" key: "1" marks a header row, and any other value marks a
        // shop row.
        return (_paymentShopList.get(position).get("type").equals("1")) ? ITEM_TYPE_BANNER : ITEM_TYPE_SHOP;
    }

    /**
     * Starts the shop search screen with the category id passed as the int extra "cat".
     */
    private void searchByCategory(int cat) {
        Intent intent = new Intent(_context,PaymentShopSearchActivity.class);
        intent.putExtra("cat", cat);
        _context.startActivity(intent);
    }

    /**
     * Stores the given list as it is, with no copy and no notification, so the caller must notify
     * the RecyclerView afterwards for rows to redraw.
     */
    public void updateShopList(List<HashMap<String,String>> shopList){
        _paymentShopList = shopList;
    }

    /**
     * Holds the header's views, which are looked up once when the holder is created so that each
     * later bind only sets their content and listeners.
     */
    private class HeaderImageContentViewHolder extends RecyclerView.ViewHolder{
        ImageView _bannerImg;
        LinearLayout _memberData;
        LinearLayout _groupdollar;
        LinearLayout _friends;
        TextView _groupdollarTxt;
        TextView _friendTxt;
        LinearLayout catRestaurant;
        LinearLayout catBeauty;
        LinearLayout catService;
        LinearLayout catEntertainment;
        LinearLayout catHiTech;
        LinearLayout catFashion;
        LinearLayout catFood;
        LinearLayout catShopping;

        HeaderImageContentViewHolder(View view){
            super(view);
            _bannerImg = (ImageView) view.findViewById(R.id.banner_img);
            _memberData = (LinearLayout) view.findViewById(R.id.member_data);
            _groupdollar = (LinearLayout) view.findViewById(R.id.groupdollar);
            _friends = (LinearLayout) view.findViewById(R.id.friends);
            _groupdollarTxt = (TextView) view.findViewById(R.id.groupdollar_txt);
            _friendTxt = (TextView) view.findViewById(R.id.friend_txt);
            catRestaurant = (LinearLayout) view.findViewById(R.id.cat_restaurant);
            catBeauty = (LinearLayout) view.findViewById(R.id.cat_beauty);
            catService = (LinearLayout) view.findViewById(R.id.cat_service);
            catEntertainment = (LinearLayout) view.findViewById(R.id.cat_entertainment);
            catHiTech = (LinearLayout) view.findViewById(R.id.cat_hitech);
            catFashion = (LinearLayout) view.findViewById(R.id.cat_fashion);
            catFood = (LinearLayout) view.findViewById(R.id.cat_food);
            catShopping = (LinearLayout) view.findViewById(R.id.cat_shopping);
        }
    }

    /**
     * Holds a shop row's views; _payBtn is a LinearLayout that works as the pay button.
     */
    private class PaymentShopListContentViewHolder extends RecyclerView.ViewHolder {
        ImageView _shopLogo;
        TextView _shopName;
        TextView _shopAddr;
        TextView _shopDistance;
        LinearLayout _payBtn;

        PaymentShopListContentViewHolder(View view){
            super(view);
            _shopLogo = (ImageView) view.findViewById(R.id.shop_logo);
            _shopName = (TextView) view.findViewById(R.id.shop_name);
            _shopAddr = (TextView) view.findViewById(R.id.shop_addr);
            _shopDistance = (TextView) view.findViewById(R.id.shop_distance);
            _payBtn = (LinearLayout) view.findViewById(R.id.pay_btn);
        }
    }

}
