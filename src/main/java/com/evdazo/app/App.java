/*
 * Builds the app's shared database helper, DAOs and study service once when the process starts,
 * and hands them out through getters. In onCreate the DAOs are wired over one helper, StudyService
 * gets them plus a system clock, and content import runs last. The getters return null if called
 * before onCreate has run.
 */
package com.evdazo.app;

import android.app.Application;
import android.content.Context;

import com.evdazo.app.data.AppDatabase;
import com.evdazo.app.data.ContentDao;
import com.evdazo.app.data.ContentImporter;
import com.evdazo.app.data.LearningDao;
import com.evdazo.app.data.MembershipDao;
import com.evdazo.app.domain.ReviewScheduler;
import com.evdazo.app.domain.StudyService;
import com.evdazo.app.domain.SystemTimeProvider;
import com.evdazo.app.domain.TimeProvider;

public final class App extends Application {
    private AppDatabase database;
    private ContentDao contentDao;
    private StudyService studyService;

    /**
     * The cast succeeds only when this class is the registered Application; otherwise it throws
     * ClassCastException.
     */
    public static App get(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new AppDatabase(this);
        TimeProvider clock = new SystemTimeProvider();
        contentDao = new ContentDao(database);
        LearningDao learningDao = new LearningDao(database, new ReviewScheduler());
        MembershipDao membershipDao = new MembershipDao(database);
        studyService = new StudyService(contentDao, learningDao, membershipDao, clock);
        // Import runs after every DAO exists and receives the same helper they share.
        ContentImporter.importContent(this, database);
    }

    public AppDatabase getDatabase() {
        return database;
    }

    public ContentDao getContentDao() {
        return contentDao;
    }

    public StudyService getStudyService() {
        return studyService;
    }
}
