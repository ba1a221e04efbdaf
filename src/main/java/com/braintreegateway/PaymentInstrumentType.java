/*
 * Holds the string codes for payment instrument kinds, such as credit cards, wallet-backed cards,
 * PayPal, Venmo, Coinbase and European bank accounts, as public constants; the class is final and
 * has no other behavior.
 */
package com.braintreegateway;

public final class PaymentInstrumentType {
    public static final String APPLE_PAY_CARD = "apple_pay_card";
    public static final String CREDIT_CARD = "credit_card";
    public static final String COINBASE_ACCOUNT = "coinbase_account";
    public static final String PAYPAL_ACCOUNT = "paypal_account";
    public static final String VENMO_ACCOUNT = "venmo_account";
    public static final String AMEX_EXPRESS_CHECKOUT_CARD = "amex_express_checkout_card";
    public static final String ANDROID_PAY_CARD = "android_pay_card";
    public static final String EUROPE_BANK_ACCOUNT = "europe_bank_account";
}
