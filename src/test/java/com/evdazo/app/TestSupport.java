package com.evdazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.evdazo.app.data.LearningDao;
import com.evdazo.app.data.MembershipDao;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.ReviewScheduler;
import com.evdazo.app.domain.StudyService;
import com.evdazo.app.domain.TimeProvider;
import com.evdazo.app.ui.PaywallActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared steps for the screen tests: the app as it starts, a paid plan, a clock, waiting. */
public final class TestSupport {
    private TestSupport() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Buys a plan the way a user of this build does: the paywall's debug gateway, "模拟成功". */
    public static void buy(Plan plan) {
        ActivityController<PaywallActivity> paywall = Robolectric.buildActivity(PaywallActivity.class).setup();
        int button = plan == Plan.BASIC ? R.id.button_buy_basic
                : plan == Plan.ADVANCED ? R.id.button_buy_advanced : R.id.button_buy_premium;
        paywall.get().findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertTrue(app().getStudyService().getCurrentPlan() == plan);
        paywall.pause().stop().destroy();
    }

    /** Rebuilds the app's StudyService on the same database with a clock fixed at millis. */
    public static void setClock(long millis) throws ReflectiveOperationException {
        App app = app();
        TimeProvider clock = new TimeProvider() {
            @Override public long currentTimeMillis() { return millis; }
            @Override public ZoneId zoneId() { return ZoneId.systemDefault(); }
        };
        StudyService service = new StudyService(app.getContentDao(),
                new LearningDao(app.getDatabase(), new ReviewScheduler()),
                new MembershipDao(app.getDatabase()), clock);
        Field field = App.class.getDeclaredField("studyService");
        field.setAccessible(true);
        field.set(app, service);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity that activity started last, checked to be of the given class. */
    public static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first column of the first row of a query on the app's database, as text. */
    public static String query(String sql, String... args) {
        return DatabaseUtils.stringForQuery(app().getDatabase().getReadableDatabase(), sql, args);
    }
}
