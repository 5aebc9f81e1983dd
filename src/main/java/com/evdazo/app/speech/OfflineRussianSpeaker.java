/*
 * Reads Russian text aloud offline with a bundled sherpa-onnx VITS model, doing synthesis and
 * playback on one background thread. On first use it copies the model, tokens and espeak-ng data
 * from APK assets into app storage, then builds the engine once and reuses it. The synthesised
 * float samples stream to an AudioTrack in chunks. The volatile generation, raised from the
 * caller's thread by stop or by a new speak, ends playback early and drops queued requests. Errors
 * are posted to the main thread, and a native library that cannot load leaves the speaker disabled.
 */
package com.evdazo.app.speech;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OfflineRussianSpeaker {
    private static final String TAG = "OfflineRussianSpeaker";
    /**
     * Assets are read from this root, and the same relative path under the files directory is the
     * copy destination.
     */
    private static final String ASSET_ROOT = "tts/ru";
    /**
     * Written only after a complete copy has been swapped in, so its presence together with a
     * non-empty model lets the copy be skipped.
     */
    private static final String MARKER = ".ready";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs requests strictly one after another, so a new synthesis starts only
     * after the previous playback loop returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private OfflineTts engine;
    private AudioTrack track;
    /**
     * Raised on the caller's thread by every stop. Each request keeps the value it was queued
     * with, and the worker drops or ends it as soon as the two differ.
     */
    private volatile int generation;
    /**
     * Set when the native library cannot load. ensureEngine then returns null, so later speak
     * calls quietly do nothing.
     */
    private boolean failed;

    public OfflineRussianSpeaker(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isLoaded() {
        return engine != null;
    }

    public void speak(String text, float speed, Callback callback) {
        if (text == null || text.trim().isEmpty()) return;
        // Any audio still playing is halted before this request is queued.
        stopPlayback();
        int request = generation;
        executor.execute(() -> {
            try {
                OfflineTts current = ensureEngine();
                // A stop that arrives while the engine is loading drops the request.
                if (current == null || request != generation) return;
                // Speaker id 0 is used, and a non-positive speed becomes 1.0, so 0 plays at 1.0
                // while 1.3 is kept.
                Object[] generated = current.generate(text, 0, speed <= 0 ? 1.0f : speed);
                if (generated == null || generated.length < 2 || request != generation) return;
                float[] samples = (float[]) generated[0];
                int rate = (Integer) generated[1];
                if (samples.length == 0) {
                    notifyError(callback, "俄语朗读没有生成音频，请重试");
                    return;
                }
                play(samples, rate, request);
            } catch (Throwable error) {
                Log.w(TAG, "Russian TTS failed", error);
                if (error instanceof UnsatisfiedLinkError) failed = true;
                // UnsatisfiedLinkError means the native library could not load, so the message
                // blames the device architecture.
                String message = error instanceof UnsatisfiedLinkError
                    ? "当前设备架构不支持内置俄语语音"
                    : "内置俄语语音初始化失败，请重试";
                notifyError(callback, message);
            }
        });
    }

    private OfflineTts ensureEngine() throws IOException {
        if (engine != null) return engine;
        if (failed) return null;
        File root = prepareModelFiles();
        OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig();
        vits.model = new File(root, "model.onnx").getAbsolutePath();
        vits.tokens = new File(root, "tokens.txt").getAbsolutePath();
        vits.dataDir = new File(root, "espeak-ng-data").getAbsolutePath();
        OfflineTtsModelConfig modelConfig = new OfflineTtsModelConfig();
        modelConfig.vits = vits;
        modelConfig.numThreads = 2;
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.model = modelConfig;
        engine = new OfflineTts(config);
        return engine;
    }

    private File prepareModelFiles() throws IOException {
        File target = new File(context.getFilesDir(), ASSET_ROOT);
        File marker = new File(target, MARKER);
        // Fast path: an earlier complete copy is reused without touching assets.
        if (marker.exists() && new File(target, "model.onnx").length() > 0) return target;

        // Copy into a staging directory first, then swap it in place of the old files.
        File staging = new File(context.getFilesDir(), ASSET_ROOT + ".staging");
        // Leftovers from an interrupted copy are removed so that mkdirs creates a fresh directory.
        deleteRecursively(staging);
        if (!staging.mkdirs()) throw new IOException("无法创建语音目录");
        AssetManager assets = context.getAssets();
        copyAsset(assets, ASSET_ROOT + "/model.onnx", new File(staging, "model.onnx"));
        copyAsset(assets, ASSET_ROOT + "/tokens.txt", new File(staging, "tokens.txt"));
        copyAssetTree(assets, ASSET_ROOT + "/espeak-ng-data", new File(staging, "espeak-ng-data"));

        // The old files are cleared so the rename has a free destination. Staging holds no marker,
        // so a failure here forces a full copy next time.
        deleteRecursively(target);
        if (!staging.renameTo(target)) throw new IOException("无法应用语音文件");
        if (!new File(target, MARKER).createNewFile()) Log.w(TAG, "Failed to write marker, will copy again next time");
        return target;
    }

    static void copyAsset(AssetManager assets, String assetPath, File targetFile) throws IOException {
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录");
        }
        try (InputStream input = assets.open(assetPath);
             OutputStream output = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        }
    }

    private void copyAssetTree(AssetManager assets, String assetPath, File target) throws IOException {
        // list gives child names for a folder and nothing for a file, so an empty result is copied
        // as a single file.
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
            copyAsset(assets, assetPath, target);
            return;
        }
        if (!target.exists() && !target.mkdirs()) throw new IOException("无法创建目录");
        for (String child : children) {
            copyAssetTree(assets, assetPath + "/" + child, new File(target, child));
        }
    }

    /**
     * Children go first because a directory must be empty before File.delete can remove it.
     */
    static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        if (!file.delete()) Log.w(TAG, "Failed to delete " + file.getAbsolutePath());
    }

    private void play(float[] samples, int rate, int request) {
        // The buffer is the platform minimum for mono float PCM at this rate, but never below 8192
        // bytes.
        int minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        int bufferSize = Math.max(minimum, 8192);
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setSampleRate(rate)
            .build();
        AudioTrack current = new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM, 0);
        // Published so stopPlayback on another thread can pause and flush it.
        track = current;
        try {
            current.play();
            int offset = 0;
            // Writing in 4096-sample chunks lets the generation be checked between writes. For
            // example, 22050 samples go out as five full chunks and a final 1570.
            int chunk = 4096;
            while (offset < samples.length && request == generation) {
                int count = Math.min(chunk, samples.length - offset);
                int written = current.write(samples, offset, count, AudioTrack.WRITE_BLOCKING);
                // A non-positive return (an error code) ends the loop instead of spinning.
                if (written <= 0) break;
                offset += written;
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Russian TTS playback failed", error);
        } finally {
            // Cleared only if it still refers to this track. Stop errors are ignored so release
            // always runs.
            if (track == current) track = null;
            try { current.stop(); } catch (IllegalStateException ignored) {}
            current.release();
        }
    }

    private void notifyError(Callback callback, String message) {
        // Posted to the main looper so callers receive errors on the UI thread.
        if (callback != null) mainHandler.post(() -> callback.onError(message));
    }

    public void stop() {
        stopPlayback();
    }

    private void stopPlayback() {
        // The generation is raised before the track is touched, so the worker loop exits at its
        // next check.
        generation++;
        AudioTrack current = track;
        if (current != null) {
            try {
                // pause followed by flush discards buffered audio, so sound stops at once instead
                // of draining.
                current.pause();
                current.flush();
            } catch (IllegalStateException ignored) {}
        }
    }

    public void shutdown() {
        stopPlayback();
        // Release is queued on the worker so it runs after any synthesis in progress.
        // executor.shutdown still lets that queued task finish.
        executor.execute(() -> {
            if (engine != null) {
                engine.release();
                engine = null;
            }
        });
        executor.shutdown();
    }

    public interface Callback {
        void onError(String message);
    }
}
