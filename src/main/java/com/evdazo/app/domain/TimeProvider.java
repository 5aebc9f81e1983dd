/*
 * Clock abstraction that lets the time and zone be substituted, for example with a fixed time
 * provider in tests.
 */
package com.evdazo.app.domain;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public interface TimeProvider {
    long currentTimeMillis();

    ZoneId zoneId();

    default LocalDate currentDate() {
        // Today is the current instant seen in zoneId, so the date changes at midnight in that
        // zone.
        return Instant.ofEpochMilli(currentTimeMillis()).atZone(zoneId()).toLocalDate();
    }
}
