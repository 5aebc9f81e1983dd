/*
 * Translates text between Chinese and Russian fully offline, taking input from typing, pasting or
 * offline speech recognition, and reads the source or the result aloud. Typing is debounced: each
 * edit makes a new request from the tracker, stores it in activeRequest and reposts
 * autoTranslateRunnable. Engine callbacks are applied only while isCurrent still holds, so results
 * that arrive after an edit, a direction swap, a stop or destroy are dropped. A recognized
 * utterance fills the input with the text watcher suppressed, is translated at once, and the
 * result is spoken two seconds later. Start and unhide re-arm work; stop and hide cancel pending
 * translation, recognition and speech; destroy shuts the speech components down.
 */
package com.evdazo.app.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evdazo.app.R;
import com.evdazo.app.mt.OfflineTranslationEngine;
import com.evdazo.app.speech.AndroidTextSpeaker;
import com.evdazo.app.speech.OfflineRussianSpeaker;
import com.evdazo.app.speech.OfflineSpeechRecognizer;
import com.evdazo.app.translation.TranslationDirection;
import com.evdazo.app.translation.TranslationRequestTracker;

/**
 * Bidirectional Chinese/Russian offline translation.
 */
public final class TranslateFragment extends Fragment {
    private static final String TAG = "TranslateFragment";
    /**
     * Debounce window: every edit removes and reposts autoTranslateRunnable, so translation runs
     * only after 800 ms pass with no further edit.
     */
    private static final long AUTO_TRANSLATE_DELAY_MS = 800L;
    /**
     * Pause between a voice-triggered translation result and reading that result aloud.
     */
    private static final long AUTO_SPEAK_DELAY_MS = 2000L;
    /**
     * Matched in onRequestPermissionsResult so that a granted microphone request resumes
     * startRecognition.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String STATE_INPUT = "translation_input";
    private static final String STATE_RESULT = "translation_result";
    private static final String STATE_DIRECTION = "translation_direction";

    /**
     * Main-looper handler for both delayed runnables, so they run on the UI thread and
     * removeCallbacks can cancel them before they fire.
     */
    private final Handler translationHandler = new Handler(Looper.getMainLooper());
    private final TranslationRequestTracker requestTracker = new TranslationRequestTracker();
    /**
     * Restored from saved state only when the saved name equals RU_TO_ZH; any other or missing
     * value keeps the current direction.
     */
    private TranslationDirection direction = TranslationDirection.ZH_TO_RU;
    /**
     * Latest scheduled request; isCurrent compares against it by identity, and
     * invalidatePendingTranslation sets it to null so no in-flight request matches.
     */
    private TranslationRequestTracker.Request activeRequest;

    private TextView sourceLabel;
    private TextView targetLabel;
    private TextView statusView;
    private TextView resultView;
    private EditText inputEdit;
    private Button micButton;
    private Button translateButton;
    private OfflineSpeechRecognizer offlineRecognizer;
    private AndroidTextSpeaker textSpeaker;
    private OfflineRussianSpeaker russianSpeaker;
    private OfflineTranslationEngine translationEngine;
    /**
     * True while the voice overlay is listening; updateRecognitionUi then disables the input and
     * the translate button.
     */
    private boolean recognizing;
    /**
     * Set once the engine reports ready or returns a result; it only stops
     * prepareModelInBackground from running again.
     */
    private boolean modelReady;
    /**
     * Set only after a speech result and consumed by the next successful translation; edits,
     * clearing, swapping direction and stopping reset it.
     */
    private boolean autoSpeakWhenTranslated;
    /**
     * Raised around programmatic setText calls so the watcher neither schedules a translation nor
     * resets autoSpeakWhenTranslated.
     */
    private boolean suppressTextChanges;
    /**
     * destroyed and stopped are checked by isCurrent and by the recognizer callbacks, so late
     * callbacks leave the UI alone.
     */
    private boolean destroyed;
    private boolean stopped;

    /**
     * Built lazily by showVoiceOverlay and reused afterwards; its child views are cached in the
     * fields below.
     */
    private Dialog voiceDialog;
    private VoiceWaveView voiceWaveView;
    private TextView voiceWaveLanguage;
    private TextView voiceWaveHint;
    private Button voiceWaveFinish;

    /**
     * Reads activeRequest when it fires rather than capturing it, so it runs the newest request;
     * after invalidation the field is null and nothing happens.
     */
    private final Runnable autoTranslateRunnable = () -> {
        if (activeRequest != null) startTranslation(activeRequest);
    };

    /**
     * Reads the result text at fire time and speaks it as Russian when the direction is ZH_TO_RU,
     * because the result is in the target language.
     */
    private final Runnable autoSpeakRunnable = () -> {
        if (destroyed || stopped || resultView == null) return;
        String text = resultView.getText().toString();
        if (!text.trim().isEmpty()) {
            speakText(
                    text,
                    direction == TranslationDirection.ZH_TO_RU,
                    "译文"
            );
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_translate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Both flags are reset because a view can be created again after an earlier stop or
        // destroy.
        destroyed = false;
        stopped = false;
        sourceLabel = view.findViewById(R.id.translation_source_label);
        targetLabel = view.findViewById(R.id.translation_target_label);
        statusView = view.findViewById(R.id.translation_status);
        resultView = view.findViewById(R.id.translation_result);
        inputEdit = view.findViewById(R.id.translation_input);
        micButton = view.findViewById(R.id.translation_mic);
        translateButton = view.findViewById(R.id.translation_submit);
        // The null checks keep the speech components created for an earlier view of this same
        // fragment instead of building new ones.
        if (offlineRecognizer == null) offlineRecognizer = new OfflineSpeechRecognizer(requireContext());
        if (textSpeaker == null) textSpeaker = new AndroidTextSpeaker(requireContext());
        if (russianSpeaker == null) russianSpeaker = new OfflineRussianSpeaker(requireContext());
        translationEngine = OfflineTranslationEngine.get(requireContext());

        if (savedInstanceState != null
                && TranslationDirection.RU_TO_ZH.name().equals(
                        savedInstanceState.getString(STATE_DIRECTION))) {
            direction = TranslationDirection.RU_TO_ZH;
        }
        // Runs before restoring the text so that the labels, hint and mic button already match the
        // restored direction.
        renderDirection();

        view.findViewById(R.id.translation_swap).setOnClickListener(v -> swapDirection());
        sourceLabel.setOnClickListener(v -> swapDirection());
        targetLabel.setOnClickListener(v -> swapDirection());

        // Restored input is set with the watcher suppressed; handleStart then schedules a
        // translation if the input is non-blank and the result is empty.
        if (savedInstanceState != null) {
            suppressTextChanges = true;
            inputEdit.setText(savedInstanceState.getString(STATE_INPUT, ""));
            inputEdit.setSelection(inputEdit.getText().length());
            suppressTextChanges = false;
            resultView.setText(savedInstanceState.getString(STATE_RESULT, ""));
        }

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // A user edit cancels any pending or voice-triggered read-aloud, then restarts the
            // debounce.
            @Override public void afterTextChanged(Editable s) {
                if (suppressTextChanges) return;
                autoSpeakWhenTranslated = false;
                cancelAutoSpeak();
                scheduleTranslation(AUTO_TRANSLATE_DELAY_MS);
            }
        });

        micButton.setOnClickListener(v -> toggleRecognition());
        // A zero delay makes scheduleTranslation call startTranslation inline instead of posting
        // it.
        translateButton.setOnClickListener(v -> scheduleTranslation(0L));
        view.findViewById(R.id.translation_input_clear).setOnClickListener(v -> clearInput());
        view.findViewById(R.id.translation_paste).setOnClickListener(v -> pasteFromClipboard());
        view.findViewById(R.id.translation_speak_source).setOnClickListener(v -> speakSource());
        view.findViewById(R.id.translation_copy).setOnClickListener(v -> copyResult());
        view.findViewById(R.id.translation_speak).setOnClickListener(v -> speakResult());
        resultView.setOnClickListener(v -> speakResult());
        showInputPrompt();
        prepareModelInBackground();
    }

    @Override
    public void onStart() {
        super.onStart();
        handleStart();
    }

    @Override
    public void onStop() {
        handleStop();
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hidden fragments are not stopped by the lifecycle, so hiding and showing are mapped onto
        // the same stop and start handling.
        if (hidden) {
            handleStop();
        } else {
            handleStart();
            prepareModelInBackground();
        }
    }

    @Override
    public void onDestroy() {
        handleDestroy();
        super.onDestroy();
    }

    /**
     * Clears stopped before the view checks. For example, a restored input of "你好" with an empty
     * result gets rescheduled after 800 ms, because handleStop invalidated the earlier request.
     */
    private void handleStart() {
        stopped = false;
        if (inputEdit == null || resultView == null) return;
        if (!inputEdit.getText().toString().trim().isEmpty()
                && resultView.getText().toString().isEmpty()) {
            scheduleTranslation(AUTO_TRANSLATE_DELAY_MS);
        }
    }

    /**
     * Returns early when the model is already marked ready, or when the status view or engine is
     * not yet set, for example when onHiddenChanged arrives before onViewCreated. The ready text
     * only replaces the status while the result is empty, so it never covers a finished
     * translation. The callback also skips this while recognizing, so it does not overwrite the
     * listening prompt.
     */
    private void prepareModelInBackground() {
        if (modelReady || statusView == null || translationEngine == null) {
            return;
        }
        if (translationEngine.isReady()) {
            modelReady = true;
            if (resultView != null && resultView.getText().toString().isEmpty()) {
                statusView.setText("离线翻译已就绪 · 无需联网");
            }
            return;
        }
        // The wording depends on whether the engine already reports a preparation in progress.
        statusView.setText(translationEngine.isPreparing()
                ? "正在准备离线翻译模型，请稍候…"
                : "首次启动正在准备离线翻译模型（约十几秒），之后无需联网…");
        translationEngine.prepare(new OfflineTranslationEngine.ReadyCallback() {
            @Override public void onReady() {
                modelReady = true;
                if (statusView != null && !recognizing
                        && resultView != null
                        && resultView.getText().toString().isEmpty()) {
                    statusView.setText("离线翻译引擎已就绪 · 无需联网");
                }
            }

            // modelReady stays false on failure, so the next unhide calls prepare again.
            @Override public void onFailure(String message) {
                if (statusView != null) {
                    statusView.setText("离线翻译引擎初始化失败：" + message);
                }
            }
        });
    }

    /**
     * Drops transient work and playback but only cancels or stops the speech components, so they
     * can be reused after the next start. setRecognizing(false) re-enables the input.
     */
    private void handleStop() {
        stopped = true;
        invalidatePendingTranslation();
        cancelAutoSpeak();
        autoSpeakWhenTranslated = false;
        if (offlineRecognizer != null) offlineRecognizer.cancel();
        hideVoiceOverlay();
        if (textSpeaker != null) textSpeaker.stop();
        if (russianSpeaker != null) russianSpeaker.stop();
        setRecognizing(false);
    }

    /**
     * Unlike handleStop, this releases the recognizer and both speakers for good. Setting
     * destroyed first makes any later engine or recognizer callback return early.
     */
    private void handleDestroy() {
        destroyed = true;
        invalidatePendingTranslation();
        cancelAutoSpeak();
        hideVoiceOverlay();
        if (offlineRecognizer != null) offlineRecognizer.shutdown();
        if (textSpeaker != null) textSpeaker.shutdown();
        if (russianSpeaker != null) russianSpeaker.shutdown();
    }

    /**
     * Also refreshes the recognition UI, so the mic button and input state follow the recognizing
     * flag.
     */
    private void renderDirection() {
        sourceLabel.setText(direction.getSourceLanguageName());
        targetLabel.setText(direction.getTargetLanguageName());
        inputEdit.setHint("请输入" + direction.getSourceLanguageName());
        updateRecognitionUi();
    }

    private void swapDirection() {
        changeDirection(direction.toggle());
    }

    /**
     * The watcher is suppressed so clearing does not schedule an empty request. Invalidating first
     * stops a late result from refilling the result view.
     */
    private void clearInput() {
        invalidatePendingTranslation();
        cancelAutoSpeak();
        autoSpeakWhenTranslated = false;
        suppressTextChanges = true;
        inputEdit.setText("");
        suppressTextChanges = false;
        resultView.setText("");
        showInputPrompt();
    }

    /**
     * Inserts at the cursor or replaces the selection. The selection indices can be -1, so they
     * are clamped to 0, and a backwards selection is swapped. For example, start 5 and end 2
     * replaces characters 2 to 5 and leaves the cursor at 2 plus the pasted length. The edit is
     * not suppressed, so the watcher starts a debounced translation.
     */
    private void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        CharSequence pasted = clip == null || clip.getItemCount() == 0
                ? null : clip.getItemAt(0).coerceToText(requireContext());
        if (pasted == null || pasted.length() == 0) {
            Toast.makeText(requireContext(), "剪贴板为空", Toast.LENGTH_SHORT).show();
            return;
        }
        int start = Math.max(inputEdit.getSelectionStart(), 0);
        int end = Math.max(inputEdit.getSelectionEnd(), 0);
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        inputEdit.getText().replace(start, end, pasted.toString());
        inputEdit.setSelection(start + pasted.length());
    }

    private void copyResult() {
        String text = resultView.getText().toString();
        // A whitespace-only result counts as empty and is not copied.
        if (text.trim().isEmpty()) {
            Toast.makeText(requireContext(), "暂无译文可复制", Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("译文", text));
        Toast.makeText(requireContext(), "已复制译文", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing if the direction is unchanged. It cancels recognition because the recognizer
     * was started with the old source language tag, and clears both texts because they are in the
     * old languages. recognizing is assigned directly because renderDirection then calls
     * updateRecognitionUi.
     */
    private void changeDirection(TranslationDirection newDirection) {
        if (direction == newDirection) return;
        direction = newDirection;
        offlineRecognizer.cancel();
        recognizing = false;
        hideVoiceOverlay();
        invalidatePendingTranslation();
        cancelAutoSpeak();
        autoSpeakWhenTranslated = false;
        suppressTextChanges = true;
        inputEdit.setText("");
        suppressTextChanges = false;
        resultView.setText("");
        renderDirection();
        showInputPrompt();
    }

    /**
     * Each call builds a new request from the current text and direction, replaces activeRequest
     * and clears the result. An empty request only shows the prompt. Otherwise a positive delay
     * posts the runnable and zero translates inline.
     */
    private void scheduleTranslation(long delayMs) {
        if (destroyed) {
            return;
        }
        TranslationRequestTracker.Request request =
                requestTracker.newRequest(inputEdit.getText().toString(), direction);
        activeRequest = request;
        // Removes any earlier post so that at most one debounced translation is pending.
        translationHandler.removeCallbacks(autoTranslateRunnable);
        cancelAutoSpeak();
        resultView.setText("");
        if (request.isEmpty()) {
            showInputPrompt();
            return;
        }
        statusView.setText(delayMs > 0 ? "停止输入后自动翻译…" : "准备翻译…");
        if (delayMs > 0) {
            translationHandler.postDelayed(autoTranslateRunnable, delayMs);
        } else {
            startTranslation(request);
        }
    }

    /**
     * isCurrent is checked both before calling the engine and inside each callback, because the
     * input, direction or lifecycle can change while the engine works. The target language comes
     * from the request's own direction.
     */
    private void startTranslation(TranslationRequestTracker.Request request) {
        if (!isCurrent(request)) {
            return;
        }
        statusView.setText("正在翻译…");
        boolean toRussian = request.getDirection() == TranslationDirection.ZH_TO_RU;
        translationEngine.translate(request.getText(), toRussian,
                new OfflineTranslationEngine.TranslateCallback() {
                    @Override public void onResult(String text) {
                        // Set even for a stale result, because any result shows the engine is
                        // usable.
                        modelReady = true;
                        if (!isCurrent(request)) {
                            return;
                        }
                        resultView.setText(text);
                        statusView.setText("翻译完成 · 离线");
                        if (autoSpeakWhenTranslated) {
                            autoSpeakWhenTranslated = false;
                            // Uses the same handler, so cancelAutoSpeak can withdraw this post
                            // before it fires.
                            translationHandler.postDelayed(autoSpeakRunnable, AUTO_SPEAK_DELAY_MS);
                        }
                    }

                    @Override public void onFailure(String message) {
                        if (!isCurrent(request)) {
                            return;
                        }
                        statusView.setText("离线翻译失败：" + message);
                    }
                });
    }

    /**
     * All five conditions must hold: not destroyed, not stopped, the same object as activeRequest,
     * current in the tracker, and a direction matching the present one.
     */
    private boolean isCurrent(TranslationRequestTracker.Request request) {
        return !destroyed && !stopped && activeRequest == request
                && requestTracker.isCurrent(request) && request.getDirection() == direction;
    }

    private void toggleRecognition() {
        if (recognizing) {
            cancelRecognition();
            statusView.setText("语音识别已取消，可继续使用文字输入");
        } else {
            startRecognition();
        }
    }

    /**
     * Without microphone permission it only asks for it; onRequestPermissionsResult calls this
     * method again once permission is granted. It invalidates pending translation so an in-flight
     * result cannot appear while listening.
     */
    private void startRecognition() {
        if (requireContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    AUDIO_PERMISSION_REQUEST);
            return;
        }
        invalidatePendingTranslation();
        resultView.setText("");
        setRecognizing(true);
        showVoiceOverlay();
        statusView.setText("正在聆听，请说" + direction.getSourceLanguageName() + "…");
        offlineRecognizer.start(direction.getRecognitionLanguageTag(),
                new OfflineSpeechRecognizer.Callback() {
            @Override public void onPreparing() {
                if (voiceWaveHint != null) {
                    voiceWaveHint.setText("正在准备离线识别模型，首次约需几秒…");
                }
            }

            @Override public void onReady() {
                if (voiceWaveHint != null) {
                    voiceWaveHint.setText("说完停顿约 1 秒会自动结束，也可点“完成并翻译”");
                }
            }

            @Override public void onRmsChanged(float level) {
                if (voiceWaveView != null) {
                    voiceWaveView.setLevel(level);
                }
            }

            @Override public void onResult(String text) {
                // A null activity check comes first because requireActivity throws once the
                // fragment is detached. Both onResult and onError then move their work to the UI
                // thread.
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    if (destroyed || stopped) {
                        return;
                    }
                    setRecognizing(false);
                    hideVoiceOverlay();
                    // Suppression keeps the watcher from clearing autoSpeakWhenTranslated, which
                    // is set just after. The text is then translated immediately.
                    suppressTextChanges = true;
                    inputEdit.setText(text);
                    inputEdit.setSelection(inputEdit.getText().length());
                    suppressTextChanges = false;
                    autoSpeakWhenTranslated = true;
                    statusView.setText("识别完成，正在翻译…");
                    scheduleTranslation(0L);
                });
            }

            @Override public void onError(String message) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    if (destroyed || stopped) {
                        return;
                    }
                    setRecognizing(false);
                    hideVoiceOverlay();
                    statusView.setText(message + "，也可直接输入文字");
                });
            }
        });
    }

    /**
     * Disables the finish button so repeated taps do nothing more. The recognized text arrives
     * later through the onResult callback.
     */
    private void finishRecognition() {
        if (!recognizing) {
            return;
        }
        if (voiceWaveHint != null) {
            voiceWaveHint.setText("正在识别刚才的语音…");
        }
        if (voiceWaveFinish != null) {
            voiceWaveFinish.setEnabled(false);
        }
        statusView.setText("正在离线识别刚才的语音…");
        offlineRecognizer.finish();
    }

    private void cancelRecognition() {
        offlineRecognizer.cancel();
        setRecognizing(false);
        hideVoiceOverlay();
    }

    /**
     * The dialog is built once and made non-cancelable, so only its finish and cancel buttons or
     * handleStop close it. The window size, transparent background and half dim are applied after
     * each show.
     */
    private void showVoiceOverlay() {
        if (voiceDialog == null) {
            voiceDialog = new Dialog(requireContext(),
                    android.R.style.Theme_Translucent_NoTitleBar);
            voiceDialog.setContentView(R.layout.dialog_voice_wave);
            voiceDialog.setCancelable(false);
            voiceWaveView = voiceDialog.findViewById(R.id.voice_wave_view);
            voiceWaveLanguage = voiceDialog.findViewById(R.id.voice_wave_language);
            voiceWaveHint = voiceDialog.findViewById(R.id.voice_wave_hint);
            voiceWaveFinish = voiceDialog.findViewById(R.id.voice_wave_finish);
            voiceWaveFinish.setOnClickListener(v -> finishRecognition());
            voiceDialog.findViewById(R.id.voice_wave_cancel).setOnClickListener(v -> {
                cancelRecognition();
                statusView.setText("语音识别已取消，可继续使用文字输入");
            });
        }
        voiceWaveLanguage.setText("请说" + direction.getSourceLanguageName());
        voiceWaveHint.setText("说完停顿约 1 秒会自动结束，也可点“完成并翻译”");
        voiceWaveFinish.setEnabled(true);
        voiceWaveView.setLevel(0f);
        voiceWaveView.startAnimation();
        if (!voiceDialog.isShowing()) {
            voiceDialog.show();
        }
        Window window = voiceDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.5f;
            window.setAttributes(params);
        }
    }

    /**
     * Works even if the overlay was never built, because both the wave view and the dialog are
     * null-checked.
     */
    private void hideVoiceOverlay() {
        if (voiceWaveView != null) {
            voiceWaveView.stopAnimation();
            voiceWaveView.setLevel(0f);
        }
        if (voiceDialog != null && voiceDialog.isShowing()) {
            voiceDialog.dismiss();
        }
    }

    private void speakSource() {
        String text = inputEdit.getText().toString();
        if (text.trim().isEmpty()) {
            Toast.makeText(requireContext(), "暂无原文可朗读", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelAutoSpeak();
        // The source text is Russian exactly when the direction is RU_TO_ZH.
        speakText(text, direction == TranslationDirection.RU_TO_ZH, "原文");
    }

    private void speakResult() {
        String text = resultView.getText().toString();
        if (text.trim().isEmpty()) {
            Toast.makeText(requireContext(), "暂无译文可朗读", Toast.LENGTH_SHORT).show();
            return;
        }
        cancelAutoSpeak();
        speakText(text, direction == TranslationDirection.ZH_TO_RU, "译文");
    }

    /**
     * The speech rate comes from the "settings" preferences and defaults to 0.85. The other
     * speaker is stopped first so that only one voice plays. Russian status and errors go to the
     * status line, while Chinese errors appear as a toast.
     */
    private void speakText(String text, boolean russian, String kind) {
        SharedPreferences prefs =
                requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        float rate = prefs.getFloat("speech_rate", 0.85f);
        if (russian) {
            textSpeaker.stop();
            statusView.setText(russianSpeaker.isLoaded()
                    ? "正在朗读俄语" + kind + "…"
                    : "首次朗读需准备离线俄语语音（一次性，约几秒）…");
            russianSpeaker.speak(text, rate, message -> statusView.setText(message));
        } else {
            russianSpeaker.stop();
            statusView.setText("正在朗读中文" + kind + "…");
            textSpeaker.speak(text, "zh-CN", rate,
                    message -> Toast.makeText(requireContext(), message,
                            Toast.LENGTH_LONG).show());
        }
    }

    private void cancelAutoSpeak() {
        translationHandler.removeCallbacks(autoSpeakRunnable);
    }

    private void setRecognizing(boolean value) {
        recognizing = value;
        updateRecognitionUi();
    }

    private void updateRecognitionUi() {
        // Called from renderDirection and handleStop, which may run before the views exist, hence
        // the null guard.
        if (inputEdit == null) return;
        inputEdit.setEnabled(!recognizing);
        translateButton.setEnabled(!recognizing);
        micButton.setText(recognizing ? "停止识别" : "语音输入");
    }

    private void showInputPrompt() {
        if (statusView != null) {
            statusView.setText("停止输入约 0.8 秒自动翻译，也可点击“翻译”");
        }
    }

    /**
     * Invalidating the tracker and nulling activeRequest both make isCurrent false for any
     * in-flight request. Removing the runnable drops a pending debounced translation.
     */
    private void invalidatePendingTranslation() {
        requestTracker.invalidate();
        activeRequest = null;
        translationHandler.removeCallbacks(autoTranslateRunnable);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIRECTION, direction.name());
        if (inputEdit != null) outState.putString(STATE_INPUT, inputEdit.getText().toString());
        if (resultView != null) outState.putString(STATE_RESULT, resultView.getText().toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != AUDIO_PERMISSION_REQUEST) return;
        // An empty results array, as in a request that was interrupted, is treated as a denial and
        // shows the text-input message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecognition();
        } else {
            statusView.setText("未获得录音权限，仍可使用文字输入");
        }
    }
}
