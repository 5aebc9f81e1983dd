/*
 * Checks offline text translation on MainActivity's Translate tab in both directions, along with
 * swapping, clipboard paste and copy, clearing, and saved state. Typing schedules a translation
 * after a pause. translated() advances the main looper's clock by 800 ms and then polls until the
 * status reads DONE, while awaitResult() only polls, for the paths that translate at once. Each
 * test starts from a freshly set-up activity with the Translate tab open.
 */
package com.evdazo.app.ui;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.idle;
import static com.evdazo.app.TestSupport.text;
import static com.evdazo.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.evdazo.app.R;
import com.evdazo.app.mt.OfflineTranslationEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Typing into the Translate tab translates offline through the bundled model. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTextTest {
    /**
     * Status text awaitResult polls for. It appears even when the result is empty, as the
     * unknown-word cases below show.
     */
    private static final String DONE = "翻译完成 · 离线";
    /**
     * Status shown once the input has been cleared.
     */
    private static final String PROMPT = "停止输入约 0.8 秒自动翻译，也可点击“翻译”";

    /**
     * The controller is kept, not just the activity, so a test can recreate the activity and read
     * the new instance.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void openTranslateTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.nav_translate_item).performClick();
        idle();
    }

    @Test
    public void translatesTypedTextBothWays() throws Exception {
        Activity activity = controller.get();
        // Right after typing, no translation has run, because the clock has not yet moved past the
        // pause.
        type("你好");
        assertEquals("", text(activity, R.id.translation_result));
        assertEquals("停止输入后自动翻译…", text(activity, R.id.translation_status));
        assertEquals("Здравствуйте", translated());

        input().setText("谢谢");
        // The translate button skips the pause, so only the engine is waited for.
        activity.findViewById(R.id.translation_submit).performClick();
        assertEquals("Спасибо", awaitResult());

        // The test expects a comma-separated Chinese phrase to come out as Russian words joined by
        // a space.
        type("你好，谢谢");
        assertEquals("Здравствуйте Спасибо", translated());
        // A word the model does not cover yields an empty result, with the status still reaching
        // DONE.
        type("猫");
        assertEquals("", translated());

        // Swapping changes the source label and empties the input.
        activity.findViewById(R.id.translation_swap).performClick();
        assertEquals("俄语", text(activity, R.id.translation_source_label));
        assertEquals("", text(activity, R.id.translation_input));
        type("Доброе утро! Спасибо");
        // Russian to Chinese is expected to join the pieces without a space.
        assertEquals("早上好谢谢", translated());
        type("дать");
        assertEquals("", translated());
    }

    /**
     * Copy with no result only shows a toast. Paste puts the clipboard text into the input, which
     * then translates after the pause like typed text.
     */
    @Test
    public void clearPasteAndCopy() throws Exception {
        Activity activity = controller.get();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        activity.findViewById(R.id.translation_copy).performClick();
        assertEquals("暂无译文可复制", ShadowToast.getTextOfLatestToast());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "多少钱"));
        activity.findViewById(R.id.translation_paste).performClick();
        assertEquals("多少钱", text(activity, R.id.translation_input));
        assertEquals("Сколько стоит", translated());

        activity.findViewById(R.id.translation_copy).performClick();
        assertEquals("Сколько стоит", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制译文", ShadowToast.getTextOfLatestToast());

        // Clearing empties both the input and the result and brings back the idle prompt.
        activity.findViewById(R.id.translation_input_clear).performClick();
        assertEquals("", text(activity, R.id.translation_input));
        assertEquals("", text(activity, R.id.translation_result));
        assertEquals(PROMPT, text(activity, R.id.translation_status));
    }

    @Test
    public void dropsStaleResultAndRestoresAfterRecreation() throws Exception {
        Activity activity = controller.get();
        activity.findViewById(R.id.translation_swap).performClick();
        type("Да");
        // Advances the clock past the pause, so the engine begins translating "Да" before the
        // input changes to "Нет".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The engine is now translating "Да"; the input changes before its result arrives.
        type("Нет");
        // Queues an unrelated translation on the shared engine. The test relies on its callback
        // firing only after the stale "Да" request has been processed.
        boolean[] queueDone = {false};
        OfflineTranslationEngine.get(app()).translate("水", true, new OfflineTranslationEngine.TranslateCallback() {
            @Override public void onResult(String translation) { queueDone[0] = true; }
            @Override public void onFailure(String message) { }
        });
        waitFor(() -> queueDone[0]);
        // The result of "Да" arrived after the input had changed, and the tab dropped it.
        assertEquals("", text(activity, R.id.translation_result));
        assertEquals("不", translated());

        // Recreation saves and restores the tab's state, so the new activity must show the input,
        // result and direction without translating again.
        controller.recreate();
        idle();
        Activity recreated = controller.get();
        assertEquals("Нет", text(recreated, R.id.translation_input));
        assertEquals("不", text(recreated, R.id.translation_result));
        assertEquals("俄语", text(recreated, R.id.translation_source_label));
    }

    /**
     * Read through the controller, so the view comes from the current activity after recreation.
     */
    private EditText input() {
        return controller.get().findViewById(R.id.translation_input);
    }

    private void type(String value) {
        input().setText(value);
    }

    /** Lets the 0.8 s delay pass, then waits for the engine's worker. */
    private String translated() throws InterruptedException {
        // 800 ms is the pause the prompt describes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return awaitResult();
    }

    private String awaitResult() throws InterruptedException {
        Activity activity = controller.get();
        // The status is polled because the engine answers off the main thread.
        waitFor(() -> DONE.equals(text(activity, R.id.translation_status)));
        return text(activity, R.id.translation_result);
    }
}
