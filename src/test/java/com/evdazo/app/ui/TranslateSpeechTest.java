/*
 * Drives MainActivity's Translate tab under Robolectric to check spoken output and voice input.
 * Russian output is measured through a shadow AudioTrack that counts the float samples written,
 * and the count is compared with the length the OfflineTts voice generates for the same text and
 * speed. Chinese output and its rate are read back from ShadowTextToSpeech. Voice input comes from
 * Microphone, a ShadowAudioRecord source that can block at a chosen sample so the test can inspect
 * the listening dialog mid-session. The static counters and the microphone source outlive a single
 * test, which is why setUp resets the counters and tearDown clears the source.
 */
package com.evdazo.app.ui;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.idle;
import static com.evdazo.app.TestSupport.text;
import static com.evdazo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import com.evdazo.app.R;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/** Speech out and speech in on the Translate tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TranslateSpeechTest.PlayedAudioTrack.class)
public class TranslateSpeechTest {
    /**
     * Robolectric's AudioTrack shadow leaves float PCM writes unimplemented; this one counts them,
     * and while a gate is set, holds each write until it opens.
     */
    @Implements(AudioTrack.class)
    public static class PlayedAudioTrack extends ShadowAudioTrack {
        /**
         * Total samples written across every AudioTrack. It is static because each track gets its
         * own shadow instance, while the test reads one shared total.
         */
        static final AtomicInteger played = new AtomicInteger();
        /**
         * Null lets every write pass. It is volatile because the test thread sets and opens it
         * while playback writes on another thread.
         */
        static volatile CountDownLatch gate;
        /**
         * Becomes true once a write has blocked on the gate, so the test knows playback has
         * reached its first write.
         */
        static volatile boolean held;

        /**
         * The gate is read once into a local, so a reset to null between the check and await
         * cannot cause a null dereference. The method returns size, as if the track accepted every
         * sample, so played grows by exactly what the app asked to write.
         */
        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking)
                throws InterruptedException {
            CountDownLatch wait = gate;
            if (wait != null) {
                held = true;
                wait.await();
            }
            played.addAndGet(size);
            return size;
        }
    }

    /** A microphone: speech then silence, held at sample holdAt until the gate opens. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The PCM samples delivered before silence begins.
         */
        final short[] speech;
        /**
         * The read position at which the next read blocks until the gate opens.
         */
        final int holdAt;
        final CountDownLatch gate = new CountDownLatch(1);
        volatile boolean held;
        /**
         * Counts every sample handed out, including the trailing zeros. Because of this, position
         * minus speech.length later measures how much silence was read.
         */
        volatile int position;

        Microphone(short[] speech, int holdAt) {
            this.speech = speech;
            this.holdAt = holdAt;
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // The hold is checked before copying, so holdAt 0 blocks the very first read. After
            // the gate opens its count is 0, so the hold never happens twice. With holdAt equal to
            // speech.length and 1600-sample reads of 10000 samples, the reads start at 0, 1600 …
            // 9600, and the read at 11200 is the one that blocks.
            if (position >= holdAt && gate.getCount() > 0) {
                held = true;
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Clamps the copy to the speech that is left. For example, 5000 samples, position 4800
            // and size 1024 copy 200 samples and zero the other 824. Past the end, count is 0.
            int count = Math.max(0, Math.min(size, speech.length - position));
            // The min keeps the source index within the array once position has run past the end,
            // where arraycopy would otherwise reject the index even with a count of 0.
            System.arraycopy(speech, Math.min(position, speech.length), buffer, offset, count);
            Arrays.fill(buffer, offset + count, offset + size, (short) 0);
            position += size;
            // Always reports a full read, so the app never sees a short read or an end of stream.
            return size;
        }
    }

    /**
     * Set by openTranslateTab, which each test calls to get a fresh activity.
     */
    private MainActivity activity;

    /**
     * The counters are static, so a previous test's total, gate or hold flag would otherwise carry
     * into this one.
     */
    @Before
    public void setUp() {
        PlayedAudioTrack.played.set(0);
        PlayedAudioTrack.gate = null;
        PlayedAudioTrack.held = false;
        // Makes zh-CN an available language in the TTS shadow, so the source text can be spoken in
        // Chinese.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"));
    }

    @After
    public void tearDown() {
        // Prevents a later test's AudioRecord from reading this test's microphone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speaksRussianThroughTheOfflineVoiceAndChineseThroughSystemTts() throws Exception {
        // The rate is stored before the activity is built, so the tab reads 1.2 when it starts.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putFloat("speech_rate", 1.2f).commit();
        openTranslateTab();
        input().setText("你好");
        click(R.id.translation_submit);
        waitFor(() -> !text(activity, R.id.translation_result).isEmpty());
        assertEquals("Здравствуйте", text(activity, R.id.translation_result));

        click(R.id.translation_speak);
        // Generates the same text with voice 0 at speed 1.2. An equal sample total shows that
        // playback wrote every generated sample once, at the saved rate.
        int expected = ((float[]) voice().generate("Здравствуйте", 0, 1.2f)[0]).length;
        waitFor(() -> PlayedAudioTrack.played.get() == expected);

        // systemTts() also fires onInit(SUCCESS) on the tab's TextToSpeech before the source is
        // spoken.
        ShadowTextToSpeech tts = systemTts();
        click(R.id.translation_speak_source);
        assertEquals("你好", tts.getLastSpokenText());
        assertEquals(Locale.forLanguageTag("zh-CN"), tts.getCurrentLanguage());
        // The params Bundle is read from the private mParams field of the TextToSpeech instance.
        // The saved rate 1.2 is expected there as 120.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(120, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void aNewRussianRequestEndsThePlayingOneAndDropsTheQueuedOnes() throws Exception {
        openTranslateTab();
        input().setText("你好");
        click(R.id.translation_submit);
        waitFor(() -> !text(activity, R.id.translation_result).isEmpty());
        // The gate is set before the click, so the first request's first write blocks. The two
        // further clicks then arrive while that write is held.
        PlayedAudioTrack.gate = new CountDownLatch(1);
        click(R.id.translation_speak);
        waitFor(() -> PlayedAudioTrack.held);
        click(R.id.translation_speak);
        click(R.id.translation_speak);
        PlayedAudioTrack.gate.countDown();

        // Once the worker is idle: the first chunk of the first request, then the last request whole.
        Object fragment = activity.getSupportFragmentManager().findFragmentByTag("translate");
        // Reaches the tab fragment's russianSpeaker and its executor by reflection.
        ExecutorService worker = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "russianSpeaker"), "executor");
        // Waits for an empty task submitted behind the speech work. The test relies on it
        // completing only after the three requests have been handled.
        worker.submit(() -> { }).get();
        // With no speech_rate saved, the expected whole length is generated at speed 0.85.
        int whole = ((float[]) voice().generate("Здравствуйте", 0, 0.85f)[0]).length;
        // 4096 is the held write of the first request, which completes once the gate opens. Adding
        // whole means exactly one later request played in full and the middle one added nothing.
        assertEquals(4096 + whole, PlayedAudioTrack.played.get());
    }

    @Test
    public void speakingNothingToastsWhatIsMissing() {
        openTranslateTab();
        click(R.id.translation_speak_source);
        assertEquals("暂无原文可朗读", ShadowToast.getTextOfLatestToast());
        click(R.id.translation_speak);
        assertEquals("暂无译文可朗读", ShadowToast.getTextOfLatestToast());
        // Neither button started any audio, and the system TTS was never asked to speak.
        assertEquals(0, PlayedAudioTrack.played.get());
        assertNull(systemTts().getLastSpokenText());
    }

    @Test
    public void recognizedSpeechFillsTheInputIsTranslatedAndSpokenTwoSecondsLater() throws Exception {
        // With the permission already granted, the mic button starts listening without a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openTranslateTab();
        click(R.id.translation_swap);
        // Swap makes Russian the source language. holdAt 0 blocks the first read, so the dialog
        // can be checked while the session is still listening.
        Microphone microphone = new Microphone(speech("Доброе утро"), 0);
        ShadowAudioRecord.setSource(microphone);
        click(R.id.translation_mic);
        waitFor(() -> microphone.held);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        microphone.gate.countDown();

        waitFor(() -> !text(activity, R.id.translation_result).isEmpty());
        assertEquals("Доброе утро", input().getText().toString());
        // Counts the zeros read after the speech ended. The session must stop on silence within
        // the 16000 to 19200 samples asserted below.
        int silenceRead = microphone.position - microphone.speech.length;
        assertTrue(silenceRead >= 16000 && silenceRead <= 19200);
        assertFalse(dialog.isShowing());
        assertEquals("早上好", text(activity, R.id.translation_result));
        ShadowTextToSpeech tts = systemTts();
        // The main looper's clock is advanced by hand. At 1900 ms nothing has been spoken, and 100
        // ms more, 2000 in total, brings the result out through the system TTS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(tts.getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("早上好", tts.getLastSpokenText());
    }

    @Test
    public void finishEndsEarlyCancelDropsTheSpeechAndSilenceIsReported() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openTranslateTab();
        click(R.id.translation_swap);
        short[] thanks = speech("Спасибо");
        // holdAt equals the speech length, so all of "Спасибо" is delivered before the read
        // blocks. The level meter is therefore read after speech has passed through it.
        Microphone first = new Microphone(thanks, thanks.length);
        ShadowAudioRecord.setSource(first);
        click(R.id.translation_mic);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> first.held);
        // The wave view's private level must lie in (0, 1] once speech has been heard.
        float level = ReflectionHelpers.getField(dialog.findViewById(R.id.voice_wave_view), "level");
        assertTrue(level > 0f && level <= 1f);
        // Finish is pressed while the read is still blocked. Opening the gate afterwards lets the
        // session end and recognize what it already heard.
        dialog.findViewById(R.id.voice_wave_finish).performClick();
        first.gate.countDown();
        waitFor(() -> input().getText().toString().equals("Спасибо"));

        short[] yes = speech("Да");
        Microphone second = new Microphone(yes, yes.length);
        ShadowAudioRecord.setSource(second);
        click(R.id.translation_mic);
        waitFor(() -> second.held);
        // Cancel is pressed while the second session is held. Its speech must never reach the
        // input, which still shows the first result afterwards.
        dialog.findViewById(R.id.voice_wave_cancel).performClick();
        second.gate.countDown();
        assertFalse(dialog.isShowing());
        assertEquals("语音识别已取消，可继续使用文字输入", text(activity, R.id.translation_status));

        // Sessions run one after another, so this silent one ends after the cancelled one.
        ShadowAudioRecord.clearSource();
        // With no source set, this third session must report that no speech was heard. Its status
        // replaces the cancellation text only because it runs after the cancelled session.
        click(R.id.translation_mic);
        waitFor(() -> !dialog.isShowing());
        assertEquals("没有听到语音，也可直接输入文字", text(activity, R.id.translation_status));
        assertEquals("Спасибо", input().getText().toString());
    }

    @Test
    public void deniedMicrophoneSaysSo() {
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        openTranslateTab();
        click(R.id.translation_mic);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The answer is delivered to the activity by hand. The request code carries what the
        // activity needs to route the denial to the tab.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未获得录音权限，仍可使用文字输入", text(activity, R.id.translation_status));
        // After a denial no listening dialog was ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void openTranslateTab() {
        // setup() takes the activity to resumed. Each call replaces the activity the helpers use.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_translate_item).performClick();
        // Runs work posted to the main looper, such as queued fragment transactions, so the tab's
        // views exist before the test touches them.
        idle();
    }

    /**
     * Each click is followed by idle(), so handlers the click posted on the main looper run before
     * the next assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private EditText input() {
        return activity.findViewById(R.id.translation_input);
    }

    /** The Translate tab's system TTS, reported as started. */
    private static ShadowTextToSpeech systemTts() {
        // Takes the most recently created TextToSpeech, so it must be called after the tab has
        // created its own. Each call fires onInit again.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** The sherpa-onnx stand-in over the bundled Russian voice files. */
    private static OfflineTts voice() {
        // The model paths are relative to the directory the tests run from.
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.model.vits.model = "src/main/assets/tts/ru/model.onnx";
        config.model.vits.tokens = "src/main/assets/tts/ru/tokens.txt";
        return new OfflineTts(config);
    }

    /** Speech as the microphone delivers it: the stand-in voice at speed 1 in 16-bit PCM. */
    private static short[] speech(String text) {
        // generate returns an array whose first element is the float samples. Here it uses voice 0
        // at speed 1.
        float[] samples = (float[]) voice().generate(text, 0, 1f)[0];
        short[] pcm = new short[samples.length];
        // Each sample in [-1, 1] is scaled to 16-bit and rounded. For example, 0.5 becomes 16384,
        // and -1 becomes -32767.
        for (int i = 0; i < samples.length; i++) pcm[i] = (short) Math.round(samples[i] * 32767);
        return pcm;
    }
}
