/*
 * Hosts three bottom-navigation tabs as fragments in one container, tagged learn, translate and
 * my. A tab's fragment is created on its first selection and then kept, with switching done by
 * hiding the old one and showing the new one. currentTab is saved in instance state and, after
 * recreation, reapplied to whatever fragments the FragmentManager restored; the nav icons and
 * labels are tinted from it.
 */
package com.evdazo.app.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdazo.app.R;

public final class MainActivity extends FragmentActivity {

    private static final String TAB_LEARN = "learn";
    private static final String TAB_TRANSLATE = "translate";
    private static final String TAB_MY = "my";
    /**
     * Bundle key under which currentTab survives recreation.
     */
    private static final String STATE_TAB = "current_tab";

    /**
     * Defaults to learn, the only tab added on first launch.
     */
    private String currentTab = TAB_LEARN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // First launch: only the learn tab is added; other tabs are created
            // on first selection and afterwards switched by hide/show.
            fm.beginTransaction()
                    .add(R.id.main_container, new LearnFragment(), TAB_LEARN)
                    .commit();
        } else {
            // Activity recreated: FragmentManager restored whatever fragments
            // still exist — re-apply which one is visible.
            currentTab = savedInstanceState.getString(STATE_TAB, TAB_LEARN);
            applyTabVisibility();
        }

        View learnItem = findViewById(R.id.nav_learn_item);
        View translateItem = findViewById(R.id.nav_translate_item);
        View myItem = findViewById(R.id.nav_my_item);

        learnItem.setOnClickListener(v -> selectTab(TAB_LEARN));
        translateItem.setOnClickListener(v -> selectTab(TAB_TRANSLATE));
        myItem.setOnClickListener(v -> selectTab(TAB_MY));

        updateNavHighlight();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TAB, currentTab);
    }

    private void selectTab(String tag) {
        // Reselecting the visible tab is a no-op.
        if (tag.equals(currentTab)) return;

        FragmentManager fm = getSupportFragmentManager();
        // Either lookup returns null for a tab whose fragment was never added; a missing current
        // one is simply not hidden, and a missing target is created.
        Fragment current = fm.findFragmentByTag(currentTab);
        Fragment target = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        if (current != null) ft.hide(current);
        if (target == null) {
            ft.add(R.id.main_container, createFragment(tag), tag);
        } else {
            ft.show(target);
        }
        ft.commit();
        // currentTab changes right after commit, which runs asynchronously, so the highlight
        // updates before the fragments swap on screen.
        currentTab = tag;
        updateNavHighlight();
    }

    private void applyTabVisibility() {
        FragmentManager fm = getSupportFragmentManager();
        // Ensure restored state is fully settled before changing visibility.
        fm.executePendingTransactions();
        FragmentTransaction ft = fm.beginTransaction();
        boolean changed = false;
        // Each restored tab is shown or hidden to match currentTab; tabs never created are
        // skipped.
        for (String tab : new String[]{TAB_LEARN, TAB_TRANSLATE, TAB_MY}) {
            Fragment f = fm.findFragmentByTag(tab);
            if (f == null) continue;
            changed = true;
            if (tab.equals(currentTab)) {
                ft.show(f);
            } else {
                ft.hide(f);
            }
        }
        // When no fragment was restored the empty transaction is not committed; otherwise
        // commitNow applies visibility before onCreate continues.
        if (changed) {
            ft.commitNow();
        }
    }

    private Fragment createFragment(String tag) {
        switch (tag) {
            case TAB_TRANSLATE:
                return new TranslateFragment();
            case TAB_MY:
                return new MyFragment();
            case TAB_LEARN:
            default:
                // Unknown tags fall back to the learn fragment.
                return new LearnFragment();
        }
    }

    private void updateNavHighlight() {
        styleNav(R.id.nav_learn_icon, R.id.nav_learn_label, TAB_LEARN.equals(currentTab));
        styleNav(R.id.nav_translate_icon, R.id.nav_translate_label, TAB_TRANSLATE.equals(currentTab));
        styleNav(R.id.nav_my_icon, R.id.nav_my_label, TAB_MY.equals(currentTab));
    }

    private void styleNav(int iconId, int labelId, boolean selected) {
        // The selected tab is tinted with the primary colour and the others with the secondary
        // text colour; missing views are skipped.
        int color = getColor(selected ? R.color.primary : R.color.text_secondary);
        ImageView icon = findViewById(iconId);
        TextView label = findViewById(labelId);
        if (icon != null) icon.setImageTintList(ColorStateList.valueOf(color));
        if (label != null) label.setTextColor(color);
    }
}
