/*
 * Recognizes one Chinese or Russian utterance offline with bundled sherpa-onnx CTC models, doing
 * model loading, recording and decoding on one background thread. On first use of a language it
 * copies that language's model and tokens from APK assets into app storage, then builds its
 * recognizer once and reuses it. Recording is 16 kHz mono PCM from AudioRecord; the level of each
 * 100 ms chunk is posted to the main thread. Recording ends after about 1 s of silence that
 * follows speech, on finish, or after 30 s; the audio is then decoded and the text or an error is
 * reported from the worker thread. cancel and shutdown end a session without any result.
 */
package com.evdazo.app.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineWenetCtcModelConfig;
import com.k2fsa.sherpa.onnx.OfflineZipformerCtcModelConfig;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfflineSpeechRecognizer {
    private static final String TAG = "OfflineSpeechRecognizer";
    /**
     * Written only after a complete copy has been swapped in, so its presence together with a
     * non-empty model lets the copy be skipped.
     */
    private static final String MARKER = ".ready";
    private static final int SAMPLE_RATE = 16000;
    /**
     * 100 ms of audio per read, so the level updates ten times a second.
     */
    private static final int CHUNK = SAMPLE_RATE / 10;
    private static final int END_SILENCE_SAMPLES = SAMPLE_RATE;
    private static final int MAX_SAMPLES = SAMPLE_RATE * 30;
    /**
     * A chunk whose RMS (full scale 1.0) reaches this counts as speech.
     */
    private static final float SPEECH_RMS = 0.02f;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs sessions strictly one after another, so a new session records only
     * after the previous one has released the microphone.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by language tag. Touched only on the worker thread.
     */
    private final Map<String, OfflineRecognizer> engines = new HashMap<>();
    /**
     * The running session, or null. Each session carries its own flags, so cancelling one never
     * affects a session started after it.
     */
    private volatile Session current;

    public OfflineSpeechRecognizer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start(String languageTag, Callback callback) {
        cancel();
        Session session = new Session(callback);
        current = session;
        executor.execute(() -> {
            try {
                if (!engines.containsKey(languageTag)) postToMain(session, callback::onPreparing);
                OfflineRecognizer recognizer = ensureRecognizer(languageTag);
                if (session.cancelled) return;
                postToMain(session, callback::onReady);
                float[] audio = record(session);
                // null means the session was cancelled or the microphone could not be opened.
                if (audio == null) return;
                String text = audio.length == 0 ? "" : decode(recognizer, audio);
                if (session.cancelled) return;
                if (text.isEmpty()) {
                    callback.onError("没有听到语音");
                } else {
                    callback.onResult(text);
                }
            } catch (Throwable error) {
                Log.w(TAG, "Offline recognition failed", error);
                if (session.cancelled) return;
                callback.onError(error instanceof UnsatisfiedLinkError
                        ? "当前设备架构不支持离线语音识别"
                        : "离线语音识别初始化失败");
            } finally {
                if (current == session) current = null;
            }
        });
    }

    /**
     * zh tags use the Zipformer CTC model, every other tag (ru-RU) the WeNet CTC model.
     */
    private OfflineRecognizer ensureRecognizer(String languageTag) throws IOException {
        OfflineRecognizer engine = engines.get(languageTag);
        if (engine != null) return engine;
        boolean chinese = languageTag.startsWith("zh");
        File root = prepareModelFiles(chinese ? "asr/zh" : "asr/ru");
        String model = new File(root, "model.onnx").getAbsolutePath();
        OfflineModelConfig modelConfig = new OfflineModelConfig();
        if (chinese) {
            OfflineZipformerCtcModelConfig zipformer = new OfflineZipformerCtcModelConfig();
            zipformer.model = model;
            modelConfig.zipformerCtc = zipformer;
        } else {
            OfflineWenetCtcModelConfig wenet = new OfflineWenetCtcModelConfig();
            wenet.model = model;
            modelConfig.wenetCtc = wenet;
        }
        modelConfig.tokens = new File(root, "tokens.txt").getAbsolutePath();
        modelConfig.numThreads = 2;
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.modelConfig = modelConfig;
        engine = new OfflineRecognizer(config);
        engines.put(languageTag, engine);
        return engine;
    }

    /**
     * Same scheme as OfflineRussianSpeaker: copy into a staging directory, swap it in, then write
     * the marker. The asset path is also the relative destination under the files directory.
     */
    private File prepareModelFiles(String assetRoot) throws IOException {
        File target = new File(context.getFilesDir(), assetRoot);
        if (new File(target, MARKER).exists() && new File(target, "model.onnx").length() > 0) return target;
        File staging = new File(context.getFilesDir(), assetRoot + ".staging");
        OfflineRussianSpeaker.deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("无法创建识别模型目录");
        for (String name : new String[]{"model.onnx", "tokens.txt"}) {
            OfflineRussianSpeaker.copyAsset(context.getAssets(), assetRoot + "/" + name, new File(staging, name));
        }
        OfflineRussianSpeaker.deleteRecursively(target);
        if (!staging.renameTo(target)) throw new IOException("无法应用识别模型文件");
        if (!new File(target, MARKER).createNewFile()) Log.w(TAG, "Failed to write marker, will copy again next time");
        return target;
    }

    /**
     * Returns the recorded audio scaled to -1..1, an empty array when no chunk reached speech
     * level, or null when the session was cancelled or the microphone failed (then reported).
     */
    private float[] record(Session session) {
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, CHUNK * 4));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            if (!session.cancelled) session.callback.onError("无法打开麦克风");
            return null;
        }
        short[] buffer = new short[CHUNK];
        float[] audio = new float[MAX_SAMPLES];
        int length = 0;
        int silence = 0;
        boolean heard = false;
        try {
            recorder.startRecording();
            while (!session.cancelled && !session.finishing && length < MAX_SAMPLES) {
                int read = recorder.read(buffer, 0, Math.min(CHUNK, MAX_SAMPLES - length));
                // A negative return is an error code; the audio so far is still decoded.
                if (read < 0) break;
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    float value = buffer[i] / 32768f;
                    audio[length + i] = value;
                    sum += value * value;
                }
                length += read;
                float rms = read == 0 ? 0f : (float) Math.sqrt(sum / read);
                // An RMS of a third of full scale or more shows as full level.
                float level = Math.min(1f, rms * 3f);
                postToMain(session, () -> session.callback.onRmsChanged(level));
                if (rms >= SPEECH_RMS) {
                    heard = true;
                    silence = 0;
                } else if (heard) {
                    silence += read;
                    if (silence >= END_SILENCE_SAMPLES) break;
                }
            }
        } finally {
            try {
                recorder.stop();
            } catch (IllegalStateException ignored) {}
            recorder.release();
        }
        if (session.cancelled) return null;
        return heard ? Arrays.copyOf(audio, length) : new float[0];
    }

    private String decode(OfflineRecognizer recognizer, float[] audio) {
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(audio, SAMPLE_RATE);
            recognizer.decode(stream);
            return recognizer.getResult(stream).getText().trim();
        } finally {
            stream.release();
        }
    }

    /**
     * The session is checked again when the runnable runs, so nothing arrives after a cancel.
     */
    private void postToMain(Session session, Runnable action) {
        mainHandler.post(() -> {
            if (!session.cancelled) action.run();
        });
    }

    /**
     * Ends recording; the text of what was heard so far then arrives through onResult.
     */
    public void finish() {
        Session session = current;
        if (session != null) session.finishing = true;
    }

    public void cancel() {
        Session session = current;
        if (session != null) session.cancelled = true;
        current = null;
    }

    public void shutdown() {
        cancel();
        // Release is queued on the worker so it runs after the cancelled session has returned.
        executor.execute(() -> {
            for (OfflineRecognizer engine : engines.values()) engine.release();
            engines.clear();
        });
        executor.shutdown();
    }

    private static final class Session {
        final Callback callback;
        volatile boolean finishing;
        volatile boolean cancelled;

        Session(Callback callback) {
            this.callback = callback;
        }
    }

    public interface Callback {
        void onPreparing();

        void onReady();

        void onRmsChanged(float level);

        void onResult(String text);

        void onError(String message);
    }
}
