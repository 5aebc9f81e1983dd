/*
 * Immutable record of one study item, a word or a phrase, with paired ru and zh text, optional
 * example sentences and audio asset names, linked to a course and a scenario by id. StudyService
 * reads its id and access level to decide whether the current plan may study it. StudyPlanner uses
 * its id to drop duplicates when it merges item lists.
 */
package com.evdazo.app.domain;

public final class ContentItem {
    public enum Type {
        WORD,
        PHRASE
    }

    /**
     * StudyPlanner merges lists by this id, so two items with equal ids count as one and only the
     * first one seen is kept.
     */
    private final String id;
    private final String courseId;
    private final Type type;
    private final String ruText;
    private final String ruDisplay;
    private final String zhText;
    private final String transliteration;
    private final String exampleRu;
    private final String exampleZh;
    private final String scenarioId;
    private final String audioAsset;
    private final String exampleAudioAsset;
    /**
     * Sort position carried with the item; nothing in this class orders by it.
     */
    private final int orderIndex;
    /**
     * Access is judged from this item-level value, not from the owning Course: StudyService passes
     * it to EntitlementService.canAccessCourse.
     */
    private final Course.AccessLevel accessLevel;

    /**
     * Stores every argument as given, with no null checks or defaults, unlike Membership.
     */
    public ContentItem(
            String id,
            String courseId,
            Type type,
            String ruText,
            String ruDisplay,
            String zhText,
            String transliteration,
            String exampleRu,
            String exampleZh,
            String scenarioId,
            String audioAsset,
            String exampleAudioAsset,
            int orderIndex,
            Course.AccessLevel accessLevel) {
        this.id = id;
        this.courseId = courseId;
        this.type = type;
        this.ruText = ruText;
        this.ruDisplay = ruDisplay;
        this.zhText = zhText;
        this.transliteration = transliteration;
        this.exampleRu = exampleRu;
        this.exampleZh = exampleZh;
        this.scenarioId = scenarioId;
        this.audioAsset = audioAsset;
        this.exampleAudioAsset = exampleAudioAsset;
        this.orderIndex = orderIndex;
        this.accessLevel = accessLevel;
    }

    public String getId() {
        return id;
    }

    public String getCourseId() {
        return courseId;
    }

    public Type getType() {
        return type;
    }

    public String getRuText() {
        return ruText;
    }

    public String getRuDisplay() {
        return ruDisplay;
    }

    public String getZhText() {
        return zhText;
    }

    public String getTransliteration() {
        return transliteration;
    }

    public String getExampleRu() {
        return exampleRu;
    }

    public String getExampleZh() {
        return exampleZh;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public String getAudioAsset() {
        return audioAsset;
    }

    public String getExampleAudioAsset() {
        return exampleAudioAsset;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public Course.AccessLevel getAccessLevel() {
        return accessLevel;
    }
}
