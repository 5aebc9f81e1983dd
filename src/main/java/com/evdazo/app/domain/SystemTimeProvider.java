/*
 * Production clock: the real wall time and the JVM's default zone, which together decide the date
 * that counts as today.
 */
package com.evdazo.app.domain;

import java.time.ZoneId;

public final class SystemTimeProvider implements TimeProvider {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public ZoneId zoneId() {
        return ZoneId.systemDefault();
    }
}
