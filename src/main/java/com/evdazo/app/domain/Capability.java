/*
 * Names the features a plan can grant; EntitlementService decides which plans grant each one.
 */
package com.evdazo.app.domain;

public enum Capability {
    UNLIMITED_DAILY,
    SPEECH_TRAINING,
    ALL_COURSES,
    PERSONAL_PLAN
}
