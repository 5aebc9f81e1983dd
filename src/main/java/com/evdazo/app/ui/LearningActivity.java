/*
 * Shows one learning item at a time with its Russian text, transliteration, Chinese meaning and
 * example, plays the item or example audio, and records completion through StudyService. The first
 * item comes from the intent's content id, or from nextContent when none is given; the next button
 * walks on with nextAfter. Audio rate and voice are reread from the settings preferences on
 * creation and on every resume, and the engine is stopped on each item change and shut down with
 * the activity.
 */
package com.evdazo.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.Course;
import com.evdazo.app.domain.StudyResult;
import com.evdazo.app.domain.StudyService;
import com.evdazo.app.speech.AndroidAudioEngine;
import com.evdazo.app.speech.AudioEngine;

public final class LearningActivity extends Activity {
    public static final String EXTRA_CONTENT_ID = "com.evdazo.app.extra.CONTENT_ID";

    private StudyService studyService;
    private AudioEngine audioEngine;
    private ContentItem current;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning);
        studyService = App.get(this).getStudyService();
        // The engine must exist before syncAudioSettings, which configures it.
        audioEngine = new AndroidAudioEngine(this);
        syncAudioSettings();
        statusText = findViewById(R.id.learning_status);

        findViewById(R.id.learning_audio).setOnClickListener(v -> playAudio());
        findViewById(R.id.learning_example_audio).setOnClickListener(v -> playExampleAudio());
        findViewById(R.id.learning_voice_settings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.learning_complete).setOnClickListener(v -> completeLearning());
        findViewById(R.id.learning_next).setOnClickListener(v -> {
            // Taps are ignored until an item has been shown.
            if (current == null) return;
            ContentItem next = studyService.nextAfter(current.getId());
            if (next == null) {
                Toast.makeText(this, "暂无下一条内容", Toast.LENGTH_SHORT).show();
            } else {
                showContent(next);
            }
        });

        String requestedId = getIntent().getStringExtra(EXTRA_CONTENT_ID);
        // Without an extra, the item StudyService proposes next is used; with one, that exact item
        // is loaded, and either path may give null.
        ContentItem initial = requestedId == null ? studyService.nextContent()
                : App.get(this).getContentDao().getContentItem(requestedId);
        if (initial == null) {
            // With nothing to show the activity closes at once; returning here skips showContent,
            // which would dereference the null item.
            Toast.makeText(this, "内容不存在或已停用", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showContent(initial);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have been changed in SettingsActivity, which this screen opens, so the
        // engine is resynced on return.
        syncAudioSettings();
        if (current != null) updateStatus();
    }

    private void syncAudioSettings() {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Defaults apply when the keys were never saved: rate 0.85 and a male voice.
        audioEngine.setSpeechRate(settings.getFloat("speech_rate", 0.85f));
        audioEngine.setVoiceGender(settings.getString("voice_gender", "male"));
    }

    private void showContent(ContentItem item) {
        // Stopping first keeps audio of the previous item from playing over the new one.
        audioEngine.stop();
        current = item;
        ((TextView) findViewById(R.id.learning_course)).setText(
                (item.getType() == ContentItem.Type.WORD ? "核心单词" : "日常用语")
                        + (item.getAccessLevel() == Course.AccessLevel.PREMIUM ? " · 尊享课程" : " · 日常课程"));
        ((TextView) findViewById(R.id.learning_ru)).setText(item.getRuDisplay());
        ((TextView) findViewById(R.id.learning_transliteration)).setText(item.getTransliteration());
        ((TextView) findViewById(R.id.learning_zh)).setText(item.getZhText());
        ((TextView) findViewById(R.id.learning_example_ru)).setText(item.getExampleRu());
        ((TextView) findViewById(R.id.learning_example_zh)).setText(item.getExampleZh());
        ((Button) findViewById(R.id.learning_complete)).setText("完成学习");
        updateStatus();
    }

    private void updateStatus() {
        // Unlocked items can be repeated without using quota; others show the remaining daily
        // quota, or the unlimited text when that value is negative.
        boolean unlocked = App.get(this).getContentDao().isUnlocked(current.getId());
        if (unlocked) {
            statusText.setText("已解锁 · 重复学习不扣免费额度");
        } else {
            int remaining = studyService.remainingQuota();
            statusText.setText(remaining < 0 ? "会员有效期内 · 完成学习不限条数"
                    : "新内容 · 今日剩余免费额度 " + remaining + " 条");
        }
    }

    private void playAudio() {
        if (current != null) {
            play(current.getRuText(), current.getAudioAsset(), "正在播放俄语发音…");
        }
    }

    private void playExampleAudio() {
        if (current != null) {
            play(current.getExampleRu(), current.getExampleAudioAsset(), "正在播放俄语例句…");
        }
    }

    private void play(String text, String audioAsset, String message) {
        statusText.setText(message);
        audioEngine.speak(text, audioAsset, new AudioEngine.Callback() {
            // Engine callbacks are posted with runOnUiThread so the view and toast updates run on
            // the UI thread whatever thread calls them.
            @Override public void onFinished() { runOnUiThread(() -> updateStatus()); }
            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    statusText.setText(message);
                    Toast.makeText(LearningActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void completeLearning() {
        if (current == null) return;
        // Success covers a first completion, which unlocks the item, and a repeat; quota and
        // course-lock failures get their own prompts, and any other status a short toast.
        StudyResult result = studyService.completeLearning(current.getId());
        if (result.isSuccess()) {
            statusText.setText(result.isNewlyUnlocked() ? "已完成并解锁 · 可随时免费复习" : "已记录重复学习 · 未重复扣额度");
            ((Button) findViewById(R.id.learning_complete)).setText("再次完成学习");
            Toast.makeText(this, result.isNewlyUnlocked() ? "学习完成" : "已复习，不扣额度", Toast.LENGTH_SHORT).show();
        } else if (result.getStatus() == StudyResult.Status.DAILY_QUOTA_REACHED) {
            showQuotaDialog();
        } else if (result.getStatus() == StudyResult.Status.COURSE_LOCKED) {
            Ui.openPaywall(this, "该内容属于尊享版全部课程");
        } else {
            Toast.makeText(this, "内容暂时不可学习", Toast.LENGTH_SHORT).show();
        }
    }

    private void showQuotaDialog() {
        // The dialog states a daily allowance of five; the positive button leads to the paywall,
        // the negative one only closes it.
        new AlertDialog.Builder(this)
                .setTitle("今日 5 条免费额度已用完")
                .setMessage("明天会自动恢复 5 条；已解锁内容仍可反复学习。加入会员可不限新学日常内容。")
                .setPositiveButton("查看会员", (dialog, which) -> Ui.openPaywall(this, "今日免费新学 5 条已用完"))
                .setNegativeButton("明天再来", null)
                .show();
    }

    @Override protected void onDestroy() {
        // The engine is released before the activity is torn down.
        audioEngine.shutdown();
        super.onDestroy();
    }
}
