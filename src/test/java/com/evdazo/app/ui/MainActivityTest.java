/*
 * Drives the main screen through Robolectric: it builds the activity, checks that the learn tab is
 * shown with the free quota, taps each bottom bar item in turn, and then recreates the activity to
 * see that the chosen tab comes back. select taps a bar item, runs idle so queued fragment work
 * finishes, and then hands off to assertShown. assertShown checks each of the three tabs against
 * the expected one, by the visibility of its fragment and by the colour of its label.
 */
package com.evdazo.app.ui;

import static com.evdazo.app.TestSupport.idle;
import static com.evdazo.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.evdazo.app.R;
import com.evdazo.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start, the bottom bar and the visible tab across a recreation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnLearnSwitchesTabsAndKeepsTheTabAcrossRecreation() {
        // Precondition: three courses are in the content store before the screen is built.
        assertEquals(3, TestSupport.app().getContentDao().getCourses().size());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Checked with startsWith because the quota text carries further lines after this first
        // one.
        assertTrue(text(activity, R.id.home_quota).startsWith("今日还可免费新学 5 条"));
        assertShown(activity, "learn");

        select(activity, R.id.nav_translate_item, "translate");
        select(activity, R.id.nav_my_item, "my");
        select(activity, R.id.nav_learn_item, "learn");

        select(activity, R.id.nav_my_item, "my");
        // The tab before recreation is "my" rather than the default learn tab, so the check below
        // only passes if the selection survives recreation.
        controller.recreate();
        idle();
        assertShown(controller.get(), "my");
    }

    private static void select(MainActivity activity, int item, String tab) {
        activity.findViewById(item).performClick();
        idle();
        assertShown(activity, tab);
    }

    /** Only the tab's fragment is shown, and only its bar item is in the primary colour. */
    private static void assertShown(MainActivity activity, String tab) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        String[] tabs = {"learn", "translate", "my"};
        int[] labels = {R.id.nav_learn_label, R.id.nav_translate_label, R.id.nav_my_label};
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = tabs[i].equals(tab);
            // A tab never opened has no fragment under its tag, which is accepted only when that
            // tab is not the expected one.
            if (fragments.findFragmentByTag(tabs[i]) != null) {
                assertEquals(selected, fragments.findFragmentByTag(tabs[i]).getView().isShown());
            } else {
                assertFalse(selected);
            }
            // Colours are resolved to ints so they can be compared with getCurrentTextColor.
            int colour = activity.getColor(selected ? R.color.primary : R.color.text_secondary);
            assertEquals(colour, ((TextView) activity.findViewById(labels[i])).getCurrentTextColor());
        }
    }
}
