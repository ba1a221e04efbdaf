// Stand-in for Stripe's Token: the id a card is exchanged for.
package com.stripe.android.model;

public class Token {
    private final String _id;

    public Token(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }
}
