package com.evdazo.app.domain;

/** Text-match score from 0 to 100 on normalized texts; not a pronunciation score. */
public final class ScoreCalculator {
    private final RussianTextNormalizer normalizer;

    public ScoreCalculator(RussianTextNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    /**
     * 100 for texts equal after normalizing, 0 for an empty answer or nothing in common, and in
     * between the share of characters that need no edit (Levenshtein distance over the longer
     * text).
     */
    public int textMatchScore(String expected, String actual) {
        String a = normalizer.normalize(expected);
        String b = normalizer.normalize(actual);
        if (a.isEmpty() || b.isEmpty()) return 0;
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        int longer = Math.max(a.length(), b.length());
        return Math.round(100f * (longer - previous[b.length()]) / longer);
    }
}
