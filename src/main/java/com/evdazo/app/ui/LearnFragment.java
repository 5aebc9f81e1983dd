/*
 * Builds the home learning screen: it reads plan, membership, quota, review count and the next
 * item from StudyService, shows them, and lists every course from ContentDao as a button. The
 * training and plan buttons check a capability first and open the paywall when it is missing.
 * render rebuilds everything and runs on view creation, on resume and whenever the fragment is
 * shown again, so the screen follows changes made in other screens.
 */
package com.evdazo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evdazo.app.App;
import com.evdazo.app.R;
import com.evdazo.app.data.ContentDao;
import com.evdazo.app.domain.Capability;
import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.Course;
import com.evdazo.app.domain.Membership;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.StudyService;

import java.util.List;

public class LearnFragment extends Fragment {
    private StudyService studyService;
    private ContentDao contentDao;
    private TextView quotaText;
    private TextView membershipText;
    private TextView reviewText;
    private Button continueButton;
    private LinearLayout courseContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_learn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        App app = App.get(requireContext());
        studyService = app.getStudyService();
        contentDao = app.getContentDao();

        quotaText = view.findViewById(R.id.home_quota);
        membershipText = view.findViewById(R.id.home_membership);
        reviewText = view.findViewById(R.id.home_review_count);
        continueButton = view.findViewById(R.id.home_continue);
        courseContainer = view.findViewById(R.id.home_courses);

        continueButton.setOnClickListener(v -> openNextLesson());
        view.findViewById(R.id.home_training).setOnClickListener(v -> {
            if (studyService.has(Capability.SPEECH_TRAINING)) {
                startActivity(new Intent(requireContext(), TrainingActivity.class));
            } else {
                Ui.openPaywall(requireActivity(), "跟读、听写和情景训练需要进阶版或尊享版");
            }
        });
        view.findViewById(R.id.home_review).setOnClickListener(v -> startActivity(new Intent(requireContext(), ReviewActivity.class)));
        view.findViewById(R.id.home_plan).setOnClickListener(v -> {
            if (studyService.has(Capability.PERSONAL_PLAN)) {
                startActivity(new Intent(requireContext(), PlanActivity.class));
            } else {
                Ui.openPaywall(requireActivity(), "个性化学习计划是尊享版权益");
            }
        });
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
        // Fragments switched by hide and show get no onResume, so becoming visible again is the
        // other trigger for a refresh.
        if (!hidden) render();
    }

    private void render() {
        // quotaText is set only in onViewCreated; this guard skips calls made before the views
        // have been bound.
        if (quotaText == null) return;
        Plan plan = studyService.getCurrentPlan();
        Membership membership = studyService.getMembership();
        int remaining = studyService.remainingQuota();
        // A negative remaining quota means no daily limit applies; the wording then depends on
        // whether the plan is BASIC or another plan.
        if (remaining < 0) {
            quotaText.setText(plan == Plan.BASIC
                    ? "基础版 · 日常单词和句子不限新学"
                    : "会员有效期内 · 日常单词和句子不限新学");
        } else {
            quotaText.setText("今日还可免费新学 " + remaining + " 条\n单词与句子合计，重复学习不占额度");
        }
        String membershipLabel = plan.getDisplayName();
        // Two cases override the plain plan name: a debug membership on a non-free plan is marked
        // as unpaid, and a stored non-free membership whose effective plan is FREE is shown as
        // expired.
        if (membership.isDebug() && plan != Plan.FREE) {
            membershipLabel += " · 调试权益，未支付";
        } else if (membership.getPlan() != Plan.FREE && plan == Plan.FREE) {
            membershipLabel = "会员已到期 · 当前免费版";
        }
        membershipText.setText(membershipLabel);
        reviewText.setText("待复习 " + studyService.reviewCount() + " 条 · 到期与错词优先");
        // A null next item means nothing is left, so the button is disabled and relabelled as
        // finished.
        ContentItem next = studyService.nextContent();
        continueButton.setEnabled(next != null);
        continueButton.setText(next == null ? "课程已学完" : "继续学习：" + next.getZhText());
        renderCourses(plan);
    }

    private void renderCourses(Plan plan) {
        // Old buttons are removed first; without this every render would append another copy of
        // the course list.
        courseContainer.removeAllViews();
        for (Course course : contentDao.getCourses()) {
            List<ContentItem> items = contentDao.getCourseItems(course.getId());
            // Only PREMIUM courses can be locked, and only when the ALL_COURSES capability is
            // missing.
            boolean locked = course.getAccessLevel() == Course.AccessLevel.PREMIUM
                    && !studyService.has(Capability.ALL_COURSES);
            String label = course.getTitleZh() + " · " + items.size() + " 条" + (locked ? "（尊享）" : "");
            Button button = Ui.button(requireContext(), label, false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The listener keeps the locked flag and item list from this render; a later render
            // replaces the button with fresh values.
            button.setOnClickListener(v -> {
                if (locked) {
                    Ui.openPaywall(requireActivity(), "“" + course.getTitleZh() + "”属于尊享版全部课程");
                } else if (items.isEmpty()) {
                    Toast.makeText(requireContext(), "该课程暂无内容", Toast.LENGTH_SHORT).show();
                } else {
                    // A course opens at its first item.
                    openLesson(items.get(0).getId());
                }
            });
            courseContainer.addView(button, Ui.matchWrap(requireContext(), 10));
        }
    }

    private void openNextLesson() {
        ContentItem next = studyService.nextContent();
        if (next == null) {
            Toast.makeText(requireContext(), "暂无学习内容", Toast.LENGTH_SHORT).show();
        } else {
            openLesson(next.getId());
        }
    }

    private void openLesson(String contentId) {
        Intent intent = new Intent(requireContext(), LearningActivity.class);
        // LearningActivity reads this id to choose the item it shows first.
        intent.putExtra(LearningActivity.EXTRA_CONTENT_ID, contentId);
        startActivity(intent);
    }
}
