package com.evdazo.app.domain;

import java.util.Locale;

/**
 * Reduces Russian text to what a comparison should see: stress marks, punctuation and case are
 * dropped, ё counts as е, and whitespace runs become single spaces.
 */
public final class RussianTextNormalizer {
    public String normalize(String text) {
        if (text == null) {
            return "";
        }
        String lower = text.toLowerCase(Locale.ROOT).replace('ё', 'е');
        StringBuilder result = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Combining marks (the stress accent U+0301) and punctuation are dropped; a run of
            // whitespace becomes one space.
            if (Character.getType(c) == Character.NON_SPACING_MARK) continue;
            if (Character.isLetterOrDigit(c)) {
                result.append(c);
            } else if (Character.isWhitespace(c) && result.length() > 0
                    && result.charAt(result.length() - 1) != ' ') {
                result.append(' ');
            }
        }
        return result.toString().trim();
    }
}
