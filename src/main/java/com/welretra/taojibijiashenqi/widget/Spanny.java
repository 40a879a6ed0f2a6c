package com.welretra.taojibijiashenqi.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * A SpannableStringBuilder whose parts each carry one span, built by chaining append(text, span).
 */
public class Spanny extends SpannableStringBuilder {

    public Spanny(CharSequence text, Object span) {
        super(text);
        setSpan(span, 0, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends text with the span over the appended part only.
     */
    public Spanny append(CharSequence text, Object span) {
        int start = length();
        append(text);
        setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
