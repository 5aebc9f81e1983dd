/*
 * Checks RussianTextNormalizer and ScoreCalculator on fixed Russian strings.
 */
package com.evdazo.app.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The comparison rules behind training scores: normalizing and the 0-100 text match. */
public class ScoreRulesTest {
    @Test
    public void normalizesAndScores() {
        RussianTextNormalizer normalizer = new RussianTextNormalizer();
        assertEquals("здравствуйте", normalizer.normalize("Здра́вствуйте!"));
        assertEquals("елка еж", normalizer.normalize(" ЁЛКА,\t ёж… "));
        assertEquals("", normalizer.normalize(null));

        ScoreCalculator calculator = new ScoreCalculator(normalizer);
        assertEquals(100, calculator.textMatchScore("До свида́ния", "до  свидания!"));
        // One substitution in seven letters: round(100 * 6 / 7) = 86.
        assertEquals(86, calculator.textMatchScore("Спасибо", "Спосибо"));
        // Four deletions against seven letters: round(100 * 3 / 7) = 43.
        assertEquals(43, calculator.textMatchScore("Спасибо", "Спа"));
        assertEquals(0, calculator.textMatchScore("Да", "нет"));
        // Punctuation and spaces normalize to empty, and an empty answer scores 0.
        assertEquals(0, calculator.textMatchScore("Да", " ?! "));
    }
}
