/*
 * Coordinates the DAOs, the clock and the entitlement rules for study actions. Each call reads the
 * membership again and recomputes the effective plan at the current time; nothing is cached, so an
 * expiry takes effect on the next call. Access checks happen here before writes are handed to
 * LearningDao, and dates go to the DAOs as LocalDate.toString strings taken from
 * TimeProvider.currentDate.
 */
package com.evdazo.app.domain;

import com.evdazo.app.data.ContentDao;
import com.evdazo.app.data.LearningDao;
import com.evdazo.app.data.MembershipDao;

import java.util.Collections;
import java.util.List;

public final class StudyService {
    private final ContentDao contentDao;
    private final LearningDao learningDao;
    private final MembershipDao membershipDao;
    private final TimeProvider timeProvider;
    private final EntitlementService entitlementService;
    private final StudyPlanner studyPlanner;

    /**
     * Only the DAOs and the clock are injected; EntitlementService and StudyPlanner hold no state
     * and are built here.
     */
    public StudyService(ContentDao contentDao, LearningDao learningDao, MembershipDao membershipDao, TimeProvider timeProvider) {
        this.contentDao = contentDao;
        this.learningDao = learningDao;
        this.membershipDao = membershipDao;
        this.timeProvider = timeProvider;
        this.entitlementService = new EntitlementService();
        this.studyPlanner = new StudyPlanner();
    }

    public Membership getMembership() {
        return membershipDao.getMembership();
    }

    public Plan getCurrentPlan() {
        return entitlementService.effectivePlan(getMembership(), timeProvider.currentTimeMillis());
    }

    public boolean has(Capability capability) {
        return entitlementService.hasCapability(getCurrentPlan(), capability);
    }

    public boolean canAccess(ContentItem item) {
        // Accessible if the item's level is open to the plan or if ContentDao reports the item as
        // unlocked on its own.
        return entitlementService.canAccessCourse(getCurrentPlan(), item.getAccessLevel()) || contentDao.isUnlocked(item.getId());
    }

    public int remainingQuota() {
        // Counts today's unlocks keyed by today's date string; the result is -1 on paid plans.
        return entitlementService.remainingQuota(getCurrentPlan(), learningDao.countUnlockedToday(timeProvider.currentDate().toString()));
    }

    public int reviewCount() {
        return learningDao.countReviewItems(timeProvider.currentDate().toString());
    }

    public ContentItem nextContent() {
        return contentDao.getNextContent(getCurrentPlan());
    }

    public ContentItem nextAfter(String contentId) {
        return contentDao.getNextAfter(contentId, getCurrentPlan());
    }

    public StudyResult completeLearning(String contentId) {
        ContentItem item = contentDao.getContentItem(contentId);
        if (item == null) {
            // Failure results still carry the current remaining quota, with newlyUnlocked false.
            return new StudyResult(StudyResult.Status.CONTENT_NOT_FOUND, remainingQuota(), false);
        }
        Plan plan = getCurrentPlan();
        // Same rule as canAccess, but it uses the plan read just above, so this check and the DAO
        // call below see the same plan.
        if (!entitlementService.canAccessCourse(plan, item.getAccessLevel()) && !contentDao.isUnlocked(contentId)) {
            return new StudyResult(StudyResult.Status.COURSE_LOCKED, remainingQuota(), false);
        }
        // No quota check happens here; LearningDao receives the plan and its StudyResult is
        // returned unchanged.
        return learningDao.completeLearning(item, plan, timeProvider.currentTimeMillis(), timeProvider.currentDate().toString());
    }

    public StudyResult recordTraining(String contentId, int score, String mode) {
        ContentItem item = contentDao.getContentItem(contentId);
        if (item == null) {
            return new StudyResult(StudyResult.Status.CONTENT_NOT_FOUND, remainingQuota(), false);
        }
        Plan plan = getCurrentPlan();
        // Training needs SPEECH_TRAINING (ADVANCED or PREMIUM); course access is not checked in
        // this method.
        if (!entitlementService.hasCapability(plan, Capability.SPEECH_TRAINING)) {
            return new StudyResult(StudyResult.Status.TRAINING_LOCKED, remainingQuota(), false);
        }
        // score and mode are passed on unvalidated.
        learningDao.recordTraining(item, score, mode, timeProvider.currentTimeMillis(), timeProvider.currentDate().toString());
        // Remaining quota is read after the training record is written.
        return new StudyResult(StudyResult.Status.COMPLETED, remainingQuota(), false);
    }

    public void recordReview(String contentId, ReviewGrade grade) {
        // Neither the content nor the plan is checked; contentId and grade pass straight to
        // LearningDao.
        learningDao.recordReview(contentId, grade, timeProvider.currentTimeMillis(), timeProvider.currentDate().toString());
    }

    public List<ContentItem> reviewItems() {
        return learningDao.getReviewItems(timeProvider.currentDate().toString());
    }

    public List<ContentItem> buildStudyPlan() {
        // Only PREMIUM has PERSONAL_PLAN; every other plan gets an immutable empty list.
        if (!has(Capability.PERSONAL_PLAN)) {
            return Collections.emptyList();
        }
        String today = timeProvider.currentDate().toString();
        // Due items first, then remediation items, then new items available to the plan, capped at
        // 10.
        return studyPlanner.buildPlan(
                learningDao.getDueItems(today),
                learningDao.getRemediationItems(),
                contentDao.getNewItems(getCurrentPlan()),
                10
        );
    }

    public void saveVerifiedMembership(Membership membership) {
        // Stored as given; this method does no verification of its own.
        membershipDao.save(membership);
    }

    public void expireDebugMembership() {
        // Delegates to MembershipDao.expireNow with the current clock time in epoch millis.
        membershipDao.expireNow(timeProvider.currentTimeMillis());
    }
}
