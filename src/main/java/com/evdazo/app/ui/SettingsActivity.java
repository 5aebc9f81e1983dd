/*
 * Shows and stores two audio preferences, speech rate and voice gender, and lets the user play a
 * fixed Russian greeting to hear them. Values are kept in the private "settings" preferences and
 * applied at once to a local AndroidAudioEngine. The seek bar's integer progress maps to a rate
 * and back. The radio group's checked button maps to a "female" or "male" string.
 */
package com.evdazo.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdazo.app.BuildConfig;
import com.evdazo.app.R;
import com.evdazo.app.speech.AndroidAudioEngine;
import com.evdazo.app.speech.AudioEngine;
import com.evdazo.app.speech.VoiceProfile;

import java.util.Locale;

/** 应用设置：语速、发音人性别与试听。 */
public final class SettingsActivity extends Activity {
    /**
     * The file name and keys must match what the training screen reads, or saved choices stop
     * taking effect there.
     */
    private static final String PREFERENCES_NAME = "settings";
    private static final String KEY_SPEECH_RATE = "speech_rate";
    private static final String KEY_VOICE_GENDER = "voice_gender";
    /**
     * Stored rates are clamped to this range on load. With the mapping below, 0.5 is progress 0
     * and 1.5 is progress 100.
     */
    private static final float MIN_SPEECH_RATE = 0.5f;
    private static final float MAX_SPEECH_RATE = 1.5f;
    private static final float DEFAULT_SPEECH_RATE = 0.85f;
    private static final String TEST_PHRASE = "Здравствуйте!";
    private static final String TEST_ASSET = "audio/ru/main/w_greeting_01.ogg";

    private SharedPreferences preferences;
    private AndroidAudioEngine audioEngine;
    private TextView speechRateView;
    private TextView voiceStatusView;
    private float speechRate;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // Clamping pulls a stored value back into the slider's range, e.g. 2.0 becomes 1.5.
        speechRate = clampRate(preferences.getFloat(KEY_SPEECH_RATE, DEFAULT_SPEECH_RATE));
        audioEngine = new AndroidAudioEngine(this);
        audioEngine.setSpeechRate(speechRate);

        speechRateView = findViewById(R.id.text_speech_rate);
        voiceStatusView = findViewById(R.id.text_voice_status);
        ((TextView) findViewById(R.id.text_app_version)).setText("版本 " + BuildConfig.VERSION_NAME);
        SeekBar speechRateSeekBar = findViewById(R.id.seekbar_speech_rate);
        updateSpeechRateText();
        voiceStatusView.setText(audioEngine.statusMessage());
        // Progress is set before the listener is attached, so this initial position (0.85 gives
        // 35) is not written back to preferences.
        speechRateSeekBar.setProgress(rateToProgress(speechRate));
        speechRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speechRate = progressToRate(progress);
                updateSpeechRateText();
                audioEngine.setSpeechRate(speechRate);
                // Programmatic changes update the label and engine but are not persisted. Drags
                // are also saved again when the touch ends.
                if (fromUser) preferences.edit().putFloat(KEY_SPEECH_RATE, speechRate).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                preferences.edit().putFloat(KEY_SPEECH_RATE, speechRate).apply();
            }
        });

        findViewById(R.id.button_test_speech).setOnClickListener(view -> testRussianSpeech());
        RadioGroup voiceGroup = findViewById(R.id.radiogroup_voice_gender);
        // The initial choice comes from the engine's current gender. It is checked before the
        // listener exists, so it doesn't rewrite the preference.
        voiceGroup.check(VoiceProfile.isFemale(audioEngine.getVoiceGender())
                ? R.id.radio_voice_female : R.id.radio_voice_male);
        voiceGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String gender = checkedId == R.id.radio_voice_female ? "female" : "male";
            preferences.edit().putString(KEY_VOICE_GENDER, gender).apply();
            // Playback is stopped before switching so the old voice doesn't keep speaking. The
            // status line is then refreshed for the new voice.
            audioEngine.stop();
            audioEngine.setVoiceGender(gender);
            voiceStatusView.setText(audioEngine.statusMessage());
        });
    }

    /**
     * Reapplies the current rate before speaking. Callbacks post back with runOnUiThread because
     * they touch views. On finish the status text is restored; on error the message replaces it
     * and is also shown as a long toast.
     */
    private void testRussianSpeech() {
        audioEngine.setSpeechRate(speechRate);
        voiceStatusView.setText(audioEngine.statusMessage());
        audioEngine.speak(TEST_PHRASE, TEST_ASSET, new AudioEngine.Callback() {
            @Override public void onFinished() {
                runOnUiThread(() -> voiceStatusView.setText(audioEngine.statusMessage()));
            }
            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    voiceStatusView.setText(message);
                    Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void updateSpeechRateText() {
        // Always formats with two decimals, e.g. 0.85 shows as 0.85×.
        speechRateView.setText(String.format(Locale.CHINA, "当前倍率：%.2f×", speechRate));
    }

    /**
     * Linear inverse pair: rate 0.85 gives round(85) − 50 = 35, and progress 35 gives (35 + 50) /
     * 100 = 0.85.
     */
    private int rateToProgress(float rate) { return Math.round(rate * 100) - 50; }
    private float progressToRate(int progress) { return (progress + 50) / 100f; }
    private float clampRate(float rate) {
        return Math.max(MIN_SPEECH_RATE, Math.min(MAX_SPEECH_RATE, rate));
    }

    @Override protected void onDestroy() {
        if (audioEngine != null) audioEngine.shutdown();
        super.onDestroy();
    }
}
