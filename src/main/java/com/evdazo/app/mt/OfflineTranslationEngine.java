/*
 * Copies the bundled translation model files from assets into private storage once, then builds a
 * SentencePieceTokenizer and a T5Translator from them on one background thread, and posts every
 * outcome back to the main thread. prepare and translate both queue tasks on the same
 * single-thread executor, so loading and translating run strictly in submission order and the
 * translator field is never touched by two threads at once. Each task calls ensureLoaded first, so
 * translate works even if prepare was never called. The ready and preparing flags are volatile so
 * the main thread can poll them while the worker writes them.
 */
package com.evdazo.app.mt;

import ai.onnxruntime.OrtException;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide holder for the on-device translation model.
 *
 * <p>The model files ship inside the APK under {@code assets/mt/}. They are
 * copied once to the app's private storage on first use and loaded lazily in
 * the background. All model work runs on a single worker thread; callbacks
 * are delivered on the main thread.</p>
 */
public final class OfflineTranslationEngine {

    public interface ReadyCallback {
        void onReady();

        void onFailure(String message);
    }

    public interface TranslateCallback {
        void onResult(String translation);

        void onFailure(String message);
    }

    private static final String TAG = "OfflineTranslationEngine";

    private static final String ASSET_DIR = "mt";

    /**
     * Empty file created inside the model directory only after a complete copy has been moved into
     * place; its presence, together with every file in FILES being non-empty, lets later runs skip
     * the copy.
     */
    private static final String MARKER = ".ready";

    /**
     * Every name here is copied from assets/mt and checked by allFilesPresent, so a model file
     * that is not listed never reaches storage.
     */
    private static final String[] FILES = {
            "encoder_int8.onnx",
            "decoder_first_int8.onnx",
            "decoder_past_int8.onnx",
            "vocab.tsv",
            "norm.tsv"
    };

    /**
     * Volatile is required for the double-checked locking in get, so another thread never sees a
     * partly constructed instance.
     */
    private static volatile OfflineTranslationEngine instance;

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Only touched on the worker thread.
    private T5Translator translator;

    // Written on the worker thread, readable from the main thread through
    // isReady()/isPreparing().
    private volatile boolean ready;

    private volatile boolean preparing;

    private OfflineTranslationEngine(Context context) {
        // Only the application context is kept, because the singleton outlives any Activity that
        // calls get.
        this.context = context.getApplicationContext();
    }

    /**
     * The unsynchronized read is the fast path, and the second read inside the lock stops two
     * racing threads from both constructing an engine. The context argument matters only on the
     * very first call; later calls ignore it.
     */
    public static OfflineTranslationEngine get(Context context) {
        OfflineTranslationEngine local = instance;
        if (local == null) {
            synchronized (OfflineTranslationEngine.class) {
                local = instance;
                if (local == null) {
                    local = new OfflineTranslationEngine(context);
                    instance = local;
                }
            }
        }
        return local;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isPreparing() {
        return preparing;
    }

    /**
     * Load the model in the background.
     *
     * <p>{@code onReady} runs on the main thread once the translator can be
     * used; if it is already loaded nothing is loaded again.</p>
     */
    public void prepare(ReadyCallback callback) {
        executor.execute(() -> {
            try {
                ensureLoaded();
                mainHandler.post(callback::onReady);
            } catch (Throwable error) {
                Log.w(TAG, "Failed to prepare offline translator", error);
                // The caller gets a fixed message; the actual error detail only goes to the log.
                mainHandler.post(() -> callback.onFailure("\u79bb\u7ebf\u7ffb\u8bd1\u5f15\u64ce\u521d\u59cb\u5316\u5931\u8d25"));
            }
        });
    }

    /**
     * Translate {@code text}.
     *
     * <p>{@code callback} always runs on the main thread.</p>
     */
    public void translate(String text, boolean toRussian, TranslateCallback callback) {
        executor.execute(() -> {
            try {
                ensureLoaded();
                // translator is non-null here because ensureLoaded either returned after setting
                // it or threw.
                String result = translator.translate(text, toRussian);
                mainHandler.post(() -> callback.onResult(result));
            } catch (Throwable error) {
                Log.w(TAG, "Offline translation failed", error);
                // describe shortens the exception message for display.
                mainHandler.post(() -> callback.onFailure(describe(error)));
            }
        });
    }

    /** Worker-thread only: make sure the model and tokenizer are loaded. */
    private void ensureLoaded() throws IOException, OrtException {
        // Fast path once loading has succeeded; the copy check and tokenizer parsing are skipped.
        if (ready && translator != null) {
            return;
        }
        // preparing is true only while a load attempt runs; the finally block clears it even when
        // copying or parsing throws, so isPreparing never stays stuck at true.
        preparing = true;
        try {
            File dir = prepareModelFiles();
            if (translator == null) {
                InputStream vocab = new FileInputStream(new File(dir, "vocab.tsv"));
                InputStream norm = new FileInputStream(new File(dir, "norm.tsv"));
                // load reads and closes both streams before returning.
                SentencePieceTokenizer tokenizer = SentencePieceTokenizer.load(vocab, norm);
                translator = new T5Translator(dir, tokenizer);
            }
            ready = true;
        } finally {
            preparing = false;
        }
    }

    /**
     * Copy the assets to app storage the first time we run. Subsequent runs
     * find the marker file and skip the copy.
     */
    private File prepareModelFiles() throws IOException {
        File targetDir = new File(context.getFilesDir(), ASSET_DIR);
        File marker = new File(targetDir, MARKER);
        // A marker alone is not trusted: a file that is missing or empty forces a full recopy.
        if (marker.exists() && allFilesPresent(targetDir)) {
            return targetDir;
        }

        // Copy to a staging directory first so an interrupted copy never
        // leaves a half-written model behind.
        File staging = new File(context.getFilesDir(), ASSET_DIR + ".staging");
        // Any staging directory left by an interrupted earlier run is removed first. mkdirs
        // returns false when the directory already exists, so without this delete a leftover would
        // make the method throw.
        deleteRecursively(staging);
        if (!staging.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u7ffb\u8bd1\u6a21\u578b\u76ee\u5f55");
        }
        AssetManager assets = context.getAssets();
        for (String name : FILES) {
            copyAsset(assets, ASSET_DIR + "/" + name, new File(staging, name));
        }
        // The old directory is removed before the rename, because File.renameTo onto an existing
        // non-empty directory is not guaranteed to succeed.
        deleteRecursively(targetDir);
        if (!staging.renameTo(targetDir)) {
            throw new IOException("\u65e0\u6cd5\u5e94\u7528\u7ffb\u8bd1\u6a21\u578b\u6587\u4ef6");
        }
        // The marker is created only after the rename, so it can exist only in a complete
        // directory. If it cannot be written, the copied files are still used now, and the next
        // call just repeats the copy.
        File applied = new File(targetDir, MARKER);
        if (!applied.createNewFile()) {
            Log.w(TAG, "Failed to write marker, will copy again next time");
        }
        return targetDir;
    }

    private static boolean allFilesPresent(File dir) {
        for (String name : FILES) {
            File file = new File(dir, name);
            // A zero-length file counts as missing, so an empty leftover file triggers a recopy.
            if (!file.exists() || file.length() == 0L) {
                return false;
            }
        }
        return true;
    }

    private void copyAsset(AssetManager assets, String assetPath, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u521b\u5efa\u76ee\u5f55");
        }
        try (InputStream input = assets.open(assetPath);
             OutputStream output = new FileOutputStream(target)) {
            // Uses a 256 KiB buffer; the loop copies until read reports end of stream.
            byte[] buffer = new byte[256 * 1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        }
    }

    /**
     * Depth-first traversal: children are deleted before their directory, because File.delete
     * fails on a non-empty directory. Failures are only logged, so a later mkdirs or renameTo is
     * what surfaces the problem.
     */
    private void deleteRecursively(File node) {
        if (node == null || !node.exists()) {
            return;
        }
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!node.delete()) {
            Log.w(TAG, "Failed to delete " + node.getAbsolutePath());
        }
    }

    /**
     * A null or blank message falls back to a fixed text. Otherwise the message is trimmed and cut
     * to 60 chars plus an ellipsis, so a 75-char message becomes its first 60 chars followed by
     * the ellipsis.
     */
    private static String describe(Throwable error) {
        String message = error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "\u8bf7\u7a0d\u540e\u91cd\u8bd5";
        }
        message = message.trim();
        return message.length() > 60 ? message.substring(0, 60) + "\u2026" : message;
    }
}
