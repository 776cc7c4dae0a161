/*
 * Rejects an edit when the text it would leave has more integer or fraction digits than allowed.
 */
package com.garnorel.wlake.iCare.view.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

/**
 * Refuses an edit after which the text would have more digits before or after the decimal
 * separator than given.
 */
public class InputFilterDecimalDigits implements InputFilter {
    private Pattern pattern;

    public InputFilterDecimalDigits(int digitsBefore, int digitsAfter) {
        String separator = Pattern.quote(String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()));
        // Either a '.' or the locale's own separator is accepted. Every part is optional, so an
        // empty text or a lone separator still matches. With (2, 1), "10.5" passes and "2.55"
        // fails.
        pattern = Pattern.compile("[0-9]{0," + digitsBefore + "}((\\.|" + separator + ")[0-9]{0," + digitsAfter + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold after the edit: the kept prefix, the inserted slice, then
        // the kept suffix.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Returning null keeps the edit as typed, and returning "" drops the inserted text.
        return pattern.matcher(result).matches() ? null : "";
    }
}
