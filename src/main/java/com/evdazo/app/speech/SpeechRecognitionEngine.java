package com.evdazo.app.speech;

/** Speech-to-text contract for training; each listen ends in exactly one onResult or onError. */
public interface SpeechRecognitionEngine {
    boolean isAvailable();

    void listen(String languageTag, Callback callback);

    void stopListening();

    void cancel();

    void shutdown();

    interface Callback {
        void onResult(String text);

        void onError(String message);

        default void onReady() {
        }

        default void onRmsChanged(float rmsdB) {
        }
    }
}
