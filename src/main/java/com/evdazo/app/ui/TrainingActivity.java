/*
 * Runs three kinds of practice over the plan's content: shadowing with speech recognition, typed
 * dictation, and multiple-choice scenario replies. Entry is gated on the SPEECH_TRAINING
 * capability, which is checked again on every resume. All modes share one screen's widgets. render
 * resets them and fills them for the current mode and index. performAction, playAudio and the
 * scenario buttons produce a score that completeTraining records through StudyService. Each mode
 * keeps its own wrap-around index, and the audio and recognition engines are stopped on mode
 * change, on next and on stop.
 */
package com.evdazo.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.data.ContentDao;
import com.evdazo.app.domain.Capability;
import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.RussianTextNormalizer;
import com.evdazo.app.domain.ScenarioExercise;
import com.evdazo.app.domain.ScoreCalculator;
import com.evdazo.app.domain.StudyResult;
import com.evdazo.app.domain.StudyService;
import com.evdazo.app.speech.AndroidAudioEngine;
import com.evdazo.app.speech.AndroidSpeechRecognitionEngine;
import com.evdazo.app.speech.AudioEngine;
import com.evdazo.app.speech.SpeechRecognitionEngine;

import java.util.List;

public final class TrainingActivity extends Activity {
    private enum Mode { SPEECH, DICTATION, SCENARIO }
    /**
     * Request code matched in onRequestPermissionsResult to resume recognition after the user
     * answers the prompt.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 40;

    private StudyService studyService;
    private ContentDao contentDao;
    private AudioEngine audioEngine;
    private SpeechRecognitionEngine recognitionEngine;
    private ScoreCalculator scoreCalculator;
    private List<ContentItem> items;
    private List<ScenarioExercise> scenarios;
    private Mode mode = Mode.SPEECH;
    private int itemIndex;
    private int scenarioIndex;
    /**
     * Blocks repeat taps on scenario choices until render runs again.
     */
    private boolean scenarioAnswered;
    /**
     * When set, the speech action switches to self-assessment. It is cleared by render and
     * setMode, so each new item tries recognition again.
     */
    private boolean recognitionFallback;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        App app = App.get(this);
        studyService = app.getStudyService();
        contentDao = app.getContentDao();
        if (!studyService.has(Capability.SPEECH_TRAINING)) {
            // Returns before the engines are created, so later lifecycle methods must tolerate
            // them being null.
            Ui.openPaywall(this, "跟读、听写和情景训练需要进阶版或尊享版"); finish(); return;
        }
        audioEngine = new AndroidAudioEngine(this);
        syncAudioSettings();
        recognitionEngine = new AndroidSpeechRecognitionEngine(this);
        scoreCalculator = new ScoreCalculator(new RussianTextNormalizer());
        Plan plan = studyService.getCurrentPlan();
        items = contentDao.getUnlockedItems(plan);
        // Falls back to all accessible items when nothing is unlocked yet, so the list is empty
        // only if both queries are.
        if (items.isEmpty()) items = contentDao.getAccessibleItems(plan);
        scenarios = contentDao.getScenarios(plan);

        findViewById(R.id.training_voice_settings).setOnClickListener(view ->
                startActivity(new Intent(TrainingActivity.this, SettingsActivity.class)));

        findViewById(R.id.training_mode_speech).setOnClickListener(v -> setMode(Mode.SPEECH));
        findViewById(R.id.training_mode_dictation).setOnClickListener(v -> setMode(Mode.DICTATION));
        findViewById(R.id.training_mode_scenario).setOnClickListener(v -> setMode(Mode.SCENARIO));
        findViewById(R.id.training_audio).setOnClickListener(v -> playAudio());
        findViewById(R.id.training_action).setOnClickListener(v -> performAction());
        findViewById(R.id.training_next).setOnClickListener(v -> next());
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-reads audio preferences so changes made in the settings screen apply on return. A
        // non-null recognitionEngine means onCreate got past the capability check. The check is
        // repeated because membership can lapse while the user is away.
        if (audioEngine != null) syncAudioSettings();
        if (recognitionEngine != null && !studyService.has(Capability.SPEECH_TRAINING)) {
            Toast.makeText(this, "会员已到期，进阶训练已暂停", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void syncAudioSettings() {
        // Same preference file, keys and defaults as the settings screen writes.
        SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
        audioEngine.setSpeechRate(preferences.getFloat("speech_rate", 0.85f));
        audioEngine.setVoiceGender(preferences.getString("voice_gender", "male"));
    }

    private void setMode(Mode newMode) {
        mode = newMode;
        // Stops playback and listening from the previous mode before the shared widgets are
        // redrawn.
        audioEngine.stop();
        recognitionEngine.cancel();
        recognitionFallback = false;
        scenarioAnswered = false;
        ((EditText) findViewById(R.id.training_input)).setText("");
        render();
    }

    /**
     * Modulo keeps the index in range; null signals an empty list, which render shows as an empty
     * state.
     */
    private ContentItem currentItem() { return items.isEmpty() ? null : items.get(itemIndex % items.size()); }
    private ScenarioExercise currentScenario() { return scenarios.isEmpty() ? null : scenarios.get(scenarioIndex % scenarios.size()); }

    private void render() {
        TextView prompt = findViewById(R.id.training_prompt);
        TextView target = findViewById(R.id.training_target);
        TextView hint = findViewById(R.id.training_hint);
        EditText input = findViewById(R.id.training_input);
        LinearLayout options = findViewById(R.id.training_options);
        Button action = findViewById(R.id.training_action);
        // Every widget any mode touches is reset first, so switching modes never leaves a previous
        // mode's input, options or result visible.
        setText(R.id.training_result, "");
        input.setText("");
        input.setVisibility(View.GONE);
        options.setVisibility(View.GONE);
        options.removeAllViews();
        action.setVisibility(View.VISIBLE);
        scenarioAnswered = false;
        recognitionFallback = false;

        if (mode == Mode.SCENARIO) {
            ScenarioExercise scenario = currentScenario();
            if (scenario == null) {
                prompt.setText("暂无情景练习"); target.setVisibility(View.GONE);
                hint.setText("请稍后更新课程内容"); action.setVisibility(View.GONE); return;
            }
            // Shows a 1-based position, e.g. index 1 of 5 scenarios gives "2 / 5".
            setText(R.id.training_progress, "情景练习 " + ((scenarioIndex % scenarios.size()) + 1) + " / " + scenarios.size());
            prompt.setText(scenario.getPromptZh()); target.setVisibility(View.GONE);
            hint.setText(scenario.getPromptRu()); action.setVisibility(View.GONE); options.setVisibility(View.VISIBLE);
            for (String choiceId : scenario.getChoiceIds()) {
                ContentItem choice = contentDao.getContentItem(choiceId);
                // Choice ids that don't resolve to a content item are skipped, so fewer buttons
                // than ids can appear.
                if (choice == null) continue;
                Button button = Ui.button(this, choice.getRuDisplay() + "\n" + choice.getZhText(), false);
                button.setOnClickListener(v -> answerScenario(scenario, choice, button));
                options.addView(button, Ui.matchWrap(this, 8));
            }
            return;
        }

        ContentItem item = currentItem();
        if (item == null) {
            prompt.setText("暂无可训练内容"); target.setVisibility(View.GONE);
            hint.setText("请先完成一条学习内容"); action.setVisibility(View.GONE); return;
        }
        setText(R.id.training_progress, (mode == Mode.SPEECH ? "跟读 " : "听写 ") + ((itemIndex % items.size()) + 1) + " / " + items.size());
        if (mode == Mode.SPEECH) {
            prompt.setText("听示范并跟读"); target.setVisibility(View.VISIBLE);
            target.setText(item.getRuDisplay() + "\n" + item.getZhText());
            hint.setText("自动结果仅表示识别文本匹配度，不是专业发音评分。识别不可用时仍可自我评价。");
            action.setText("开始跟读");
        } else {
            prompt.setText("播放俄语，输入你听到的内容"); target.setVisibility(View.GONE);
            hint.setText("比较时忽略重音、标点和大小写，并兼容 ё/е。没有语音时可看中文写俄语。");
            input.setVisibility(View.VISIBLE); input.setHint("输入俄语答案");
            action.setText("检查答案");
        }
    }

    private void performAction() {
        // Scenario mode has no branch because its action button is hidden and answers come from
        // the option buttons.
        if (mode == Mode.SPEECH) {
            if (recognitionFallback) showSelfAssessment(); else startRecognition();
        } else if (mode == Mode.DICTATION) checkDictation();
    }

    private void startRecognition() {
        ContentItem item = currentItem(); if (item == null) return;
        // Without the microphone permission it asks and returns; the permission callback calls
        // this method again on grant.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST); return;
        }
        if (!recognitionEngine.isAvailable()) { enableRecognitionFallback("当前设备没有可用的俄语识别服务"); return; }
        setText(R.id.training_result, "正在聆听，请朗读：" + item.getRuDisplay());
        recognitionEngine.listen("ru-RU", new SpeechRecognitionEngine.Callback() {
            @Override public void onResult(String text) {
                // The score compares the recognized text with the plain Russian text, not the
                // display form.
                int score = scoreCalculator.textMatchScore(item.getRuText(), text);
                completeTraining(score, "识别结果：" + text + "\n文本匹配度：" + score + " 分\n仅供练习，不是专业发音评分");
            }
            @Override public void onError(String message) { enableRecognitionFallback(message); }
        });
    }

    private void enableRecognitionFallback(String message) {
        // Only changes the action button's label and behaviour. No score is recorded until the
        // user self-assesses.
        recognitionFallback = true;
        ((Button) findViewById(R.id.training_action)).setText("跟读自我评价");
        setText(R.id.training_result, message + "\n可播放示范后跟读，再选择自我评价；不会生成虚假分数。");
    }

    private void showSelfAssessment() {
        new AlertDialog.Builder(this).setTitle("跟读自我评价")
                .setItems(new String[] {"良好", "需要复习"}, (dialog, which) -> {
                    // The first option "良好" records 85, the second records 50.
                    int score = which == 0 ? 85 : 50;
                    completeTraining(score, "已记录自我评价：" + (which == 0 ? "良好" : "需要复习")
                            + "\n本次没有自动发音分数");
                }).show();
    }

    private void checkDictation() {
        ContentItem item = currentItem(); if (item == null) return;
        EditText input = findViewById(R.id.training_input);
        String answer = input.getText().toString();
        // A blank answer only sets an input error; nothing is scored or saved.
        if (answer.trim().isEmpty()) { input.setError("请输入俄语答案"); return; }
        int score = scoreCalculator.textMatchScore(item.getRuText(), answer);
        TextView target = findViewById(R.id.training_target);
        // The correct answer is revealed once checked, before the result is recorded.
        target.setVisibility(View.VISIBLE);
        target.setText("正确答案：" + item.getRuDisplay() + "\n" + item.getZhText());
        completeTraining(score, "听写文本匹配度：" + score + " 分");
    }

    private void answerScenario(ScenarioExercise scenario, ContentItem choice, Button selected) {
        // The guard and flag make the first tap final, and all option buttons are then disabled.
        if (scenarioAnswered) return; scenarioAnswered = true;
        // Correctness is an id match, scoring 100 or 0. If the answer item can't be loaded, the
        // message still shows its label with empty text.
        boolean correct = choice.getId().equals(scenario.getAnswerContentId());
        ContentItem answer = contentDao.getContentItem(scenario.getAnswerContentId());
        LinearLayout options = findViewById(R.id.training_options);
        for (int i = 0; i < options.getChildCount(); i++) options.getChildAt(i).setEnabled(false);
        String message = correct ? "回答正确" : "正确回应：" + (answer == null ? "" :
                answer.getRuDisplay() + "\n" + answer.getZhText());
        completeTraining(correct ? 100 : 0, message);
    }

    private void completeTraining(int score, String message) {
        // Scenario results are recorded against the scenario's answer item, not the chosen one.
        // currentScenario is non-null here because option buttons exist only when a scenario was
        // rendered.
        ContentItem item = mode == Mode.SCENARIO ? contentDao.getContentItem(currentScenario().getAnswerContentId()) : currentItem();
        // With no item to record against, the message is shown without saving.
        if (item == null) { setText(R.id.training_result, message); return; }
        StudyResult result = studyService.recordTraining(item.getId(), score, mode.name());
        // A locked result opens the paywall instead of confirming the save.
        if (result.getStatus() == StudyResult.Status.TRAINING_LOCKED) {
            Ui.openPaywall(this, "会员已到期，进阶训练已暂停"); return;
        }
        setText(R.id.training_result, message + "\n训练记录已保存");
    }

    private void playAudio() {
        // Scenario prompts are spoken with an empty asset path; items pass their own audio asset.
        String text = null; String asset = "";
        if (mode == Mode.SCENARIO) {
            ScenarioExercise scenario = currentScenario(); if (scenario != null) text = scenario.getPromptRu();
        } else if (currentItem() != null) { text = currentItem().getRuText(); asset = currentItem().getAudioAsset(); }
        if (text == null || text.trim().isEmpty()) { Toast.makeText(this, "本题没有可播放文本", Toast.LENGTH_SHORT).show(); return; }
        audioEngine.speak(text, asset, new AudioEngine.Callback() {
            @Override public void onFinished() { }
            @Override public void onError(String message) { runOnUiThread(() -> {
                // Playback failure keeps dictation usable by showing the Chinese meaning as the
                // prompt instead.
                setText(R.id.training_result, message + "\n听写已降级为“看中文写俄语”。");
                if (mode == Mode.DICTATION && currentItem() != null) {
                    TextView target = findViewById(R.id.training_target);
                    target.setVisibility(View.VISIBLE); target.setText("中文提示：" + currentItem().getZhText());
                }
            }); }
        });
    }

    private void next() {
        audioEngine.stop(); recognitionEngine.cancel();
        // Only the active mode's index advances, wrapping to 0 after the last entry, so the other
        // mode keeps its position.
        if (mode == Mode.SCENARIO) { if (!scenarios.isEmpty()) scenarioIndex = (scenarioIndex + 1) % scenarios.size(); }
        else if (!items.isEmpty()) itemIndex = (itemIndex + 1) % items.size();
        render();
    }

    private void setText(int id, String value) { ((TextView) findViewById(id)).setText(value); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != AUDIO_PERMISSION_REQUEST) return;
        // An empty result array, as when the request is interrupted, counts as denial and switches
        // to self-assessment.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecognition();
        else enableRecognitionFallback("未获得录音权限，自动跟读识别不可用");
    }
    /**
     * Stopping the engines here keeps them from listening or speaking while the screen is hidden;
     * shutdown waits for onDestroy.
     */
    @Override protected void onStop() { if (recognitionEngine != null) recognitionEngine.cancel(); if (audioEngine != null) audioEngine.stop(); super.onStop(); }
    @Override protected void onDestroy() { if (recognitionEngine != null) recognitionEngine.shutdown(); if (audioEngine != null) audioEngine.shutdown(); super.onDestroy(); }
}
