// Stand-in for Stripe's Card: card details with a real local check (Luhn, length, expiry, CVC).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String _number;
    private final Integer _expMonth;
    private final Integer _expYear;
    private final String _cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        // Spaces and dashes of a formatted number are dropped.
        _number = number == null ? null : number.replaceAll("[\\s-]", "");
        _expMonth = expMonth;
        _expYear = expYear;
        _cvc = cvc == null ? null : cvc.trim();
    }

    public String getLast4() {
        return _number == null || _number.length() < 4 ? _number : _number.substring(_number.length() - 4);
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    private boolean validateNumber() {
        // Any 12 to 19 digits that pass the Luhn sum are accepted here, whatever the card brand,
        // whereas Stripe's own Card also requires the length that the number's brand uses, such as
        // 15 digits for American Express.
        if (_number == null || !_number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < _number.length(); i++) {
            int digit = _number.charAt(_number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean validateExpiryDate() {
        if (_expMonth == null || _expYear == null || _expMonth < 1 || _expMonth > 12) {
            return false;
        }
        int year = _expYear < 100 ? _expYear + 2000 : _expYear;
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        return year > currentYear || (year == currentYear && _expMonth >= now.get(Calendar.MONTH) + 1);
    }

    private boolean validateCVC() {
        return _cvc != null && _cvc.matches("\\d{3,4}");
    }
}
