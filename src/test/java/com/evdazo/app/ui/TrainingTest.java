/*
 * Tests the training screen's shadowing, dictation and scenario modes, along with the paywall
 * redirect on the free plan. open buys ADVANCED before building the activity. Answers go in
 * through the input field and the action button. Each result is checked twice: by the text shown,
 * and by attempts, which reads every attempt row of one mode in insertion order. Because the whole
 * history is compared each time, the checks show whether an action added a row, added none, or
 * added one with a given score.
 */
package com.evdazo.app.ui;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.buy;
import static com.evdazo.app.TestSupport.idle;
import static com.evdazo.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdazo.app.R;
import com.evdazo.app.domain.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/** Shadowing, dictation and scenarios on the training screen, ADVANCED bought. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {
    private TrainingActivity open() {
        // The plan must be bought before the activity is built, because on the free plan the
        // activity goes to the paywall and finishes.
        buy(Plan.ADVANCED);
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The recorded attempts of one mode, oldest first, as "content_id:score". */
    private static String attempts(String mode) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = app().getDatabase().getReadableDatabase().rawQuery(
                "SELECT content_id, score FROM attempt WHERE mode = ? ORDER BY id", new String[]{mode})) {
            // Rows are joined by commas with no leading comma, e.g.
            // "w_greeting_01:100,w_greeting_01:83" after two dictation answers.
            while (cursor.moveToNext()) {
                rows.append(rows.length() == 0 ? "" : ",").append(cursor.getString(0)).append(':').append(cursor.getInt(1));
            }
        }
        return rows.toString();
    }

    private static void answer(TrainingActivity activity, String typed) {
        ((EditText) activity.findViewById(R.id.training_input)).setText(typed);
        activity.findViewById(R.id.training_action).performClick();
    }

    @Test
    public void dictationScoresNormalizedAnswerAndRefusesBlank() {
        TrainingActivity activity = open();
        activity.findViewById(R.id.training_mode_dictation).performClick();
        // Mixed case, ё, surrounding spaces and repeated "!" still score 100 against the stressed
        // target, so the comparison ignores them.
        answer(activity, "  здРАВСТВУЙТЁ!! ");
        assertTrue(text(activity, R.id.training_result).startsWith("听写文本匹配度：100 分"));
        assertTrue(text(activity, R.id.training_target).contains("Здра́вствуйте"));
        assertEquals("w_greeting_01:100", attempts("DICTATION"));

        answer(activity, "Здравствуй");
        assertTrue(text(activity, R.id.training_result).startsWith("听写文本匹配度：83 分"));
        assertEquals("w_greeting_01:100,w_greeting_01:83", attempts("DICTATION"));

        // A blank answer only sets the field error; the unchanged history shows that no attempt
        // row was added.
        answer(activity, "   ");
        EditText input = activity.findViewById(R.id.training_input);
        assertEquals("请输入俄语答案", input.getError().toString());
        assertEquals("w_greeting_01:100,w_greeting_01:83", attempts("DICTATION"));
    }

    @Test
    public void scenarioCountsFirstTapOnly() {
        TrainingActivity activity = open();
        activity.findViewById(R.id.training_mode_scenario).performClick();
        // Scenarios come by id: s_leave_01 (answer "До свидания", third choice) before s_meet_01.
        LinearLayout options = activity.findViewById(R.id.training_options);
        // The first tap, on a wrong choice, records score 0; the later tap on the right choice
        // shows the answer but adds no row.
        options.getChildAt(0).performClick();
        options.getChildAt(2).performClick();
        assertTrue(text(activity, R.id.training_result).startsWith("正确回应：До свида́ния\n再见"));
        assertEquals("p_goodbye_01:0", attempts("SCENARIO"));

        // The second scenario's right choice is at index 1 and records 100 against w_greeting_01.
        activity.findViewById(R.id.training_next).performClick();
        options.getChildAt(1).performClick();
        assertTrue(text(activity, R.id.training_result).startsWith("回答正确"));
        assertEquals("p_goodbye_01:0,w_greeting_01:100", attempts("SCENARIO"));
    }

    @Test
    public void shadowingScoresRecognizedText() {
        // A fake service registered with the RecognitionService intent filter, together with the
        // granted RECORD_AUDIO permission, lets the activity start listening instead of falling
        // back.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        PackageManager packageManager = app().getPackageManager();
        shadowOf(packageManager).addServiceIfNotPresent(service);
        shadowOf(packageManager).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TrainingActivity activity = open();

        activity.findViewById(R.id.training_action).performClick();
        idle();
        assertTrue(text(activity, R.id.training_result).startsWith("正在聆听"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("здравствуйте")));
        // Recognition results are delivered through the latest recognizer shadow; the recognized
        // text is then scored and stored as a SPEECH attempt.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
        assertTrue(text(activity, R.id.training_result).contains("文本匹配度：100 分"));
        assertEquals("w_greeting_01:100", attempts("SPEECH"));
    }

    @Test
    public void shadowingFallsBackToSelfAssessment() {
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        TrainingActivity activity = open();
        activity.findViewById(R.id.training_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not answer permission requests, so the denial is sent back by hand
        // using the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text(activity, R.id.training_result).startsWith("未获得录音权限"));
        assertEquals("跟读自我评价", text(activity, R.id.training_action));
        activity.findViewById(R.id.training_action).performClick();
        // The first self-assessment choice is 良好 and records 85; the second records 50, as the
        // final history shows.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(text(activity, R.id.training_result).startsWith("已记录自我评价：良好"));

        // Permission granted but no recognizer installed: the same fallback, on the next item.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.training_next).performClick();
        activity.findViewById(R.id.training_action).performClick();
        // This test registers no recognition service, so even with permission granted the same
        // self-assessment fallback appears.
        assertTrue(text(activity, R.id.training_result).startsWith("当前设备没有可用的俄语识别服务"));
        activity.findViewById(R.id.training_action).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("w_greeting_01:85,w_thanks_01:50", attempts("SPEECH"));
    }

    @Test
    public void freePlanOpensPaywall() {
        TrainingActivity activity = Robolectric.buildActivity(TrainingActivity.class).setup().get();
        // On the free plan the activity starts the paywall right away and finishes itself; the
        // reason is read by its literal extra key.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaywallActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("跟读、听写和情景训练需要进阶版或尊享版", started.getStringExtra("com.evdazo.app.ui.extra.REASON"));
    }
}
