/*
 * Builds today's study list from the study service and shows it as numbered buttons, each marked
 * as review or new and opening the matching screen. Access is checked in onCreate, which sends
 * users without the personal-plan capability to the paywall and closes. It is checked again in
 * onResume before the list is rebuilt, so returning from a lesson or review shows a fresh plan.
 */
package com.evdazo.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.domain.Capability;
import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.StudyService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 个性化学习计划：按到期复习、错词、新内容排列今日建议。 */
public final class PlanActivity extends Activity {
    private StudyService studyService;
    private LinearLayout container;
    private List<ContentItem> plannedItems;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); setContentView(R.layout.activity_plan);
        studyService = App.get(this).getStudyService(); container = findViewById(R.id.plan_items);
        if (!studyService.has(Capability.PERSONAL_PLAN)) { Ui.openPaywall(this, "个性化学习计划是尊享版权益"); finish(); return; }
    }

    @Override protected void onResume() { super.onResume(); if (studyService.has(Capability.PERSONAL_PLAN)) renderPlan(); }

    private void renderPlan() {
        plannedItems = studyService.buildStudyPlan();
        Set<String> reviewIds = new HashSet<>();
        // An item counts as review only if its id is in the current review list; any other planned
        // item is opened as new learning.
        for (ContentItem item : studyService.reviewItems()) reviewIds.add(item.getId());
        container.removeAllViews();
        TextView summary = findViewById(R.id.plan_summary);
        if (plannedItems.isEmpty()) {
            summary.setText("暂时没有待安排内容。完成新学习后，计划会优先安排到期复习与错词。");
            return;
        }
        summary.setText("根据本地学习记录生成 · 今日建议 " + plannedItems.size() + " 条 · 顺序为到期复习、错词、新内容");
        int order = 1;
        for (ContentItem item : plannedItems) {
            boolean review = reviewIds.contains(item.getId());
            // Labels use a running number starting at 1, so the third item reads "3. 复习 · …" when
            // it is a review item, with the text of getZhText on a second line.
            Button button = Ui.button(this, order + ". " + (review ? "复习" : "新学") + " · "
                    + item.getRuDisplay() + "\n" + item.getZhText(), false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setOnClickListener(v -> openItem(item, review));
            container.addView(button, Ui.matchWrap(this, 10)); order++;
        }
    }

    private void openItem(ContentItem item, boolean review) {
        // A review item opens the whole review round rather than the tapped item, while a new item
        // passes its id to LearningActivity.
        if (review) startActivity(new Intent(this, ReviewActivity.class));
        else {
            Intent intent = new Intent(this, LearningActivity.class);
            intent.putExtra(LearningActivity.EXTRA_CONTENT_ID, item.getId());
            startActivity(intent);
        }
    }
}
