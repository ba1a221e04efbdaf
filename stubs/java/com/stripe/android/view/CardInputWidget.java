// Stand-in for Stripe's CardInputWidget: the card entry view (the app only holds a field of it).
package com.stripe.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CardInputWidget extends LinearLayout {
    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
