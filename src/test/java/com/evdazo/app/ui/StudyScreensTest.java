/*
 * Exercises the learn home, learning, review, plan, paywall and My screens end to end under
 * Robolectric. Each test first sets up state with the TestSupport helpers: it buys a plan, fixes
 * the clock or completes an item through the study service. It then builds an activity, taps views
 * and checks the shown text, the intent that was started and rows read back from the database
 * through query. Plan gating is tested by tapping the same entries before and after a purchase and
 * comparing the paywall reason extra or the activity that opens.
 */
package com.evdazo.app.ui;

import static com.evdazo.app.TestSupport.app;
import static com.evdazo.app.TestSupport.buy;
import static com.evdazo.app.TestSupport.idle;
import static com.evdazo.app.TestSupport.query;
import static com.evdazo.app.TestSupport.setClock;
import static com.evdazo.app.TestSupport.started;
import static com.evdazo.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdazo.app.R;
import com.evdazo.app.domain.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;

/** Learn home, learning, review, plan, paywall and the My tab through their screens. */
@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest {
    /**
     * DAY and NOON together pin the test clock: NOON is midday of DAY in the system zone as epoch
     * millis, so day columns written after setClock(NOON) equal DAY's ISO string.
     */
    private static final LocalDate DAY = LocalDate.of(2030, 3, 14);
    private static final long NOON = DAY.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Test
    public void learnHomeShowsTodayAndGatesCoursesAndEntriesByPlan() {
        // Completing one item before the screen opens uses one of five free slots (quota 4),
        // leaves it due for review (count 1) and moves "continue" to the next item, 谢谢.
        app().getStudyService().completeLearning("w_greeting_01");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        assertEquals("今日还可免费新学 4 条\n单词与句子合计，重复学习不占额度", text(home, R.id.home_quota));
        assertEquals("免费版", text(home, R.id.home_membership));
        assertEquals("待复习 1 条 · 到期与错词优先", text(home, R.id.home_review_count));
        assertEquals("继续学习：谢谢", text(home, R.id.home_continue));

        // On the free plan the premium course label ends with "（尊享）"; after buying premium, the
        // same course is found by its label without that suffix.
        child(home, R.id.home_courses, "旅行俄语 · 2 条（尊享）").performClick();
        assertReason(started(home, PaywallActivity.class), "“旅行俄语”属于尊享版全部课程");
        child(home, R.id.home_courses, "日常用语 · 3 条").performClick();
        assertItem(started(home, LearningActivity.class), "p_morning_01");
        home.findViewById(R.id.home_continue).performClick();
        assertItem(started(home, LearningActivity.class), "w_thanks_01");
        home.findViewById(R.id.home_review).performClick();
        started(home, ReviewActivity.class);
        home.findViewById(R.id.home_training).performClick();
        assertReason(started(home, PaywallActivity.class), "跟读、听写和情景训练需要进阶版或尊享版");
        home.findViewById(R.id.home_plan).performClick();
        assertReason(started(home, PaywallActivity.class), "个性化学习计划是尊享版权益");

        buy(Plan.PREMIUM);
        // Pausing and resuming the activity makes the home screen show the premium texts asserted
        // next, after the purchase made outside the screen.
        controller.pause().resume();
        assertEquals("尊享版 · 调试权益，未支付", text(home, R.id.home_membership));
        assertEquals("会员有效期内 · 日常单词和句子不限新学", text(home, R.id.home_quota));
        child(home, R.id.home_courses, "旅行俄语 · 2 条").performClick();
        assertItem(started(home, LearningActivity.class), "p_ticket_01");
        home.findViewById(R.id.home_training).performClick();
        started(home, TrainingActivity.class);
        home.findViewById(R.id.home_plan).performClick();
        started(home, PlanActivity.class);
    }

    @Test
    public void learningUnlocksAnItemAndNextWrapsToTheFirst() throws Exception {
        setClock(NOON);
        LearningActivity learning = openItem("p_goodbye_01");
        assertEquals("До свида́ния", text(learning, R.id.learning_ru));
        assertEquals("日常用语 · 日常课程", text(learning, R.id.learning_course));
        // Nothing has been learned yet in this test, so the full five-item free quota is shown.
        assertEquals("新内容 · 今日剩余免费额度 5 条", text(learning, R.id.learning_status));

        learning.findViewById(R.id.learning_complete).performClick();
        assertEquals("已完成并解锁 · 可随时免费复习", text(learning, R.id.learning_status));
        assertEquals("再次完成学习", text(learning, R.id.learning_complete));
        assertEquals("学习完成", ShadowToast.getTextOfLatestToast());
        // One completion writes three things: an unlock row with first_day, a review_state row due
        // that same day, and an attempt in LEARN mode.
        assertEquals(DAY.toString(), query("SELECT first_day FROM content_unlock WHERE content_id = ?", "p_goodbye_01"));
        assertEquals(DAY.toString(), query("SELECT due_day FROM review_state WHERE content_id = ?", "p_goodbye_01"));
        assertEquals("LEARN", query("SELECT mode FROM attempt WHERE content_id = ?", "p_goodbye_01"));

        // Next moves from the goodbye phrase to the greeting, the first item, and the quota shown
        // has dropped to 4 because of the completion above.
        learning.findViewById(R.id.learning_next).performClick();
        assertEquals("Здра́вствуйте", text(learning, R.id.learning_ru));
        assertEquals("新内容 · 今日剩余免费额度 4 条", text(learning, R.id.learning_status));
        assertEquals("完成学习", text(learning, R.id.learning_complete));
    }

    @Test
    public void reviewRoundShowsTheAnswerGradesAndEnds() throws Exception {
        setClock(NOON);
        // The item is learned at NOON and due that same day, so the review round opened next holds
        // exactly one item.
        app().getStudyService().completeLearning("w_greeting_01");
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        assertEquals("1 / 1 · 到期与错词复习", text(review, R.id.review_progress));
        assertEquals("Здра́вствуйте", text(review, R.id.review_ru));
        assertEquals("先回忆中文，再显示答案", text(review, R.id.review_zh));
        assertEquals(View.GONE, review.findViewById(R.id.review_grades).getVisibility());

        // The Chinese text, the example and the grade buttons (GONE before) only appear after the
        // answer is shown.
        review.findViewById(R.id.review_show_answer).performClick();
        assertEquals("你好", text(review, R.id.review_zh));
        assertEquals("Здравствуйте, как дела?\n你好，最近怎么样？", text(review, R.id.review_example));
        assertEquals(View.VISIBLE, review.findViewById(R.id.review_grades).getVisibility());
        // Grading GOOD moves due_day one day past DAY, which is why a second review activity below
        // finds nothing due.
        review.findViewById(R.id.review_good).performClick();
        assertEquals("复习时间已更新", ShadowToast.getTextOfLatestToast());
        assertEquals("本轮复习完成", text(review, R.id.review_ru));
        assertEquals(DAY.plusDays(1).toString(),
                query("SELECT due_day FROM review_state WHERE content_id = ?", "w_greeting_01"));
        assertEquals("GOOD", query("SELECT result FROM attempt WHERE mode = 'REVIEW'"));

        ReviewActivity next = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        assertEquals("暂无到期复习", text(next, R.id.review_ru));
        // With nothing due, the show-answer button is disabled.
        assertFalse(next.findViewById(R.id.review_show_answer).isEnabled());
    }

    @Test
    public void planListsDueThenNewAndOpensReviewOrTheItem() throws Exception {
        buy(Plan.PREMIUM);
        // The clock is fixed at the present moment before completing the item, so the plan is
        // built from that day's records.
        setClock(System.currentTimeMillis());
        app().getStudyService().completeLearning("w_greeting_01");
        PlanActivity plan = Robolectric.buildActivity(PlanActivity.class).setup().get();
        assertEquals("根据本地学习记录生成 · 今日建议 10 条 · 顺序为到期复习、错词、新内容",
                text(plan, R.id.plan_summary));
        // Plan rows are numbered in order: the due review comes first and the new item second,
        // each with its Russian and Chinese text.
        child(plan, R.id.plan_items, "1. 复习 · Здра́вствуйте\n你好").performClick();
        started(plan, ReviewActivity.class);
        child(plan, R.id.plan_items, "2. 新学 · Спаси́бо\n谢谢").performClick();
        assertItem(started(plan, LearningActivity.class), "w_thanks_01");
    }

    @Test
    public void paywallBuysThroughTheDebugGatewayAndRestoreIsUnavailable() {
        Intent intent = new Intent(app(), PaywallActivity.class)
                .putExtra(PaywallActivity.EXTRA_REASON, "个性化学习计划是尊享版权益");
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, intent).setup().get();
        assertEquals("个性化学习计划是尊享版权益", text(paywall, R.id.text_paywall_reason));
        assertEquals("当前会员：免费版", text(paywall, R.id.text_current_membership));

        // While the outcome dialog is open, the other buy buttons are disabled; picking the first
        // outcome grants the plan through the debug gateway with no payment.
        paywall.findViewById(R.id.button_buy_advanced).performClick();
        assertFalse(paywall.findViewById(R.id.button_buy_basic).isEnabled());
        // The outcomes to choose from are on screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().isShown());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals("调试权益已生效（未发生支付）", text(paywall, R.id.text_purchase_status));
        assertTrue(text(paywall, R.id.text_current_membership).startsWith("当前会员：进阶版（调试）\n有效期至："));
        assertEquals("ADVANCED", query("SELECT plan FROM membership"));
        assertEquals("DEBUG", query("SELECT source FROM membership"));
        // SQL divides the millisecond span by 86400000 to get whole days, so a 30-day term gives
        // 2592000000 / 86400000 = 30; the range 28 to 31 accepts any month length.
        long days = Long.parseLong(query("SELECT (expires_at - started_at) / 86400000 FROM membership"));
        assertTrue(days >= 28 && days <= 31);

        // Restore finds no store orders, leaves the debug ADVANCED grant in place and re-enables
        // the buy buttons.
        paywall.findViewById(R.id.button_restore_purchases).performClick();
        idle();
        assertEquals("当前购买服务不可用，会员未变更\n调试版没有真实商店订单；已有调试权益仍保存在本机",
                text(paywall, R.id.text_purchase_status));
        assertEquals(Plan.ADVANCED, app().getStudyService().getCurrentPlan());
        assertTrue(paywall.findViewById(R.id.button_buy_basic).isEnabled());
    }

    @Test
    public void myTabShowsMembershipAndQuotaAndOpensPaywallAndSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_my_item).performClick();
        idle();
        assertEquals("免费版", text(main, R.id.my_membership));
        assertEquals("今日还可免费新学 5 条", text(main, R.id.my_quota));
        main.findViewById(R.id.my_paywall).performClick();
        assertReason(started(main, PaywallActivity.class), "选择适合你的学习节奏");
        main.findViewById(R.id.my_settings).performClick();
        started(main, SettingsActivity.class);

        buy(Plan.BASIC);
        // Leaving the My tab and coming back makes it show the BASIC plan texts bought after it
        // was first drawn.
        main.findViewById(R.id.nav_learn_item).performClick();
        main.findViewById(R.id.nav_my_item).performClick();
        idle();
        assertEquals("基础版 · 调试权益，未支付", text(main, R.id.my_membership));
        assertEquals("基础版 · 日常单词和句子不限新学", text(main, R.id.my_quota));
    }

    /**
     * Opens LearningActivity on one content id passed in the intent extra; it is package-private
     * and static rather than private.
     */
    static LearningActivity openItem(String id) {
        Intent intent = new Intent(app(), LearningActivity.class).putExtra(LearningActivity.EXTRA_CONTENT_ID, id);
        return Robolectric.buildActivity(LearningActivity.class, intent).setup().get();
    }

    /**
     * Checks the reason text that a gated entry passes to the paywall.
     */
    static void assertReason(Intent intent, String reason) {
        assertEquals(reason, intent.getStringExtra(PaywallActivity.EXTRA_REASON));
    }

    private static void assertItem(Intent intent, String id) {
        assertEquals(id, intent.getStringExtra(LearningActivity.EXTRA_CONTENT_ID));
    }

    /**
     * Scans only direct children and casts each one to TextView, so every child of the container
     * must be a TextView; if no label matches, it fails with an AssertionError that names the
     * label.
     */
    private static View child(Activity activity, int containerId, String label) {
        ViewGroup container = activity.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (label.equals(((TextView) view).getText().toString())) return view;
        }
        throw new AssertionError("no view labelled " + label);
    }
}
