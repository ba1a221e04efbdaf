// Stand-in for card.io's CreditCard: the card details a scan hands back in EXTRA_SCAN_RESULT.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;

    public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String postalCode) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.postalCode = postalCode;
    }

    /** The digits in groups of four, e.g. "4242 4242 4242 4242". */
    public String getFormattedCardNumber() {
        return group(digits());
    }

    /** Every digit but the last four hidden, grouped like the formatted number. */
    public String getRedactedCardNumber() {
        String digits = digits();
        StringBuilder redacted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            redacted.append(i < digits.length() - 4 ? '\u2022' : digits.charAt(i));
        }
        return group(redacted.toString());
    }

    /** A month 1-12 that has not yet passed. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return expiryYear > year || (expiryYear == year && expiryMonth >= now.get(Calendar.MONTH) + 1);
    }

    private String digits() {
        return cardNumber == null ? "" : cardNumber.replaceAll("\\D", "");
    }

    /**
     * Digits are always grouped in fours here, whatever the card type, whereas card.io's own
     * CreditCard groups by type and splits an American Express number as 4-6-5.
     */
    private static String group(String text) {
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                grouped.append(' ');
            }
            grouped.append(text.charAt(i));
        }
        return grouped.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(postalCode);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            return new CreditCard(source.readString(), source.readInt(), source.readInt(),
                    source.readString(), source.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
