/*
 * Runs one review round: loadRound fetches the due items once, and index walks through them one
 * card at a time. Each card first shows only the getRuDisplay text. showAnswer then reveals the
 * translation, example and grade buttons, and grade records the chosen grade, advances index and
 * shows either the next card or the finished screen. current is null whenever no card is shown,
 * and answerShown gates both grading and example audio. The audio engine is created in onCreate,
 * re-tuned from stored settings on every resume and shut down in onDestroy.
 */
package com.evdazo.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.ReviewGrade;
import com.evdazo.app.domain.StudyService;
import com.evdazo.app.speech.AndroidAudioEngine;
import com.evdazo.app.speech.AudioEngine;

import java.util.List;

/** 今日复习流程。 */
public final class ReviewActivity extends Activity {

    private StudyService studyService;
    private AudioEngine audioEngine;
    /**
     * Filled only by loadRound, which runs from onCreate, so items that become due later are not
     * seen until the activity is created again.
     */
    private List<ContentItem> items;
    private int index;
    private ContentItem current;
    private boolean answerShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        studyService = App.get(this).getStudyService();
        audioEngine = new AndroidAudioEngine(this);
        syncAudioSettings();

        findViewById(R.id.review_voice_settings)
                .setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.review_audio).setOnClickListener(v -> playAudio());
        findViewById(R.id.review_example_audio).setOnClickListener(v -> playExampleAudio());
        findViewById(R.id.review_show_answer).setOnClickListener(v -> showAnswer());
        findViewById(R.id.review_again).setOnClickListener(v -> grade(ReviewGrade.AGAIN));
        findViewById(R.id.review_hard).setOnClickListener(v -> grade(ReviewGrade.HARD));
        findViewById(R.id.review_good).setOnClickListener(v -> grade(ReviewGrade.GOOD));
        findViewById(R.id.review_easy).setOnClickListener(v -> grade(ReviewGrade.EASY));

        loadRound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        syncAudioSettings();
    }

    private void syncAudioSettings() {
        // When a key is absent the defaults apply: rate 0.85 and voice "male". This also runs in
        // onResume, so values changed in SettingsActivity, which can be opened from this screen,
        // take effect on return.
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        audioEngine.setSpeechRate(prefs.getFloat("speech_rate", 0.85f));
        audioEngine.setVoiceGender(prefs.getString("voice_gender", "male"));
    }

    private void loadRound() {
        items = studyService.reviewItems();
        index = 0;
        // An empty list shows a placeholder and disables playback, reveal and grading; current
        // stays null, so every handler returns early.
        if (items.isEmpty()) {
            current = null;
            setText(R.id.review_progress, "复习");
            setText(R.id.review_ru, "暂无到期复习");
            setText(R.id.review_zh, "完成学习后，系统会按记忆间隔安排复习");
            setText(R.id.review_example, "");
            findViewById(R.id.review_audio).setEnabled(false);
            findViewById(R.id.review_example_audio).setVisibility(View.GONE);
            findViewById(R.id.review_show_answer).setEnabled(false);
            findViewById(R.id.review_grades).setVisibility(View.GONE);
            return;
        }
        showCurrent();
    }

    private void showCurrent() {
        // Stops speech from the previous card before the view switches.
        audioEngine.stop();
        current = items.get(index);
        answerShown = false;
        // Progress is one-based: index 0 of 5 items shows "1 / 5".
        setText(R.id.review_progress, (index + 1) + " / " + items.size() + " · 到期与错词复习");
        setText(R.id.review_ru, current.getRuDisplay());
        setText(R.id.review_zh, "先回忆中文，再显示答案");
        setText(R.id.review_example, "");
        findViewById(R.id.review_audio).setEnabled(true);
        findViewById(R.id.review_example_audio).setVisibility(View.GONE);
        findViewById(R.id.review_show_answer).setEnabled(true);
        findViewById(R.id.review_grades).setVisibility(View.GONE);
    }

    private void showAnswer() {
        if (current == null) return;
        answerShown = true;
        setText(R.id.review_zh, current.getZhText());
        setText(R.id.review_example, current.getExampleRu() + "\n" + current.getExampleZh());
        findViewById(R.id.review_example_audio).setVisibility(View.VISIBLE);
        findViewById(R.id.review_grades).setVisibility(View.VISIBLE);
        findViewById(R.id.review_show_answer).setEnabled(false);
    }

    private void grade(ReviewGrade grade) {
        // Ignored until the answer has been revealed, so a grade is only recorded after the
        // translation was shown.
        if (current == null || !answerShown) return;
        audioEngine.stop();
        studyService.recordReview(current.getId(), grade);
        Toast.makeText(this, grade == ReviewGrade.AGAIN ? "已加入错词，今天优先复习" : "复习时间已更新",
                Toast.LENGTH_SHORT).show();
        // After grading the last card, index equals the size (3 of 3, say) and the finished screen
        // replaces the card; current becomes null to block any further input.
        index++;
        if (index < items.size()) showCurrent();
        else {
            current = null;
            setText(R.id.review_progress, "复习");
            setText(R.id.review_ru, "本轮复习完成");
            setText(R.id.review_zh, "选择“忘记”的条目仍保留在错词列表中");
            setText(R.id.review_example, "");
            findViewById(R.id.review_audio).setEnabled(false);
            findViewById(R.id.review_example_audio).setVisibility(View.GONE);
            findViewById(R.id.review_show_answer).setEnabled(false);
            findViewById(R.id.review_grades).setVisibility(View.GONE);
        }
    }

    private void playAudio() {
        if (current != null) play(current.getRuText(), current.getAudioAsset());
    }

    private void playExampleAudio() {
        if (current != null && answerShown) play(current.getExampleRu(), current.getExampleAudioAsset());
    }

    private void play(String text, String preferredAudioAsset) {
        audioEngine.speak(text, preferredAudioAsset, new AudioEngine.Callback() {
            @Override public void onFinished() {}
            // The toast is posted through runOnUiThread, so an error reported from another thread
            // can still show it; onFinished needs no action.
            @Override public void onError(String message) {
                runOnUiThread(() -> Toast.makeText(ReviewActivity.this, message, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void setText(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    @Override
    protected void onDestroy() {
        // Each activity creates its own engine, so it is released here before super.onDestroy.
        audioEngine.shutdown();
        super.onDestroy();
    }
}
