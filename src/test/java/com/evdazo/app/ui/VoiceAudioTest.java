/*
 * Checks audio playback on LearningActivity and SettingsActivity using Robolectric's MediaPlayer
 * and TextToSpeech shadows. setUp names each opened asset by its offset in the APK, and source()
 * builds the same name from AssetManager. player.getDataSource() therefore tells which file a
 * button played. assertPlays clicks a button and checks that the newest player was started on the
 * expected asset. The tests cover the voice chosen in Settings, falling back to the main voice,
 * falling back to system TTS when a file is missing or unreadable, and the speech-rate bar.
 */
package com.evdazo.app.ui;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.idle;
import static com.evdazo.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import com.evdazo.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

/** Audio on the learning and settings screens, on Robolectric's MediaPlayer and TTS shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceAudioTest.PlayableMediaPlayer.class)
public class VoiceAudioTest {
    /**
     * Host setup: Robolectric's MediaPlayer shadow leaves the native getPlaybackParams returning
     * null, where a device returns the player's params; this returns the defaults so files start.
     */
    @Implements(MediaPlayer.class)
    public static class PlayableMediaPlayer extends ShadowMediaPlayer {
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            // Returns default params rather than null.
            return new PlaybackParams();
        }
    }

    /**
     * The most recently created player, recorded by the create listener. assertPlays clears it
     * first, so an earlier player cannot satisfy the check.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // Each asset sits at its own offset in the packed APK, so the offset names the file opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
        // Every source reports 1000 ms of duration and no preparation delay. Advancing the clock 2
        // s therefore lets a clip finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void learningScreenPlaysBundledAudioInTheVoiceChosenInSettings() throws IOException {
        ActivityController<LearningActivity> controller = learning("w_greeting_01");
        LearningActivity activity = controller.get();
        assertPlays(activity, R.id.learning_audio, "audio/ru/main/w_greeting_01.ogg");
        assertEquals("正在播放俄语发音…", text(activity, R.id.learning_status));
        // After the one-second clip ends, the player is released and the status returns to the
        // screen's normal text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("新内容 · 今日剩余免费额度 5 条", text(activity, R.id.learning_status));
        assertPlays(activity, R.id.learning_example_audio, "audio/ru/main/e_greeting_01.ogg");

        // The screen's settings button opens Settings; the voice chosen there applies on return.
        activity.findViewById(R.id.learning_voice_settings).performClick();
        // The settings button's intent is used to build SettingsActivity. The learning screen is
        // paused meanwhile and resumed afterwards, as on a device.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        controller.pause();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        settings.get().findViewById(R.id.radio_voice_female).performClick();
        settings.pause().stop().destroy();
        controller.resume();
        assertPlays(activity, R.id.learning_audio, "audio/ru/female/w_greeting_01.ogg");

        // A new learning screen reads the saved voice; e_goodbye_01 has no female file, so main plays.
        LearningActivity goodbye = learning("p_goodbye_01").get();
        // A new screen reads the saved female choice. For the example without a female file, it
        // plays the main one.
        assertPlays(goodbye, R.id.learning_audio, "audio/ru/female/p_goodbye_01.ogg");
        assertPlays(goodbye, R.id.learning_example_audio, "audio/ru/main/e_goodbye_01.ogg");
    }

    @Test
    public void withoutAPlayableFileTheSystemTtsSpeaksElseTheErrorShows() throws IOException {
        LearningActivity activity = learning("w_no_01").get();
        // The TextToSpeech the learning screen created. onInit is fired by hand because the shadow
        // never reports readiness.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The example has no file and the device has no Russian voice.
        activity.findViewById(R.id.learning_example_audio).performClick();
        idle();
        // With no Russian voice available, the same message goes to the status line and to a
        // toast, and nothing is spoken.
        assertEquals("其他文本暂无设备俄语 TTS 语音包", text(activity, R.id.learning_status));
        assertEquals("其他文本暂无设备俄语 TTS 语音包", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tts).getLastSpokenText());

        // ru-RU is made available and onInit is fired again, after which the example is spoken by
        // the system TTS.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        activity.findViewById(R.id.learning_example_audio).performClick();
        idle();
        assertEquals("Нет, спасибо.", shadowOf(tts).getLastSpokenText());
        // Speaking through TTS created no MediaPlayer.
        assertNull(player);

        // A bundled file that the player cannot open falls back to the system TTS as well.
        ShadowMediaPlayer.addException(source("audio/ru/main/w_no_01.ogg"), new IOException("unreadable"));
        // The bundled word file now throws on setDataSource. The word is spoken by TTS instead,
        // and the player that failed ends up released.
        activity.findViewById(R.id.learning_audio).performClick();
        idle();
        assertEquals("Нет", shadowOf(tts).getLastSpokenText());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void settingsSaveRateAndVoiceAndTestSpeechPlaysTheGreeting() throws IOException {
        SharedPreferences prefs = app().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A saved 2.0 is expected to show as 1.50× with the bar at 100.
        prefs.edit().putFloat("speech_rate", 2.0f).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("版本 1.19", text(activity, R.id.text_app_version));
        assertEquals("当前倍率：1.50×", text(activity, R.id.text_speech_rate));
        SeekBar bar = activity.findViewById(R.id.seekbar_speech_rate);
        assertEquals(100, bar.getProgress());

        // Moving the bar shows the rate at once; it is saved when the thumb is released.
        bar.setProgress(0);
        // Progress 0 shows 0.50× at once, but the saved value stays 2.0 until the thumb is
        // released.
        assertEquals("当前倍率：0.50×", text(activity, R.id.text_speech_rate));
        assertEquals(2.0f, prefs.getFloat("speech_rate", 0f), 0f);
        // setProgress does not trigger touch callbacks, so the release is signalled to the
        // listener directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(0.5f, prefs.getFloat("speech_rate", 0f), 0f);

        assertTrue(text(activity, R.id.text_voice_status).contains("男声"));
        assertPlays(activity, R.id.button_test_speech, "audio/ru/main/w_greeting_01.ogg");
        // Choosing a voice saves it, stops what is playing and names it in the status.
        activity.findViewById(R.id.radio_voice_female).performClick();
        // The voice is saved as "female", and the greeting that was playing has been released.
        assertEquals("female", prefs.getString("voice_gender", null));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(text(activity, R.id.text_voice_status).contains("女声"));
        assertPlays(activity, R.id.button_test_speech, "audio/ru/female/w_greeting_01.ogg");
    }

    /**
     * Builds and sets up a learning screen for the given content id.
     */
    private static ActivityController<LearningActivity> learning(String contentId) {
        Intent intent = new Intent(app(), LearningActivity.class)
                .putExtra(LearningActivity.EXTRA_CONTENT_ID, contentId);
        return Robolectric.buildActivity(LearningActivity.class, intent).setup();
    }

    /**
     * The asset path is used as the assertion message, so a failure names the expected file.
     */
    private void assertPlays(Activity activity, int button, String asset) throws IOException {
        player = null;
        activity.findViewById(button).performClick();
        idle();
        assertNotNull(asset + " not played", player);
        assertEquals(asset, ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(asset, source(asset), player.getDataSource());
    }

    private static DataSource source(String asset) throws IOException {
        try (AssetFileDescriptor fd = app().getAssets().openFd(asset)) {
            return DataSource.toDataSource("@" + fd.getStartOffset());
        }
    }
}
