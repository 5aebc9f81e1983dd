/*
 * Defines the two directions between Chinese and Russian, each pairing a speech-recognition
 * language tag with source and target display names; toggle swaps one direction for the other.
 */
package com.evdazo.app.translation;

public enum TranslationDirection {
    ZH_TO_RU("zh-CN", "中文", "俄语"),
    RU_TO_ZH("ru-RU", "俄语", "中文");

    private final String recognitionLanguageTag;
    private final String sourceLanguageName;
    private final String targetLanguageName;

    TranslationDirection(String recognitionLanguageTag,
                         String sourceLanguageName,
                         String targetLanguageName) {
        this.recognitionLanguageTag = recognitionLanguageTag;
        this.sourceLanguageName = sourceLanguageName;
        this.targetLanguageName = targetLanguageName;
    }

    public TranslationDirection toggle() {
        // With just two constants, anything other than ZH_TO_RU yields ZH_TO_RU, so toggling twice
        // returns the starting value.
        return this == ZH_TO_RU ? RU_TO_ZH : ZH_TO_RU;
    }

    public String getRecognitionLanguageTag() {
        return recognitionLanguageTag;
    }

    public String getSourceLanguageName() {
        return sourceLanguageName;
    }

    public String getTargetLanguageName() {
        return targetLanguageName;
    }
}
