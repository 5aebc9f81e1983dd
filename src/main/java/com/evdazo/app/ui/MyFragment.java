/*
 * Shows the current membership label and today's remaining new-item quota, with buttons that open
 * the paywall and settings. onViewCreated caches the study service and both text views, wires the
 * buttons and renders once. render then runs again on every resume and whenever the fragment is
 * unhidden, so a membership changed on another screen is redrawn on return.
 */
package com.evdazo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.domain.Membership;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.StudyService;

/** 我的页：当前会员、今日配额、入口。 */
public class MyFragment extends Fragment {

    private StudyService studyService;
    private TextView membershipText;
    private TextView quotaText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        studyService = App.get(requireContext()).getStudyService();
        membershipText = view.findViewById(R.id.my_membership);
        quotaText = view.findViewById(R.id.my_quota);

        view.findViewById(R.id.my_paywall).setOnClickListener(v ->
                Ui.openPaywall(requireActivity(), "选择适合你的学习节奏"));
        view.findViewById(R.id.my_settings).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SettingsActivity.class)));
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        render();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            render();
        }
    }

    private void render() {
        // onHiddenChanged can arrive before onViewCreated has cached the views; a null text view
        // means there is nothing to draw yet.
        if (membershipText == null) {
            return;
        }
        Plan plan = studyService.getCurrentPlan();
        Membership membership = studyService.getMembership();
        String label = plan.getDisplayName();
        // The current plan is the one in force now, while the stored membership keeps its own
        // plan. A stored ADVANCED membership with a FREE current plan, for example, takes the
        // expired branch and replaces the label entirely.
        if (membership.isDebug() && plan != Plan.FREE) {
            label += " · 调试权益，未支付";
        } else if (membership.getPlan() != Plan.FREE && plan == Plan.FREE) {
            label = "会员已到期 · 当前免费版";
        }
        membershipText.setText(label);

        int remaining = studyService.remainingQuota();
        // A negative count is treated as unlimited, and the wording then depends only on whether
        // the current plan is BASIC.
        if (remaining < 0) {
            quotaText.setText(plan == Plan.BASIC
                    ? "基础版 · 日常单词和句子不限新学"
                    : "会员有效期内 · 日常单词和句子不限新学");
        } else {
            quotaText.setText("今日还可免费新学 " + remaining + " 条");
        }
    }
}
