/*
 * Immutable course header holding an id, a zh title, an access level and a sort position.
 */
package com.evdazo.app.domain;

public final class Course {
    /**
     * DAILY is open to every plan; PREMIUM needs Capability.ALL_COURSES, which only Plan.PREMIUM
     * grants.
     */
    public enum AccessLevel {
        DAILY,
        PREMIUM
    }

    private final String id;
    private final String titleZh;
    private final AccessLevel accessLevel;
    private final int orderIndex;

    public Course(String id, String titleZh, AccessLevel accessLevel, int orderIndex) {
        this.id = id;
        this.titleZh = titleZh;
        this.accessLevel = accessLevel;
        this.orderIndex = orderIndex;
    }

    public String getId() {
        return id;
    }

    public String getTitleZh() {
        return titleZh;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public int getOrderIndex() {
        return orderIndex;
    }
}
