// Stand-in for Stripe's TokenCallback: the result of turning a card into a token.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
