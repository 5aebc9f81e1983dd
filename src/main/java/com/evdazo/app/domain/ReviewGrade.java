/*
 * Learner's self-rated recall for one review, from AGAIN (worst) to EASY (best).
 */
package com.evdazo.app.domain;

public enum ReviewGrade {
    AGAIN,
    HARD,
    GOOD,
    EASY
}
