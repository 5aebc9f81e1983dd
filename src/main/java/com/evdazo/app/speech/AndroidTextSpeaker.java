/*
 * Reads text aloud through the platform TextToSpeech engine in a chosen language and speed, and
 * reports problems through Callback instead of throwing. The engine starts up asynchronously in
 * the constructor. speak relies on the ready and failed flags that the init listener sets, so a
 * call made before start-up finishes gets an error rather than waiting. shutdown releases the
 * engine, and later calls then report failure.
 */
package com.evdazo.app.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class AndroidTextSpeaker {
    private TextToSpeech textToSpeech;
    private boolean ready;
    private boolean failed;

    public AndroidTextSpeaker(Context context) {
        // The engine is built on the application context rather than on the caller's context.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                ready = true;
            } else {
                failed = true;
            }
        });
    }

    public void speak(String text, String languageTag, float speed, Callback callback) {
        if (text == null || text.trim().isEmpty()) return;
        // textToSpeech is null only after shutdown, so this branch also covers calls made after
        // release.
        if (failed || textToSpeech == null) {
            callback.onError("当前设备无法初始化语音朗读");
            return;
        }
        if (!ready) {
            callback.onError("语音朗读正在初始化，请稍后再试");
            return;
        }
        // The tag is turned into a Locale, for example "ru-RU" into Russian (Russia), and
        // missing-data or unsupported results end the call with a voice-pack message chosen by
        // whether the tag starts with "zh".
        int result = textToSpeech.setLanguage(Locale.forLanguageTag(languageTag));
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            callback.onError(languageTag.startsWith("zh") ? "设备缺少中文语音包，无法朗读译文" : "设备缺少俄语语音包，无法朗读译文");
            return;
        }
        textToSpeech.setSpeechRate(speed);
        // QUEUE_FLUSH drops anything still being spoken, and nanoTime gives each utterance its own
        // id.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "translation-" + System.nanoTime());
    }

    public void stop() {
        if (textToSpeech != null) textToSpeech.stop();
    }

    public void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    public interface Callback {
        void onError(String message);
    }
}
