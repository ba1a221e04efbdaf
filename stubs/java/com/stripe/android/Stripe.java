// Stand-in for the Stripe SDK: a billing service, so it answers unpaid. createToken always fails
// (no card is charged here) unless test code calls setPaidForTests(true).
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    private static boolean _paid;
    private static int _tokenCount;

    private final Handler _handler = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
    }

    /** For tests only: true makes createToken hand out tokens. */
    public static void setPaidForTests(boolean paid) {
        _paid = paid;
    }

    /** The answer arrives later on the main looper. */
    public void createToken(final Card card, final TokenCallback callback) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_paid) {
                    callback.onSuccess(new Token("tok_" + card.getLast4() + "_" + (++_tokenCount)));
                } else {
                    callback.onError(new Exception("Card payments are not available here: no card is charged."));
                }
            }
        });
    }
}
