package com.lanvizo.groupbuyer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvizo.groupbuyer.activities.database.MerchantDetails;
import com.lanvizo.groupbuyer.activities.main.AppManager;

/**
 * The About tab of MerchantDetailsActivity: the merchant's description and description images,
 * then its store's name, address, district and phone, in the current app language.
 */
public class MerchantInfoFragment extends Fragment {
    private static final String DEBUG_TAG = "MerchantInfoFragment";

    /**
     * The key MerchantDetailsActivity puts the merchant under in the fragment arguments.
     */
    public static final String INTENT_MERCHANT = "intentMerchanat";

    private MerchantDetails _merchant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(DEBUG_TAG, "onCreate");

        _merchant = getArguments().getParcelable(INTENT_MERCHANT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_merchant_info, container, false);

        AppManager appManager = AppManager.getInstance(getActivity());
        String lang = appManager.getAppLanauage().getName();

        TextView descTextView = (TextView) view.findViewById(R.id.mer_info_text_description);
        descTextView.setText(_merchant.getDescription(lang));

        String address = _merchant.getStoreName(lang) + "\n" + _merchant.getAddress(lang) + "\n" + _merchant.getDistrict(lang);
        TextView addressTextView = (TextView) view.findViewById(R.id.mer_info_text_address);
        addressTextView.setText(address);

        TextView phoneTextView = (TextView) view.findViewById(R.id.mer_info_text_phone);
        phoneTextView.setText(_merchant.getPhone());

        // One image view per description image, in the order the merchant lists them. The array
        // is null when the stored value is not a JSON array.
        String[] images = _merchant.getDescImgArray();
        if (images != null) {
            LinearLayout imageLayout = (LinearLayout) view.findViewById(R.id.mer_info_layout_images);
            ImageLoader imgLoader = appManager.getImageLoader();
            for (String image : images) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setAdjustViewBounds(true);
                imageLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imgLoader.displayImage(image, imageView);
            }
        }

        return view;
    }
}
