/*
 * Immutable multiple-choice exercise: zh and ru prompts, the id of the correct content item, and
 * the candidate content ids.
 */
package com.evdazo.app.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScenarioExercise {
    private final String id;
    private final String promptZh;
    private final String promptRu;
    private final String answerContentId;
    private final List<String> choiceIds;

    public ScenarioExercise(String id, String promptZh, String promptRu, String answerContentId, List<String> choiceIds) {
        this.id = id;
        this.promptZh = promptZh;
        this.promptRu = promptRu;
        this.answerContentId = answerContentId;
        // The caller's list is copied and wrapped read-only, so later changes to it don't reach
        // the exercise and the getter can return the list directly. A null list throws
        // NullPointerException here.
        this.choiceIds = Collections.unmodifiableList(new ArrayList<>(choiceIds));
    }

    public String getId() {
        return id;
    }

    public String getPromptZh() {
        return promptZh;
    }

    public String getPromptRu() {
        return promptRu;
    }

    public String getAnswerContentId() {
        return answerContentId;
    }

    public List<String> getChoiceIds() {
        return choiceIds;
    }
}
