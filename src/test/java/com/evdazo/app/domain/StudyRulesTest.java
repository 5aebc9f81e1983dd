/*
 * Exercises the study rules through StudyService and the real screens, on the app's database under
 * Robolectric. TestSupport.setClock replaces StudyService with one on a fixed clock, so each test
 * fetches app().getStudyService() again after every clock change, and buy goes through the
 * paywall's debug purchase. Covered here are the free quota of five new items a day,
 * premium-course gating on a lower plan, ReviewScheduler intervals and the remediation flag, the
 * personal plan's order and cap, and failed purchases with membership expiry.
 */
package com.evdazo.app.domain;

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

import android.content.Intent;

import com.evdazo.app.R;
import com.evdazo.app.ui.LearningActivity;
import com.evdazo.app.ui.MainActivity;
import com.evdazo.app.ui.PaywallActivity;
import com.evdazo.app.ui.PlanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the study screens: quota, premium access, review grades, the plan, memberships. */
@RunWith(RobolectricTestRunner.class)
public class StudyRulesTest {
    private static final LocalDate DAY = LocalDate.of(2030, 3, 14);

    @Test
    public void freeQuotaAllowsFiveNewItemsADayRepeatsAreFreeAndTheNextDayResets() throws Exception {
        setClock(noon(DAY));
        StudyService study = app().getStudyService();
        // Five first completions use up the free quota; each reports a new unlock.
        for (String id : new String[]{"w_greeting_01", "w_thanks_01", "w_yes_01", "w_no_01", "w_water_01"}) {
            assertTrue(study.completeLearning(id).isNewlyUnlocked());
        }
        assertEquals(0, study.remainingQuota());

        // A sixth new item, completed from its screen, shows the quota dialog and unlocks nothing,
        // so content_unlock keeps five rows.
        LearningActivity learning = openItem("p_morning_01");
        learning.findViewById(R.id.learning_complete).performClick();
        assertEquals("今日 5 条免费额度已用完", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(app().getContentDao().isUnlocked("p_morning_01"));
        assertEquals("5", query("SELECT COUNT(*) FROM content_unlock"));

        // Repeating an unlocked item costs no quota and is not a new unlock, yet its study_count
        // rises to 2.
        StudyResult repeat = study.completeLearning("w_greeting_01");
        assertEquals(StudyResult.Status.COMPLETED, repeat.getStatus());
        assertFalse(repeat.isNewlyUnlocked());
        assertEquals(0, repeat.getRemainingQuota());
        assertEquals("2", query("SELECT study_count FROM study_progress WHERE content_id = ?", "w_greeting_01"));

        // The next day restores the quota to 5, and unlocking the item blocked yesterday leaves 4.
        setClock(noon(DAY.plusDays(1)));
        study = app().getStudyService();
        assertEquals(5, study.remainingQuota());
        StudyResult nextDay = study.completeLearning("p_morning_01");
        assertTrue(nextDay.isNewlyUnlocked());
        assertEquals(4, nextDay.getRemainingQuota());
    }

    @Test
    public void premiumItemOnALowerPlanOpensThePaywallAndPremiumLearnsIt() {
        // On ADVANCED the premium item still opens and names its course, but completing it starts
        // the paywall with a reason and unlocks nothing.
        buy(Plan.ADVANCED);
        ActivityController<LearningActivity> controller = Robolectric.buildActivity(LearningActivity.class,
                new Intent(app(), LearningActivity.class).putExtra(LearningActivity.EXTRA_CONTENT_ID, "p_ticket_01"))
                .setup();
        LearningActivity learning = controller.get();
        assertEquals("日常用语 · 尊享课程", text(learning, R.id.learning_course));
        learning.findViewById(R.id.learning_complete).performClick();
        Intent paywall = started(learning, PaywallActivity.class);
        assertEquals("该内容属于尊享版全部课程", paywall.getStringExtra(PaywallActivity.EXTRA_REASON));
        assertFalse(app().getContentDao().isUnlocked("p_ticket_01"));

        // After PREMIUM is bought, pause and resume bring the status text up to date, and the same
        // button then completes and unlocks the item.
        buy(Plan.PREMIUM);
        controller.pause().resume();
        assertEquals("会员有效期内 · 完成学习不限条数", text(learning, R.id.learning_status));
        learning.findViewById(R.id.learning_complete).performClick();
        assertEquals("已完成并解锁 · 可随时免费复习", text(learning, R.id.learning_status));
        assertTrue(app().getContentDao().isUnlocked("p_ticket_01"));
    }

    @Test
    public void reviewGradesRescheduleAndAgainKeepsTheItemInRemediationDueToday() throws Exception {
        // From the initial state (interval 0, repetitions 0, ease 2.5), AGAIN lowers ease to 2.3
        // and stays due today with remediation. HARD gives 2.35, one day and remediation, and EASY
        // gives four days without remediation.
        ReviewScheduler scheduler = new ReviewScheduler();
        ReviewState start = scheduler.initial("x", DAY, 0L);
        assertState(scheduler.review(start, ReviewGrade.AGAIN, DAY, 1L), 0, 0, 2.3, true, DAY);
        assertState(scheduler.review(start, ReviewGrade.HARD, DAY, 1L), 1, 1, 2.35, true, DAY.plusDays(1));
        assertState(scheduler.review(start, ReviewGrade.EASY, DAY, 1L), 4, 1, 2.5, false, DAY.plusDays(4));
        // Three GOOD grades in a row give intervals of 1, 3 and 8 days with ease staying 2.5; an
        // EASY after the 8-day step gives 22 days.
        ReviewState good = scheduler.review(start, ReviewGrade.GOOD, DAY, 1L);
        assertState(good, 1, 1, 2.5, false, DAY.plusDays(1));
        good = scheduler.review(good, ReviewGrade.GOOD, DAY, 2L);
        assertState(good, 3, 2, 2.5, false, DAY.plusDays(3));
        good = scheduler.review(good, ReviewGrade.GOOD, DAY, 3L);
        assertState(good, 8, 3, 2.5, false, DAY.plusDays(8));
        assertState(scheduler.review(good, ReviewGrade.EASY, DAY, 4L), 22, 4, 2.5, false, DAY.plusDays(22));
        // review returns new states and leaves start untouched, which is why one start state can
        // feed all four grades above.
        assertState(start, 0, 0, 2.5, false, DAY);

        // A GOOD right after learning leaves nothing due on the same day.
        setClock(noon(DAY));
        app().getStudyService().completeLearning("w_yes_01");
        app().getStudyService().recordReview("w_yes_01", ReviewGrade.GOOD);
        assertTrue(app().getStudyService().reviewItems().isEmpty());
        // AGAIN the next day keeps the item due that day with needs_remediation 1, so a day later
        // it is still counted and listed.
        setClock(noon(DAY.plusDays(1)));
        app().getStudyService().recordReview("w_yes_01", ReviewGrade.AGAIN);
        setClock(noon(DAY.plusDays(2)));
        assertEquals(1, app().getStudyService().reviewCount());
        assertEquals("w_yes_01", app().getStudyService().reviewItems().get(0).getId());
        assertEquals("1", query("SELECT needs_remediation FROM review_state WHERE due_day = ?",
                DAY.plusDays(1).toString()));
    }

    @Test
    public void personalPlanPutsDueThenRemediationThenNewAtMostTenAndNeedsPremium() throws Exception {
        // On ADVANCED, PlanActivity starts the paywall with the premium reason and finishes
        // itself, and buildStudyPlan returns an empty list.
        buy(Plan.ADVANCED);
        PlanActivity locked = Robolectric.buildActivity(PlanActivity.class).setup().get();
        assertEquals("个性化学习计划是尊享版权益",
                started(locked, PaywallActivity.class).getStringExtra(PaywallActivity.EXTRA_REASON));
        assertTrue(locked.isFinishing());
        assertTrue(app().getStudyService().buildStudyPlan().isEmpty());

        // The clock is fixed at the real time, so the PREMIUM just bought is still in force for
        // the checks that follow.
        buy(Plan.PREMIUM);
        setClock(System.currentTimeMillis());
        StudyService study = app().getStudyService();
        for (String id : new String[]{"w_greeting_01", "w_thanks_01", "w_yes_01"}) study.completeLearning(id);
        // The item learned but never reviewed leads, the HARD one follows as remediation, then
        // unlearned items. The GOOD one is not due and is left out, so the plan has nine entries:
        // the ten items less w_thanks_01, under the cap of ten.
        study.recordReview("w_greeting_01", ReviewGrade.HARD);
        study.recordReview("w_thanks_01", ReviewGrade.GOOD);
        assertEquals(Arrays.asList("w_yes_01", "w_greeting_01", "w_no_01", "w_water_01", "p_morning_01",
                "p_price_01", "p_goodbye_01", "p_ticket_01", "w_station_01"), ids(study.buildStudyPlan()));

        // StudyPlanner called directly with all.subList(5, 10) first, the full list second and
        // extra third, capped at 10. Ten entries fill from the first two lists, so extra is never
        // reached, and all.get(5) comes first.
        List<ContentItem> all = app().getContentDao().getAccessibleItems(Plan.PREMIUM);
        ContentItem extra = new ContentItem("extra", "daily_words", ContentItem.Type.WORD, "а", "а", "啊",
                "", "", "", "", "", "", 9, Course.AccessLevel.DAILY);
        List<ContentItem> planned = new StudyPlanner().buildPlan(all.subList(5, 10), all, Arrays.asList(extra), 10);
        assertEquals(10, planned.size());
        assertEquals(all.get(5), planned.get(0));
        assertFalse(planned.contains(extra));
    }

    @Test
    public void failedPurchasesChangeNothingAndExpiryBringsBackFree() throws Exception {
        // Options 1 to 3 of the debug purchase dialog end as pending, cancelled and failed; each
        // shows its status and writes no membership row.
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class).setup().get();
        String[] statuses = {"订单待处理，会员未变更\n调试订单待处理，会员未开通",
                "已取消购买，会员未变更\n已取消，会员未开通", "购买失败，会员未变更\n调试支付失败，会员未开通"};
        for (int choice = 1; choice <= 3; choice++) {
            paywall.findViewById(R.id.button_buy_premium).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            idle();
            assertEquals(statuses[choice - 1], text(paywall, R.id.text_purchase_status));
            assertEquals("0", query("SELECT COUNT(*) FROM membership"));
            assertEquals("当前会员：免费版", text(paywall, R.id.text_current_membership));
        }

        // Option 0 succeeds. The debug expire button then ends the membership, and the paywall,
        // the home screen and getCurrentPlan all show FREE.
        paywall.findViewById(R.id.button_buy_premium).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(Plan.PREMIUM, app().getStudyService().getCurrentPlan());
        paywall.findViewById(R.id.button_expire_debug_membership).performClick();
        assertEquals("调试会员已到期", ShadowToast.getTextOfLatestToast());
        assertEquals("当前会员：免费版\n尊享版已到期", text(paywall, R.id.text_current_membership));
        assertEquals(Plan.FREE, app().getStudyService().getCurrentPlan());
        assertEquals("会员已到期 · 当前免费版", homeMembership());

        // Expiry by time: a clock exactly at expiresAt already counts as expired.
        buy(Plan.BASIC);
        setClock(app().getStudyService().getMembership().getExpiresAt());
        assertEquals(Plan.FREE, app().getStudyService().getCurrentPlan());
        assertEquals("会员已到期 · 当前免费版", homeMembership());
        // A new paywall names the plan that expired, basic here.
        PaywallActivity later = Robolectric.buildActivity(PaywallActivity.class).setup().get();
        assertEquals("当前会员：免费版\n基础版已到期", text(later, R.id.text_current_membership));
    }

    /**
     * A fresh MainActivity on each call, so the label reflects the current membership.
     */
    private static String homeMembership() {
        return text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.home_membership);
    }

    private static LearningActivity openItem(String id) {
        Intent intent = new Intent(app(), LearningActivity.class).putExtra(LearningActivity.EXTRA_CONTENT_ID, id);
        return Robolectric.buildActivity(LearningActivity.class, intent).setup().get();
    }

    /**
     * Ease is compared within 1e-9 because values such as 2.35 are doubles; the due day is
     * compared with the ISO string that LocalDate.toString gives.
     */
    private static void assertState(ReviewState state, int interval, int repetitions, double ease,
                                    boolean remediation, LocalDate due) {
        assertEquals(interval, state.getIntervalDays());
        assertEquals(repetitions, state.getRepetitions());
        assertEquals(ease, state.getEaseFactor(), 1e-9);
        assertEquals(remediation, state.isNeedsRemediation());
        assertEquals(due.toString(), state.getDueDay());
    }

    private static List<String> ids(List<ContentItem> items) {
        List<String> ids = new ArrayList<>();
        for (ContentItem item : items) ids.add(item.getId());
        return ids;
    }

    /**
     * Local noon in the system zone, the zone the test clock reports, keeps the instant well
     * inside the intended day.
     */
    private static long noon(LocalDate day) {
        return day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
