/*
 * Declares the playback contract that speech back ends share. Voice, rate and availability queries
 * sit alongside speaking and stopping, and each request's outcome arrives through the nested
 * Callback as completion or an error message.
 */
package com.evdazo.app.speech;

/** 播放统一接口。 */
public interface AudioEngine {

    /** 朗读俄语原文。 */
    void speak(String russianText, Callback callback);

    /** 朗读文本，优先播放指定的内置音频。 */
    void speak(String text, String audioAsset, Callback callback);

    /** 停止当前朗读。 */
    void stop();

    /** 切换音色。 */
    void setVoiceGender(String gender);

    /** 切换语速。 */
    void setSpeechRate(float speed);

    /** 当前选中的音色。 */
    String getVoiceGender();

    boolean isAvailable();

    String statusMessage();

    void shutdown();

    interface Callback {
        /** 朗读结束。 */
        void onFinished();

        /** 朗读失败。 */
        void onError(String message);
    }
}
